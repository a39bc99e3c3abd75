/*
 * A list record whose id, name, status and create_time are all public strings, parceled in that
 * order.
 */
package com.bellatro.meets.modle;

import android.os.Parcel;
import android.os.Parcelable;

public class MaskList implements Parcelable {
    public String id;

    public static final Creator<MaskList> CREATOR = new Creator<MaskList>() {
        @Override
        public MaskList createFromParcel(Parcel in) {
            return new MaskList(in);
        }

        @Override
        public MaskList[] newArray(int size) {
            return new MaskList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order is id, name, status, create_time, and it must match the Parcel constructor. The
     * fields are declared further down, between these methods and the constructors.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.status);
        dest.writeString(this.create_time);
    }

    public String name;
    public String status;
    public String create_time;
    public MaskList() {

    }

    protected MaskList(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.status = in.readString();
        this.create_time = in.readString();
    }
}
