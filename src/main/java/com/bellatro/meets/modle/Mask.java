/*
 * Describes one mask item. It has the public strings img_sn, face_key, price and type_id, plus
 * local state: the folder path and name, a cache flag, and click and removal flags. Only those
 * four strings are parceled, so all the local state returns to its defaults after a parcel round
 * trip.
 */
package com.bellatro.meets.modle;

import android.os.Parcel;
import android.os.Parcelable;

public class Mask implements Parcelable {
    public String img_sn;
    public String face_key;
    public String price;
    public String type_id;
    private boolean can_click;
    /**
     * An explicit false is the same as the default, and the Parcel constructor also leaves this
     * field false.
     */
    private boolean need_remove_mask=false;
    public boolean iscache;
    public String dir_path;
    //该遮罩所存放的文件夹名称
    public String file_name;

    public Mask() {
    }

    public boolean isNeed_remove_mask() {
        return need_remove_mask;
    }

    public void setNeed_remove_mask(boolean need_remove_mask) {
        this.need_remove_mask = need_remove_mask;
    }

    public boolean isCan_click() {
        return can_click;
    }

    public void setCan_click(boolean can_click) {
        this.can_click = can_click;
    }

    /**
     * Replaces a null path with an empty string and stores it, so this getter never returns null.
     * The field itself can still be null if it is read directly before the first call.
     */
    public String getDir_path() {
        if (dir_path==null){
            dir_path="";
        }
        return dir_path;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public void setDir_path(String dir_path) {
        this.dir_path = dir_path;
    }

    public boolean iscache() {
        return iscache;
    }

    public void setIscache(boolean iscache) {
        this.iscache = iscache;
    }

    public static final Creator<Mask> CREATOR = new Creator<Mask>() {
        @Override
        public Mask createFromParcel(Parcel in) {
            return new Mask(in);
        }

        @Override
        public Mask[] newArray(int size) {
            return new Mask[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the reverse of declaration order; the Parcel constructor reads in exactly
        // this order, so both must change together.
        dest.writeString(this.type_id);
        dest.writeString(this.price);
        dest.writeString(this.face_key);
        dest.writeString(this.img_sn);
    }

    protected Mask(Parcel in) {
        this.type_id = in.readString();
        this.price = in.readString();
        this.face_key = in.readString();
        this.img_sn = in.readString();
    }
}
