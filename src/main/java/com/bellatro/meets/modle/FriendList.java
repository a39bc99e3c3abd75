/*
 * Holds a friend list as sent by the server. Friend implements Parcelable so that rows can be
 * passed between screens. Its fields are written and read in one fixed order, and both sides must
 * keep that order. sortLetters is filled on the client for the letter-sorted list used by
 * SortAdapter and PinyinComparator.
 */
package com.bellatro.meets.modle;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A friend list from the server (user_list, signup_list, blacklist): the users and the count of
 * unread friend requests.
 */
public class FriendList {
    public List<Friend> users;
    /**
     * Kept as the server's string, not parsed to a number.
     */
    public String unread_count;

    public List<Friend> getUsers() {
        return users;
    }

    public String getUnread_count() {
        return unread_count;
    }

    /**
     * Every field is parcelled, in the same order in writeToParcel and in the Parcel constructor.
     * sortLetters is set on the client only.
     */
    public static class Friend implements Parcelable {
        public String user_id;
        public String nickname;
        public String alias;
        public String shield_status;
        public String user_img;
        public String hx_username;
        /**
         * The heading letter for sorting, such as "A" to "Z" or "#". The rest of the friend list
         * reads its first char.
         */
        public String sortLetters;

        /**
         * Kept for building a Friend field by field, which the Parcel constructor does not allow.
         */
        public Friend() {
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getAlias() {
            return alias;
        }

        public String getShield_status() {
            return shield_status;
        }

        public String getUser_img() {
            return user_img;
        }

        public void setUser_img(String user_img) {
            this.user_img = user_img;
        }

        public String getHx_username() {
            return hx_username;
        }

        public void setHx_username(String hx_username) {
            this.hx_username = hx_username;
        }

        public String getSortLetters() {
            return sortLetters;
        }

        public void setSortLetters(String sortLetters) {
            this.sortLetters = sortLetters;
        }

        @Override
        public int describeContents() {
            // 0 means the parcel holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written in this order: id, nickname, alias, shield_status, user_img,
            // hx_username, sortLetters. The Parcel constructor reads them back in the same order.
            // Adding or moving a field means changing both places, or the values shift into the
            // wrong fields.
            dest.writeString(this.user_id);
            dest.writeString(this.nickname);
            dest.writeString(this.alias);
            dest.writeString(this.shield_status);
            dest.writeString(this.user_img);
            dest.writeString(this.hx_username);
            dest.writeString(this.sortLetters);
        }

        /**
         * Reads the fields back in the order writeToParcel wrote them.
         */
        protected Friend(Parcel in) {
            this.user_id = in.readString();
            this.nickname = in.readString();
            this.alias = in.readString();
            this.shield_status = in.readString();
            this.user_img = in.readString();
            this.hx_username = in.readString();
            this.sortLetters = in.readString();
        }

        /**
         * The Parcelable machinery uses CREATOR to rebuild friends, one at a time or as an array.
         */
        public static final Creator<Friend> CREATOR = new Creator<Friend>() {
            @Override
            public Friend createFromParcel(Parcel source) {
                return new Friend(source);
            }

            @Override
            public Friend[] newArray(int size) {
                return new Friend[size];
            }
        };
    }
}
