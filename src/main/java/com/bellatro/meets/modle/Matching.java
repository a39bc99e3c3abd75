/*
 * Holds one match record as public strings: channerid, id, numpeople, ownsex, sex, useridone and
 * useridtwo, plus channer_keyone and channer_keytwo, which have accessors. Only the first seven
 * are written to and read from a parcel, in a fixed order, so the two key fields are null after a
 * parcel round trip.
 */
package com.bellatro.meets.modle;

import android.os.Parcel;
import android.os.Parcelable;

public class Matching implements Parcelable {
    public String channerid;
    public String id;
    public String numpeople;
    public String ownsex;
    public String getChanner_keyone() {
        return channer_keyone;
    }

    public void setChanner_keyone(String channer_keyone) {
        this.channer_keyone = channer_keyone;
    }

    public String getChanner_keytwo() {
        return channer_keytwo;
    }

    public void setChanner_keytwo(String channer_keytwo) {
        this.channer_keytwo = channer_keytwo;
    }

    /**
     * Public fields, reachable through the getters above or directly.
     */
    public String channer_keyone;
    public String channer_keytwo;
    public String sex;
    public String useridone;
    public String useridtwo;

    public static final Creator<Matching> CREATOR = new Creator<Matching>() {
        @Override
        public Matching createFromParcel(Parcel source) {
            return new Matching(source);
        }

        @Override
        public Matching[] newArray(int size) {
            return new Matching[size];
        }
    };

    public Matching() {

    }

    protected Matching(Parcel in) {
        this.channerid = in.readString();
        this.id = in.readString();
        this.numpeople = in.readString();
        this.ownsex = in.readString();
        this.sex = in.readString();
        this.useridone = in.readString();
        this.useridtwo = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor. A field added here must be read at the same
        // position there, or every later value shifts.
        dest.writeString(this.channerid);
        dest.writeString(this.id);
        dest.writeString(this.numpeople);
        dest.writeString(this.ownsex);
        dest.writeString(this.sex);
        dest.writeString(this.useridone);
        dest.writeString(this.useridtwo);
    }
}
