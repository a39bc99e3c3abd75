/*
 * Carries an event between UI components. An int type code picks the event, and only the fields
 * that event needs are filled in; the rest stay null, false or 0. The constants below are those
 * type codes, and receivers compare getType() against them. The class implements Parcelable, but
 * only type and msg are written and read back, so every other field returns to its default after a
 * parcel round trip.
 */
package com.bellatro.meets.modle;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class EventBusMode implements Parcelable {

    //网络是否连接
    public static final int VideoCallMaskFragment_NetCallback = 1;
    //有新消息来了
    public static final int NEWMESSAGE = 2;
    //MaskGridAdapter/若本地没有遮罩进行下载，进度
    public static final int MaskGridAdapter_DownLoading_Mask = 22;

    /**
     * Codes 1 through 22 are each used once but are declared out of order, so check a new code
     * against all of them by value; 23 is the next unused number.
     */
    public static final int WEIXINLOGINCANCEL = 21;


    public static final int FriendAddActivity_RefreshAdapter = 20;

    //MaskGridAdapter
    //下载遮罩完成，添加进列表
    public static final int MaskGridAdapter_DownLoad_Mask_Success = 3;

    //VideoCallActivity
    //换遮罩
    public static final int VideoCallActivity_ChangeMask = 4;

    //MaskGridAdapter
    //远程移除遮罩
    public static final int MaskGridAdapter_Remove_Mask = 5;
    //VideoCall_UserStyleFragment
    //关闭/开启遮罩
    public static final int VideoCallActivity_OpenMask = 6;

    //VideoCall_UserStyleFragment
    //选择性别
    public static final int VideoCallActivity_ChooseSex = 7;

    //MatchingFragment
    //头像上线
    public static final int VideoCall_MatchingFragment_initNickImg = 8;


    //VideoCall_UserStyleFragment
    //打开底下三个一开始不显示的按钮
    public static final int VideoCall_Match_UserStyle_OpenBt = 9;

    //Activity
    //切换摄像头改变状态
    public static final int VideoCallActivity_switchCamera = 10;

    //Activity
    public static final int VideoCallActivity_LayoutCamera = 11;

    //Activity
    //改变MaskFragment戴的头像或者是icon
    public static final int VideoCallActivity_change_people = 12;

    //MaskFragment
    //addfriends
    public static final int VideoCall_MatchingFragment_addfriends = 13;

    //MaskFragment
    //在外面关闭，但是通过需要登陆加入匹配
    public static final int VideoCAllActivity_NeedCloseSetting = 14;

    //redirectActivityFromClient
    //退出登陆
    public static final int APPLOGOUT = 15;

    //BlackListActivity刷新
    //黑名单列表删除和添加
    public static final int BlackListActivity_Refresh = 16;


    //VideoCallActivity
    //点赞下，自己或对方加入房间，延迟匹配
    public static final int VideoCall_MatchingFragment_USER_JOIN_IN = 17;

    //VideoCallActivity
    //点赞下，对方离开房间
    public static final int VideoCall_MatchingFragment_USER_JOIN_OUT = 18;


    //VideoCallActivity
    public static final int VideoCallActivity_START_SW_POINT = 19;


    /**
     * Public with no accessor, and not written to a parcel.
     */
    public int position;
    /**
     * Event code, one of the constants above. It is 0 when the no-argument constructor is used and
     * setType is never called, and 0 matches none of the constants.
     */
    private int  type;
    private String msg;
    /**
     * Path strings describing where a mask's files are stored; set and read only through the
     * accessors below.
     */
    private String dir_path;
    //该遮罩所存放的文件夹名称
    private String file_name;
    /**
     * Flags and int settings read by the receiver of the matching event code; none of them is
     * parceled.
     */
    private boolean need_remove_mask;
    private int mask_visibility;
    private int bt_visibility;
    private String nick_name;
    private String user_img;
    private String sex_type;
    private boolean need_big_camera;
    /**
     * Plain payload strings and booleans. The four push and status strings below share their names
     * with fields in User.
     */
    private String name;
    private boolean is_success;
    private boolean is_topic;
    /**
     * Kept as strings rather than booleans, the same as the fields of these names in User.
     */
    private String dianzan_push;
    private String pinglun_push;
    private String is_pinglun;
    private String is_praised;
    private String topic_ss;
    private boolean user_out;
    /**
     * Held in memory only; writeToParcel does not write it, so it is lost on a parcel round trip.
     */
    private Bitmap bitmap;
    private String jsonPath;
    private String frag_id;
    /**
     * A download result and its progress record, typed with FileResponse and its inner
     * DownloadProgress class.
     */
    private FileResponse fileResponse;
    private FileResponse.DownloadProgress downloadProgress;
    /**
     * These hold the widget objects themselves, not view ids, so the receiver works on the very
     * views the sender passed in.
     */
    private ImageView mask_item_down_imageView;
    private TextView maskname_textview;
    /**
     * A list of Mask entries carried by reference; it is not parceled.
     */
    private List<Mask> maskList;
    /**
     * Any other Parcelable payload. It is carried by reference and is not included when this
     * object is parceled.
     */
    private Parcelable parcelable;
    /**
     * 1，普通工互相添加时，请求好友,对方同意
     * 2，通过阅读同意，保存到本地的好友
     */
    private int add_friend_type;
    /**
     * Id and reason text for a friend event, read together with add_friend_type.
     */
    private String add_friend_hxname;
    private String add_friend_hxreason;

    /**
     * Leaves type at 0 and all payload fields at their defaults until setters are called.
     */
    public EventBusMode() {
    }

    /**
     * Sets only the type; every payload field stays at its default until the matching setter runs.
     */
    public EventBusMode(int type) {
        this.type = type;
    }

    public int getAdd_friend_type() {
        return add_friend_type;
    }

    public void setAdd_friend_type(int add_friend_type) {
        this.add_friend_type = add_friend_type;
    }


    public String getAdd_friend_hxname() {
        return add_friend_hxname;
    }

    public void setAdd_friend_hxname(String add_friend_hxname) {
        this.add_friend_hxname = add_friend_hxname;
    }

    public String getAdd_friend_hxreason() {
        return add_friend_hxreason;
    }

    public void setAdd_friend_hxreason(String add_friend_hxreason) {
        this.add_friend_hxreason = add_friend_hxreason;
    }

    public String getTopic_ss() {
        return topic_ss;
    }

    public void setTopic_ss(String topic_ss) {
        this.topic_ss = topic_ss;
    }

    public boolean isUser_out() {
        return user_out;
    }

    public void setUser_out(boolean user_out) {
        this.user_out = user_out;
    }

    public String getDianzan_push() {
        return dianzan_push;
    }

    public void setDianzan_push(String dianzan_push) {
        this.dianzan_push = dianzan_push;
    }

    public String getPinglun_push() {
        return this.pinglun_push;
    }

    public void setPinglun_push(String pinglun_push) {
        this.pinglun_push = pinglun_push;
    }

    public String getIs_pinglun() {
        return this.is_pinglun;
    }

    public void setIs_pinglun(String is_pinglun) {
        this.is_pinglun = is_pinglun;
    }

    public String getIs_praised() {
        return this.is_praised;
    }

    public void setIs_praised(String is_praised) {
        this.is_praised = is_praised;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * This boolean accessor has no is or get prefix, so it is called is_success(), while its
     * setter is setIs_success.
     */
    public boolean is_success() {
        return this.is_success;
    }

    public void setIs_success(boolean is_success) {
        this.is_success = is_success;
    }

    public boolean is_topic() {
        return this.is_topic;
    }

    public void setIs_topic(boolean is_topic) {
        this.is_topic = is_topic;
    }


    public boolean isNeed_big_camera() {
        return need_big_camera;
    }

    public void setNeed_big_camera(boolean need_big_camera) {
        this.need_big_camera = need_big_camera;
    }


    public String getNick_name() {
        return nick_name;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public String getUser_img() {
        return user_img;
    }

    public void setUser_img(String user_img) {
        this.user_img = user_img;
    }

    public String getSex_type() {
        return sex_type;
    }

    public void setSex_type(String sex_type) {
        this.sex_type = sex_type;
    }

    public int getBt_visibility() {
        return bt_visibility;
    }

    public void setBt_visibility(int bt_visibility) {
        this.bt_visibility = bt_visibility;
    }

    public int getMask_visibility() {
        return mask_visibility;
    }

    public void setMask_visibility(int mask_visibility) {
        this.mask_visibility = mask_visibility;
    }

    public boolean isNeed_remove_mask() {
        return need_remove_mask;
    }

    public void setNeed_remove_mask(boolean need_remove_mask) {
        this.need_remove_mask = need_remove_mask;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public TextView getMaskname_textview() {
        return maskname_textview;
    }

    public void setMaskname_textview(TextView maskname_textview) {
        this.maskname_textview = maskname_textview;
    }

    public String getDir_path() {
        return dir_path;
    }

    public void setDir_path(String dir_path) {
        this.dir_path = dir_path;
    }

    public String getFrag_id() {
        return frag_id;
    }

    public void setFrag_id(String frag_id) {
        this.frag_id = frag_id;
    }

    public FileResponse getFileResponse() {
        return fileResponse;
    }

    public void setFileResponse(FileResponse fileResponse) {
        this.fileResponse = fileResponse;
    }

    public FileResponse.DownloadProgress getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(FileResponse.DownloadProgress downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public ImageView getMask_item_down_imageView() {
        return mask_item_down_imageView;
    }

    public void setMask_item_down_imageView(ImageView mask_item_down_imageView) {
        this.mask_item_down_imageView = mask_item_down_imageView;
    }

    public List<Mask> getMaskList() {
        return maskList;
    }

    public void setMaskList(List<Mask> maskList) {
        this.maskList = maskList;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Rebuilds an event through the protected Parcel constructor, so only type and msg are
     * restored.
     */
    public static final Creator<EventBusMode> CREATOR = new Creator<EventBusMode>() {
        @Override
        public EventBusMode createFromParcel(Parcel in) {
            return new EventBusMode(in);
        }

        @Override
        public EventBusMode[] newArray(int size) {
            return new EventBusMode[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes type, then msg. The Parcel constructor reads in this same order, and any field
        // added here needs a read at the same position there or later values shift.
        dest.writeInt(this.type);
        dest.writeString(this.msg);
    }

    /**
     * Reads back in write order; every other field keeps its default value.
     */
    protected EventBusMode(Parcel in) {
        this.type = in.readInt();
        this.msg = in.readString();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getJsonPath() {
        return jsonPath;
    }

    public void setJsonPath(String jsonPath) {
        this.jsonPath = jsonPath;
    }

    public Parcelable getParcelable() {
        return parcelable;
    }

    public void setParcelable(Parcelable parcelable) {
        this.parcelable = parcelable;
    }
}
