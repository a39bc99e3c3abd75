/*
 * Holds a user's profile and login data as public strings, plus a list of UsersBean entries. A
 * User crosses an Android parcel by writing every string field and the users list in one fixed
 * order, which the Parcel constructor reads back in the same order. UsersBean is Serializable and
 * uses Gson SerializedName annotations to map plain JSON keys such as user_id or nickname onto
 * fields whose names end in X.
 */
package com.bellatro.meets.modle;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class User implements Parcelable {
    public String userid;
    public String username;
    public String token;
    public String nickname;
    public String sex;
    public String img;
    public String hx_username;
    public String hx_password;

    public String expires_in;
    public String is_newperson;
    public String logintype;
    /**
     * userid, user_id and uid are three separate fields, and each is parceled on its own.
     */
    public String user_id;
    public String uid;
    public String birthday;
    public String dianzan_push;
    public String pinglun_push;
    public String is_praised;
    public String signature;
    public String alias;
    public String is_pinglun;
    public String relation;
    public String friend_status;
    public String shield_status;
    /**
     * Fields and accessors are mixed together here; the accessors only read and write the public
     * fields.
     */
    public String getShield_status() {
        return shield_status;
    }

    public void setShield_status(String shield_status) {
        this.shield_status = shield_status;
    }

    public String getFriend_status() {
        return friend_status;
    }

    public void setFriend_status(String friend_status) {
        this.friend_status = friend_status;
    }

    public String user_age;
    public String constellation;
    public String constellation_type;

    /**
     * Null on a fresh User. The Parcel constructor replaces it with a new list, so after
     * unparceling it is not null, though it may be empty.
     */
    public List<UsersBean> users;

    public User() {
    }

    public List<UsersBean> getUsers() {
        return users;
    }

    public void setUsers(List<UsersBean> users) {
        this.users = users;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each write has a matching read at the same position in the Parcel constructor, with users
     * placed between friend_status and shield_status. A field added to one method and not the
     * other shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userid);
        dest.writeString(this.username);
        dest.writeString(this.token);
        dest.writeString(this.nickname);
        dest.writeString(this.sex);
        dest.writeString(this.img);
        dest.writeString(this.hx_username);
        dest.writeString(this.hx_password);
        dest.writeString(this.expires_in);
        dest.writeString(this.is_newperson);
        dest.writeString(this.logintype);
        dest.writeString(this.user_id);
        dest.writeString(this.uid);
        dest.writeString(this.birthday);
        dest.writeString(this.dianzan_push);
        dest.writeString(this.pinglun_push);
        dest.writeString(this.is_praised);
        dest.writeString(this.signature);
        dest.writeString(this.alias);
        dest.writeString(this.is_pinglun);
        dest.writeString(this.relation);
        dest.writeString(this.friend_status);
        // writeList stores each UsersBean as a Serializable value, because UsersBean does not
        // implement Parcelable.
        dest.writeList(this.users);
        dest.writeString(this.shield_status);
        dest.writeString(this.user_age);
        dest.writeString(this.constellation);
        dest.writeString(this.constellation_type);
    }

    protected User(Parcel in) {
        this.userid = in.readString();
        this.username = in.readString();
        this.token = in.readString();
        this.nickname = in.readString();
        this.sex = in.readString();
        this.img = in.readString();
        this.hx_username = in.readString();
        this.hx_password = in.readString();
        this.expires_in = in.readString();
        this.is_newperson = in.readString();
        this.logintype = in.readString();
        this.user_id = in.readString();
        this.uid = in.readString();
        this.birthday = in.readString();
        this.dianzan_push = in.readString();
        this.pinglun_push = in.readString();
        this.is_praised = in.readString();
        this.signature = in.readString();
        this.alias = in.readString();
        this.is_pinglun = in.readString();
        this.relation = in.readString();
        this.friend_status = in.readString();
        // A fresh list is created first because readList fills an existing list rather than
        // returning one. UsersBean's class loader lets the serialized entries be resolved.
        this.users = new ArrayList<UsersBean>();
        in.readList(this.users, UsersBean.class.getClassLoader());
        this.shield_status = in.readString();
        this.user_age = in.readString();
        this.constellation = in.readString();
        this.constellation_type = in.readString();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Serializable so that writeList can store its entries. Its fields are strings and primitives,
     * which keeps it serializable.
     */
    public static class UsersBean implements Serializable {

        private boolean isfriend;
        /**
         * Gson maps the JSON key user_id to this field. The same holds for each annotated field
         * below: the JSON key is the field name without the X.
         */
        @SerializedName("user_id")
        private String user_idX;
        @SerializedName("username")
        private String usernameX;

        public String getShield_statusX() {
            return shield_statusX;
        }

        public void setShield_statusX(String shield_statusX) {
            this.shield_statusX = shield_statusX;
        }

        @SerializedName("shield_status")
        private String shield_statusX;
        @SerializedName("alias")
        private String aliasX;

        public String getAliasX() {
            return aliasX;
        }

        public void setAliasX(String aliasX) {
            this.aliasX = aliasX;
        }

        @SerializedName("friend_status")
        private String friend_statusX;

        public String getFriend_statusX() {
            return friend_statusX;
        }

        public void setFriend_statusX(String friend_statusX) {
            this.friend_statusX = friend_statusX;
        }

        @SerializedName("nickname")
        private String nicknameX;
        /**
         * Fields without an annotation use their own names as JSON keys.
         */
        private String account_number;
        private String mobile;
        @SerializedName("sex")
        private String sexX;
        @SerializedName("img")
        private String imgX;
        @SerializedName("hx_username")
        private String hx_usernameX;
        @SerializedName("signature")
        private String signatureX;
        @SerializedName("birthday")
        private String birthdayX;
        private String user_age;
        private String constellation;
        /**
         * An int here, while User keeps constellation_type as a String.
         */
        private int constellation_type;
        /**
         * Public with no accessor; Gson matches it to the key unread_count.
         */
        public int unread_count;

        /**
         * The accessor has no get or is prefix. Gson reads fields rather than accessors, so the
         * JSON key is still isfriend.
         */
        public boolean isfriend() {
            return isfriend;
        }

        public void setIsfriend(boolean isfriend){
            this.isfriend = isfriend;
        }


        public String getUser_idX() {
            return user_idX;
        }

        public void setUser_idX(String user_id) {
            this.user_idX = user_id;
        }

        public String getUsernameX() {
            return usernameX;
        }

        public void setUsernameX(String username) {
            this.usernameX = username;
        }

        public String getNicknameX() {
            return nicknameX;
        }

        public void setNicknameX(String nicknameX) {
            this.nicknameX = nicknameX;
        }

        public String getAccount_number() {
            return account_number;
        }

        public void setAccount_number(String account_number) {
            this.account_number = account_number;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getSexX() {
            return sexX;
        }

        public void setSexX(String sexX) {
            this.sexX = sexX;
        }

        public String getImgX() {
            return imgX;
        }

        public void setImgX(String imgX) {
            this.imgX = imgX;
        }

        public String getHx_usernameX() {
            return hx_usernameX;
        }

        public void setHx_usernameX(String hx_usernameX) {
            this.hx_usernameX = hx_usernameX;
        }


        public String getSignatureX() {
            return signatureX;
        }

        public void setSignatureX(String signatureX) {
            this.signatureX = signatureX;
        }

        public String getBirthdayX() {
            return birthdayX;
        }

        public void setBirthdayX(String birthdayX) {
            this.birthdayX = birthdayX;
        }


        /**
         * This accessor pair is named getAge and setAge but reads and writes user_age, which is
         * also its JSON key.
         */
        public String getAge() {
            return user_age;
        }

        public void setAge(String user_age) {
            this.user_age = user_age;
        }

        public String getConstellation() {
            return constellation;
        }

        public void setConstellation(String constellation) {
            this.constellation = constellation;
        }

        public int getConstellation_type() {
            return constellation_type;
        }

        public void setConstellation_type(int constellation_type) {
            this.constellation_type = constellation_type;
        }
    }
}
