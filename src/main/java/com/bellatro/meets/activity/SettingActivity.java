/*
 * Drives the user settings screen, which edits the profile fields, clears the image cache, checks
 * the version, toggles push notifications and logs out. initView looks up the views and pickers,
 * and initData then fills the labels from the current user, sizes the pickers and creates the
 * Handler that the upload, profile, version and push callbacks report to by message code. Tapping
 * a row opens one of three panels (head image, sex, birthday) inside choicelayout. The panel's
 * finish button posts the chosen value to the server. On success the handler stores it in
 * MySharedPreferencesTools and on the in-memory user, then closes the panel by simulating a click
 * on choicebg. Nickname, signature and picked images come back through onActivityResult, and
 * images are uploaded before their key is registered with the server.
 */
package com.bellatro.meets.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.ArrayMap;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.bellatro.meets.R;
import com.bellatro.meets.base.BaseActivity;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.modle.EventBusMode;
import com.bellatro.meets.modle.ObjectResponse;
import com.bellatro.meets.modle.User;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.EventBusManager;
import com.bellatro.meets.uitls.HttpUtils;
import com.bellatro.meets.uitls.ImageUtils;
import com.bellatro.meets.uitls.LogUtils;
import com.bellatro.meets.uitls.MySharedPreferencesTools;
import com.bellatro.meets.uitls.TextUtil;
import com.bellatro.meets.uitls.ToastUtils;
import com.bellatro.meets.uitls.UpdataVersionUtils;
import com.bellatro.meets.uitls.UtilTools;
import com.umeng.message.IUmengCallback;
import com.umeng.message.PushAgent;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 设置页面
 */
public class SettingActivity extends BaseActivity implements NumberPickerView.OnValueChangeListener, CompoundButton.OnCheckedChangeListener {

    private TextView version_tv;
    private View birthdaypick;//日期选择
    private View sexpick;//性别选择
    private View headlayout;//头像
    /**
     * Key returned by the image upload. The upload callback sets it, and the IMGSUCCESS branch
     * reads it to update the user, the preference and the displayed head image.
     */
    private String imgKey;
    private View choicelayout;//选择控件布局
    private AlertDialog alertDialog;
    /**
     * Birthday as a Date, built from the user's stored birthday in seconds.
     */
    private Date data;
    /**
     * Birthday text, first formatted as yyyy年MM月dd日 so initPicker can slice it at fixed positions.
     * onValueChange rebuilds it from the picker contents without zero padding, and birthdayfinish
     * and the BIRTHDAYSUCCESS branch parse it back to seconds.
     */
    private String birthday;//生日
    /**
     * Calendar taken once in initPicker. Its year is the last year the year picker offers, and its
     * day of month is where the day picker lands after a year or month change.
     */
    private Calendar calendar;
    /**
     * Display arrays for the pickers. The day array is rebuilt whenever the month, or the year in
     * February, changes.
     */
    private String[] data_year;
    private String[] data_month;
    private String[] data_day;
    private String[] data_sex;
    /**
     * Day count of the currently chosen month, which is the upper bound of picker_day.
     */
    private int maxday;//最大天数
    /**
     * Bytes in the image cache directory, measured in initData and again just before clearing.
     */
    private int cacheSize;
    /**
     * Running total of bytes deleted so far, used for the clearing percentage.
     */
    private int deleteCacheSize;
    private NumberPickerView picker_year;
    private NumberPickerView picker_month;
    private NumberPickerView picker_day;
    private NumberPickerView picker_sex;
    /**
     * Records which panel was opened last: SHOWIMAGELAYOUT, SHOWSEXLAYOUT or SHOWBIRTHLAYOUT.
     */
    private int status;
    /**
     * Sex code 1 or 2, which is also picker_sex's value range. It is read from the user in
     * initData, changed by picker_sex and posted by sexfinish.
     */
    private int sexIndex = 0;
    /**
     * 0 and 1 are request codes for startActivityForResult, and the rest are handler message
     * codes. The image request codes 9 and 10 in onActivityResult are Contacts constants, not these
     * fields.
     */
    private final int USERNAMECODE = 0;
    private final int SIGNCODE = 1;
    private final int SEXSUCCESS = 2;
    private final int SEXFIAILD = 3;
    private final int CHANGEBIRTH = 4;
    private final int BIRTHDAYSUCCESS = 5;
    private final int BIRTHDAYFAILD = 6;
    private final int IMGSUCCESS = 7;
    private final int IMGFAILD = 8;
    private final int SHOWBIRTHLAYOUT = 9;
    private final int SHOWSEXLAYOUT = 10;
    private final int SHOWIMAGELAYOUT = 11;
    /**
     * These version codes reach the same handler as the private codes, so they must stay distinct
     * from the values 2 to 13.
     */
    public static final int UPDATE_SUCCESS_ALLREADY_NEW = 14;//已经是最新版
    public static final int UPDATE_SUCCESS_CAN_UPDATE = 15;//可以升级
    public static final int UPDATE_FAIL = 16;//版本检查失败
    /**
     * Push SDK agent whose enable and disable calls back the notification toggle.
     */
    private PushAgent mPushAgent;
    private ToggleButton um_notifi_togglebt;//友盟推送的消息开关
    /**
     * Both push messages carry arg1 1 when the SDK call succeeded and -1 when it failed.
     */
    private final int UM_PUSH_OPEN = 12;//开启友盟推送
    private final int UM_PUSH_CLOSE = 13;//关闭友盟推送

    /**
     * Registers the activity in the application's list, which onDestroy removes it from, and gets
     * the push agent for the toggle.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingactivity);
        MyApplication.setRunList(this);
        mPushAgent = PushAgent.getInstance(this);

    }

    /**
     * Looks up the views and wires their listeners. initPicker, run from initData, uses the
     * pickers found here.
     */
    @Override
    protected void initView() {
        um_notifi_togglebt = getView(R.id.um_notifi_togglebt);
        // The saved state is applied before the listener is attached, so restoring it does not
        // fire an enable or disable call.
        um_notifi_togglebt.setChecked(MySharedPreferencesTools.getInstance().getum_push_notification());
        um_notifi_togglebt.setOnCheckedChangeListener(this);
        version_tv = getView(R.id.version_tv);
        choicelayout = getView(R.id.choicelayout);
        birthdaypick = getView(R.id.birthdaypick);
        sexpick = getView(R.id.sexpick);
        headlayout = getView(R.id.headlayout);
        picker_year = getView(R.id.picker_year);
        picker_month = getView(R.id.picker_month);
        picker_day = getView(R.id.picker_day);
        picker_sex = getView(R.id.picker_sex);
        picker_year.setOnValueChangedListener(this);
        picker_month.setOnValueChangedListener(this);
        picker_day.setOnValueChangedListener(this);
        picker_sex.setOnValueChangedListener(this);


        //进度条
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    @Override
    protected void initClick() {
        setClick(new int[]{R.id.userimagelayout, R.id.usernamelayout, R.id.sexlayout, R.id.birthlayout, R.id.arealayout, R.id.signlayout, R.id.broadlayout
                , R.id.servicelayout, R.id.cachelayout, R.id.logout, R.id.birthdaycancel, R.id.birthdayfinish
                , R.id.sexcancel, R.id.sexfinish, R.id.choicebg,R.id.userimagelayout
                ,R.id.headcancel,R.id.camera, R.id.abulm,R.id.versionlayout});
    }

    /**
     * Fills the screen from MyApplication.getCurrentUser(), then builds the pickers and the
     * handler. It ends by opening the head-image panel when the intent asks for it.
     */
    @Override
    protected void initData() {
        setText(R.id.title, "设置");
        // Cache size is the sum of the files listed directly in the image cache directory.
        File file = new File(Contacts.getImageCacheDir());//读取应缓存用空间
        File[] files = file.listFiles();
        cacheSize = TextUtil.getFileSize(files);
        float all = Float.parseFloat(cacheSize + ".0");
        // Bytes are scaled to KB, MB or GB and rounded to two decimals by multiplying by 100,
        // rounding and dividing. For example, 1,572,864 bytes is 1536 KB, which is not under 1024,
        // so the label shows 1.5MB. From about 1023 MB the GB branch is used, and above 1024 GB no
        // branch sets the text.
        if (all / 1024 < 1024)
            setText(R.id.cache, (float) Math.round((all / 1024) * 100) / 100 + "KB");
        else if ((all / 1024 / 1024) + 1 < 1024)
            setText(R.id.cache, (float) Math.round((all / 1024 / 1024) * 100) / 100 + "MB");
        else if ((all / 1024 / 1024 / 1024) < 1024)
            setText(R.id.cache, (float) Math.round((all / 1024 / 1024 / 1024) * 100) / 100 + "GB");
        ImageUtils.displayHeadImage(MyApplication.getCurrentUser().img, getView(R.id.userimage));
        setText(R.id.username, MyApplication.getCurrentUser().nickname);
        // The user's sex must be a numeric string. Only 1 and 2 get a label; any other code leaves
        // the label as the layout set it.
        sexIndex = Integer.parseInt(MyApplication.getCurrentUser().sex);
        switch (sexIndex) {
            case 1:
                setText(R.id.sex, "男");
                break;
            case 2:
                setText(R.id.sex, "女");
                break;
        }
        setText(R.id.sign, MyApplication.getCurrentUser().signature);
        // The stored birthday is in Unix seconds and is scaled to milliseconds. It is formatted in
        // the device's time zone, so 0 shows as 1970年01月01日 in a UTC zone.
        data = new Date(Long.parseLong(MyApplication.getCurrentUser().birthday) * 1000);
        SimpleDateFormat sdf =new SimpleDateFormat("yyyy年MM月dd日");
        birthday =sdf.format(data);
        setText(R.id.birthday, birthday);
        // Must run after birthday is set, because initPicker reads year, month and day from fixed
        // positions in that string.
        initPicker();

        // Created with no Looper argument, so it handles messages on the thread running initData.
        // That lets the network and SDK callbacks touch views only through it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case IMGSUCCESS:
                        // Simulating a click on choicebg hides the overlay and every panel, just
                        // as a tap on the backdrop does.
                        callOnClick(new int[]{R.id.choicebg});
                        progressDialog.dismiss();
                        MyApplication.getCurrentUser().img = imgKey;
                        MySharedPreferencesTools.getInstance().setUserImage(imgKey);
                        ImageUtils.displayHeadImage(imgKey, getView(R.id.userimage));
                        break;
                    case IMGFAILD:
                        progressDialog.dismiss();
                        ToastUtils.showToast("头像修改失败,请重试");
                        break;
                    case SEXSUCCESS:
                        progressDialog.dismiss();
                        ToastUtils.showToast("性别修改成功");
                        // Stores the sexIndex current when the message is handled, which is the
                        // value sexfinish posted unless the picker moved in between.
                        MySharedPreferencesTools.getInstance().setSex(String.valueOf(sexIndex));
                        MyApplication.getCurrentUser().sex = String.valueOf(sexIndex);
                        switch (sexIndex) {
                            case 1:
                                setText(R.id.sex, "男");
                                break;
                            case 2:
                                setText(R.id.sex, "女");
                                break;
                        }
                        callOnClick(new int[]{R.id.choicebg});
                        break;
                    case SEXFIAILD:
                        progressDialog.dismiss();
                        ToastUtils.showToast("性别修改失败,请重试");
                        break;
                    case CHANGEBIRTH:
                        setText(R.id.birthday, birthday);
                        break;
                    case BIRTHDAYSUCCESS:
                        progressDialog.dismiss();
                        callOnClick(new int[]{R.id.choicebg});

                        // The upload callback already saved the server's birthday. This parse of
                        // the local string runs later, so its value is the one left in the
                        // preference and on the user. On a ParseException both keep their previous
                        // values, but the success toast still shows.
                        SimpleDateFormat sdf =new SimpleDateFormat("yyyy年MM月dd日");
                        try {
                            MySharedPreferencesTools.getInstance().setBirthday(String.valueOf((sdf.parse(birthday).getTime() / 1000)));
                            MyApplication.getCurrentUser().birthday=String.valueOf((sdf.parse(birthday).getTime() / 1000));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        ToastUtils.showToast("生日修改成功");
                        setText(R.id.birthday, birthday);

                        break;
                    case BIRTHDAYFAILD:
                        progressDialog.dismiss();
                        ToastUtils.showToast("生日修改失败,请重试");
                        break;
                    // On failure the toggle is set back to its previous state. Because that is a
                    // real state change, onCheckedChanged fires again and starts the opposite SDK
                    // call.
                    case UM_PUSH_OPEN:
                        if (msg.arg1 == 1) {
                            um_notifi_togglebt.setChecked(true);
                            MySharedPreferencesTools.getInstance().setum_push_notification(true);
                        } else {
                            ToastUtils.showToast("操作失败");
                            um_notifi_togglebt.setChecked(false);
                            MySharedPreferencesTools.getInstance().setum_push_notification(false);
                        }
                        break;
                    case UM_PUSH_CLOSE:
                        if (msg.arg1 == 1) {
                            um_notifi_togglebt.setChecked(false);
                            MySharedPreferencesTools.getInstance().setum_push_notification(false);
                        } else {
                            ToastUtils.showToast("操作失败");
                            um_notifi_togglebt.setChecked(true);
                            MySharedPreferencesTools.getInstance().setum_push_notification(true);
                        }
                        break;
                    // Only the already-latest result shows a toast here; the other two version
                    // results just dismiss the dialog.
                    case UPDATE_SUCCESS_ALLREADY_NEW:
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        ToastUtils.showToast("已是最新版本！");
                        break;
                    case UPDATE_SUCCESS_CAN_UPDATE:
                    case UPDATE_FAIL:
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        break;
                }
            }
        };
        String action = getIntent().getStringExtra("action");
        // Another screen can start this one with this action to open the head-image panel at once.
        if (Contacts.OPENHEADSWITCH.equals(action)) {
            callOnClick(new int[]{R.id.userimagelayout});
        }

        String serverLabel = "";
        // The server label is shown only when Contacts.isDebug() is true. It names the test or
        // production server depending on which base URL is configured.
        if (Contacts.isDebug()) {
            if (Contacts.baseUrl.equals("http://cs.app.example/api/")) {
                serverLabel = "（测试服）";
            } else {
                serverLabel = "（正式服）";
            }
        }
        // Both results of getAppVersionName, called with true and then false, are joined after V
        // with a dash.
        version_tv.setText(serverLabel+ "V" +UtilTools.getAppVersionName(this, true) + "-" + UtilTools.getAppVersionName(this, false));
    }

    @Override
    public void onClick(View v) {
        // Panels open by making their view and choicelayout visible, and every cancel path hides
        // them all together.
        switch (v.getId()) {
            case R.id.camera:
                ImageUtils.openCamera(this);
                // The panel is closed right after the picker or camera is launched, and the image
                // returns in onActivityResult.
                callOnClick(new int[]{R.id.headcancel});
                break;
            case R.id.abulm:
                ImageUtils.openAbulm(this);
                callOnClick(new int[]{R.id.headcancel});
                break;
            // Shared close path that hides all three panels and the overlay, whichever one is
            // open. Other code closes panels by simulating a click here.
            case R.id.choicebg:
            case R.id.sexcancel:
            case R.id.birthdaycancel:
            case R.id.headcancel:
                birthdaypick.setVisibility(View.GONE);
                headlayout.setVisibility(View.GONE);
                sexpick.setVisibility(View.GONE);
                choicelayout.setVisibility(View.GONE);
                break;
            case R.id.sexfinish:
                progressDialog.setMessage("信息上传中...");
                progressDialog.show();
                // Posts the current sexIndex. The handler updates the local copies only after the
                // server reports success.
                String sexUrl = Contacts.userUrl + "upt_sex";
                ArrayMap<String, String> sexParams = new ArrayMap<>();
                sexParams.put("sex", String.valueOf(sexIndex));
                new HttpUtils().doPost(sexUrl, sexParams, new HttpUtils.OnObjectSuccessListener() {
                    @Override
                    public void onObjectSuccess(ObjectResponse objectResponse) {
                        if (objectResponse.isSuccess) {
                            handler.sendEmptyMessage(SEXSUCCESS);
                        } else {
                            handler.sendEmptyMessage(SEXFIAILD);
                        }
                    }
                });
                break;
            case R.id.userimagelayout:
                status = SHOWIMAGELAYOUT;
                headlayout.setVisibility(View.VISIBLE);
                choicelayout.setVisibility(View.VISIBLE);
                break;
            case R.id.usernamelayout:
                Intent intent = new Intent(this, EditUserNameActivity.class);
                intent.putExtra("title", "修改昵称");
                intent.putExtra("ui_type", "2");
                // The edit screen returns the new name under USERNAMECODE in the extra username.
                startActivityForResult(intent, USERNAMECODE);
                break;
            case R.id.sexlayout:
                status = SHOWSEXLAYOUT;
                sexpick.setVisibility(View.VISIBLE);
                choicelayout.setVisibility(View.VISIBLE);
                break;
            case R.id.birthlayout:
                status = SHOWBIRTHLAYOUT;
                birthdaypick.setVisibility(View.VISIBLE);
                choicelayout.setVisibility(View.VISIBLE);
                break;
            case R.id.signlayout:
                Intent intent1 = new Intent(this, EditSignActivity.class);
                startActivityForResult(intent1, SIGNCODE);
                break;

            case R.id.cachelayout:
                // The button labelled 确定 (the negative button) does the clearing, and 取消 (the
                // positive button) only closes the dialog.
                alertDialog = new AlertDialog.Builder(SettingActivity.this)
                        .setTitle("清理缓存")//设置对话框的标题
                        .setMessage("确定要清理缓存吗？")//设置对话框的内容
                        .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ToastUtils.showDebugToast("点击了确定");
                                progressDialog.show();
                                File file = new File(Contacts.getImageCacheDir());//读取应缓存用空间
                                File[] files = file.listFiles();
                                // The size is measured again just before deleting, so the
                                // percentage is based on the current total.
                                cacheSize = TextUtil.getFileSize(files);
                                deleteCacheSize = 0;
                                for (int i = 0; i < files.length; i++) {
                                    File f = files[i];
                                    // Each file's size is added before the file is deleted.
                                    deleteCacheSize = deleteCacheSize + TextUtil.getFileSize(f);
                                    files[i].delete();
                                    // Progress is deleted bytes over the size measured just
                                    // before, in integer math: 300 of 1200 bytes shows 25%; a
                                    // cache of empty files shows 100%.
                                    progressDialog.setMessage("清理中..." + (cacheSize == 0 ? 100 : deleteCacheSize * 100 / cacheSize) + "%");
                                }
                                progressDialog.dismiss();
                                // The label is reset to 0KB once the loop ends, without checking
                                // the result of each delete.
                                setText(R.id.cache, "0KB");
                                ToastUtils.showToast("清理完成");

                            }
                        }).setPositiveButton("取消", null).create();
                // Clearing the field on dismiss means onDestroy only has to handle a dialog that
                // is still showing.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        alertDialog = null;
                    }
                });
                alertDialog.show();
                break;
            case R.id.versionlayout:
                if (progressDialog != null) {
                    progressDialog.setMessage("查询版本信息...");
                    progressDialog.show();
                }
                // The check reports back through the handler with one of the UPDATE_ codes.
                UpdataVersionUtils.checkVersionWithHanlder(this, true, handler);
                break;
            case R.id.servicelayout:
                Intent intent3 = new Intent(this, WebActivity.class);
                intent3.putExtra("url", "https://www.app.example/welcome/user_agreement");
                intent3.putExtra("title", "服务条款");
                startActivity(intent3);
                break;
            case R.id.logout:
                alertDialog = new AlertDialog.Builder(SettingActivity.this)
                        .setTitle("退出登录")//设置对话框的标题
                        .setMessage("确定要退出登录吗？")//设置对话框的内容
                        .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ToastUtils.showDebugToast("点击了确定");

                                progressDialog.setMessage("正在退出登录...");
                                progressDialog.show();

                                //退出登录
                                String logoutUrl = Contacts.userUrl + "logout";
                                new HttpUtils().doPost(logoutUrl, null, null, new HttpUtils.OnObjectSuccessListener() {
                                    @Override
                                    public void onObjectSuccess(ObjectResponse objectResponse) {
                                    }
                                });

                                //退出环信登录
                                EMClient.getInstance().logout(true, new EMCallBack() {
                                    @Override
                                    public void onSuccess() {
                                        // Posted to the main thread, because the views and
                                        // finish() must be used there whatever thread the callback
                                        // arrives on.
                                        runOnUiThread(new Runnable() { public void run() {
                                        EventBusMode eb = new EventBusMode();
                                        eb.setType(EventBusMode.VideoCAllActivity_NeedCloseSetting);
                                        // The close event is posted before the preferences are
                                        // cleared and this screen finishes.
                                        EventBusManager.getInstance().getGlobalEventBus().post(eb);//退出所有已登录的页面
                                        MySharedPreferencesTools.getInstance().cleanAll(activity);//清除所有缓存数据
                                        finish();
                                        }});
                                    }

                                    @Override
                                    public void onProgress(int i, String s) {
                                    }

                                    @Override
                                    public void onError(int i, String s) {
                                        // On error the dialog closes and local data stays as it
                                        // was, although the server logout request was already
                                        // sent.
                                        runOnUiThread(new Runnable() { public void run() {
                                        progressDialog.dismiss();
                                        ToastUtils.showToast("退出登录失败,请重试");
                                        }});
                                    }
                                });
                            }
                        }).setPositiveButton("取消", null).create();
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        alertDialog = null;
                    }
                });
                alertDialog.show();
                break;
            case R.id.birthdayfinish:

                progressDialog.setMessage("信息上传中...");
                progressDialog.show();
                // Parses the picker-built string to seconds at local midnight, for example
                // 1995年3月7日. On success the callback saves the constellation, age and birthday
                // from the server's User before telling the handler.
                String birthdayUrl = Contacts.userUrl + "upt_birthday";
                ArrayMap<String, String> birthdayParams = new ArrayMap<>();
                SimpleDateFormat sdf =new SimpleDateFormat("yyyy年MM月dd日");
                try {
                    birthdayParams.put("birthday", String.valueOf((sdf.parse(birthday).getTime() / 1000)));
                    new HttpUtils().doPost(birthdayUrl, birthdayParams, User.class, new HttpUtils.OnObjectSuccessListener<User>() {
                        @Override
                        public void onObjectSuccess(ObjectResponse<User> objectResponse) {
                            if (objectResponse.isSuccess) {
                                //保存星座属性
                                MySharedPreferencesTools.getInstance().setConstellation_type(objectResponse.t.constellation_type);
                                //星座
                                MySharedPreferencesTools.getInstance().setConstellation(objectResponse.t.constellation);
                                //用户年龄
                                MySharedPreferencesTools.getInstance().setAge(objectResponse.t.user_age);
                                //生日
                                MySharedPreferencesTools.getInstance().setBirthday(objectResponse.t.birthday);
                                handler.sendEmptyMessage(BIRTHDAYSUCCESS);
                            } else {
                                handler.sendEmptyMessage(BIRTHDAYFAILD);
                            }
                        }
                    });
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SIGNCODE:
                    final String sign = data.getStringExtra("sign");
                    MySharedPreferencesTools.getInstance().setSignature(sign);
                    MyApplication.getCurrentUser().signature = sign;
                    setText(R.id.sign, sign);
                    break;
                case USERNAMECODE:
                    final String name = data.getStringExtra("username");
                    MySharedPreferencesTools.getInstance().setNickName(name);
                    // The nickname is also pushed to the chat client, so chats show the new name.
                    EMClient.getInstance().updateCurrentUserNick(name);
                    MyApplication.getCurrentUser().nickname = name;
                    setText(R.id.username, name);
                    break;
                case Contacts.CHANGEIMAGEBYABULM:
                    // Images take two steps: the file is uploaded and returns a key, then
                    // upt_userimg links that key to the user id. Progress percentages update the
                    // dialog text along the way.
                    progressDialog.setMessage("上传中: 0%");
                    progressDialog.show();
                    final Uri uri = data.getData();
                    // An item that can't be decoded is never uploaded: the dialog closes at once.
                    if (!ImageUtils.upLoad(uri, new ImageUtils.OnImageUploadCallback() {
                        @Override
                        public void onImageUploadSuccess(String key) {
                            imgKey = key;
                            String imgUrl = Contacts.userUrl+ "upt_userimg";
                            ArrayMap<String, String> imgParams = new ArrayMap<>();
                            imgParams.put("user_id", MyApplication.getCurrentUser().userid);
                            imgParams.put("img", key);
                            new HttpUtils().doPost(imgUrl, imgParams, null, new HttpUtils.OnObjectSuccessListener() {
                                @Override
                                public void onObjectSuccess(ObjectResponse objectResponse) {
                                    if (objectResponse.isSuccess) {
                                        handler.sendEmptyMessage(IMGSUCCESS);
                                    } else {
                                        handler.sendEmptyMessage(IMGFAILD);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onUpLoadProgress(int percent) {
                            progressDialog.setMessage("上传中: " + percent + "%");
                        }
                    })) {
                        progressDialog.dismiss();
                    }
                    break;

                case Contacts.CHANGEIMAGEBYCAMERA:
                    progressDialog.setMessage("上传中: 0%");
                    progressDialog.show();
                    // Same two-step upload as the album path, reading the photo from the fixed
                    // file name in the image cache directory. The upload's return value is not
                    // checked here.
                    final File file = new File(Contacts.getImageCacheDir() + Contacts.handImageName);
                    ImageUtils.upLoad(file, new ImageUtils.OnImageUploadCallback() {
                        @Override
                        public void onImageUploadSuccess(String key) {
                            imgKey = key;
                            String imgUrl = Contacts.userUrl + "upt_userimg";
                            ArrayMap<String, String> imgParams = new ArrayMap<>();
                            imgParams.put("user_id", MyApplication.getCurrentUser().userid);
                            imgParams.put("img", key);
                            new HttpUtils().doPost(imgUrl, imgParams, null, new HttpUtils.OnObjectSuccessListener() {
                                @Override
                                public void onObjectSuccess(ObjectResponse objectResponse) {
                                    if (objectResponse.isSuccess) {
                                        handler.sendEmptyMessage(IMGSUCCESS);
                                    } else {
                                        handler.sendEmptyMessage(IMGFAILD);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onUpLoadProgress(int percent) {
                            progressDialog.setMessage("上传中: " + percent + "%");
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Sizes the date pickers and preselects the stored birthday and sex. Picker values equal the
     * numbers shown, so a value's display string sits at index value minus min.
     */
    private void initPicker() {


        //得到日历,赋值天数的需要
        calendar = Calendar.getInstance();
        calendar.get(Calendar.DAY_OF_MONTH);

        // The year array runs from 1970 to the current year inclusive: a current year Y gives
        // Y−1970+1 entries, and value 1970 shows data_year[0].
        data_year = new String[calendar.get(Calendar.YEAR) - 1970 + 1];
        for (int i = 0; i < data_year.length; i++)
            data_year[i] = String.valueOf(i + 1970);

        data_month = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};


        picker_year.setDisplayedValues(data_year);
        picker_year.setMinValue(1970);
        picker_year.setMaxValue(calendar.get(Calendar.YEAR));
        // Characters 0–3 of the formatted birthday are the year, 5–6 the month and 8–9 the day; 年
        // and 月 sit at 4 and 7.
        picker_year.setValue(Integer.parseInt(birthday.substring(0, 4)));

        picker_month.setDisplayedValues(data_month);
        picker_month.setMinValue(1);
        picker_month.setMaxValue(data_month.length);
        picker_month.setValue(Integer.parseInt(birthday.substring(5, 7)));

        // Month lengths are fixed, except that February has 29 days when the year divides by 4
        // (1996 gives 29, 1997 gives 28).
        switch (Integer.parseInt(picker_month.getContentByCurrValue())) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                maxday = 31;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                maxday = 30;
                break;
            case 2:
                if (Integer.parseInt(picker_year.getContentByCurrValue()) % 4 == 0) {
                    maxday = 29;
                } else {
                    maxday = 28;
                }
                break;
        }

        data_day = new String[maxday];
        for (int i = 0; i < maxday; i++)
            data_day[i] = String.valueOf(i + 1);
        picker_day.setDisplayedValues(data_day);
        picker_day.setMinValue(1);
        picker_day.setMaxValue(maxday);
        // The day is clamped to maxday, so it never falls outside the picker's range.
        picker_day.setValue(Integer.parseInt(birthday.substring(8, 10)) > maxday ? maxday : Integer.parseInt(birthday.substring(8, 10)));


        // Sex picker values 1 and 2 show 男 and 女, so sexIndex has to be 1 or 2 when it is set.
        data_sex = new String[]{"男", "女"};
        picker_sex.setDisplayedValues(data_sex);
        picker_sex.setMinValue(1);
        picker_sex.setMaxValue(data_sex.length);
        picker_sex.setValue(sexIndex);


    }

    @Override
    public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
        switch (picker.getId()) {

            case R.id.picker_year:
                // A year change alters the day count only in February, so other months keep their
                // day column.
                if (Integer.parseInt(picker_month.getContentByCurrValue()) == 2) {
                    if (Integer.parseInt(picker_year.getContentByCurrValue()) % 4 == 0) {
                        maxday = 29;
                    } else {
                        maxday = 28;
                    }
                    data_day = null;
                    data_day = new String[maxday];
                    for (int i = 0; i < maxday; i++)
                        data_day[i] = String.valueOf(i + 1);
                    // The max is first shrunk to 1 before the new array goes in, so the range is
                    // never wider than the array being set, for example when going from 31 days to
                    // 28.
                    picker_day.setMinValue(1);
                    picker_day.setMaxValue(1);
                    picker_day.setDisplayedValues(data_day);
                    picker_day.setMinValue(1);
                    picker_day.setMaxValue(maxday);
                    // The day jumps to today's day of month, clamped to maxday. On the 30th,
                    // picking February gives 28 or 29.
                    picker_day.setValue(calendar.get(Calendar.DAY_OF_MONTH) > maxday ? maxday : calendar.get(Calendar.DAY_OF_MONTH));

                }
                break;
            case R.id.picker_month:
                switch (Integer.parseInt(picker_month.getContentByCurrValue())) {
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                    case 8:
                    case 10:
                    case 12:
                        maxday = 31;
                        break;
                    case 4:
                    case 6:
                    case 9:
                    case 11:
                        maxday = 30;
                        break;
                    case 2:
                        if (Integer.parseInt(picker_year.getContentByCurrValue()) % 4 == 0) {
                            maxday = 29;
                        } else {
                            maxday = 28;
                        }
                        break;
                }

                data_day = null;
                data_day = new String[maxday];
                for (int i = 0; i < maxday; i++)
                    data_day[i] = String.valueOf(i + 1);
                picker_day.setMinValue(1);
                picker_day.setMaxValue(1);
                picker_day.setDisplayedValues(data_day);
                picker_day.setMinValue(1);
                picker_day.setMaxValue(maxday);
                picker_day.setValue(calendar.get(Calendar.DAY_OF_MONTH) > maxday ? maxday : calendar.get(Calendar.DAY_OF_MONTH));


                break;

            case R.id.picker_sex:
                // newVal is 1 or 2, the picker's min and max.
                sexIndex = newVal;
        }


        // The day picker is read after it was reset above, so the string holds the clamped day,
        // for example 1995年2月28日.
        if (picker.getId() != R.id.picker_sex) {
            birthday = picker_year.getContentByCurrValue() + "年" + picker_month.getContentByCurrValue() + "月" + picker_day.getContentByCurrValue() + "日";
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open panel first and leaves the screen only when no panel is showing.
        if (choicelayout.getVisibility() == View.VISIBLE) {
            callOnClick(new int[]{R.id.choicebg});
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        MyApplication.removeActivity(this);
        // A dialog still showing is dismissed, so it doesn't outlive the activity's window.
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            case R.id.um_notifi_togglebt:
                // The shared flag follows the user's tap before the SDK call returns. A failure
                // flips the toggle back, which sets it again through this method.
                Contacts.showChatNotifi = b;
                if (b) {
                    mPushAgent.enable(new IUmengCallback() {
                        @Override
                        public void onSuccess() {

                            LogUtils.e("success1");
                            // Each SDK result is sent as a message with arg1 set to 1 or -1, so
                            // the toggle and preference are updated on the handler's thread.
                            Message msg = new Message();
                            msg.what = UM_PUSH_OPEN;
                            msg.arg1 = 1;
                            handler.sendMessage(msg);
                        }


                        @Override
                        public void onFailure(String s, String s1) {

                            LogUtils.e("fail1");
                            Message msg = new Message();
                            msg.what = UM_PUSH_OPEN;
                            msg.arg1 = -1;
                            handler.sendMessage(msg);
                        }
                    });
                } else {
                    mPushAgent.disable(new IUmengCallback() {
                        @Override
                        public void onSuccess() {

                            LogUtils.e("success2");
                            Message msg = new Message();
                            msg.what = UM_PUSH_CLOSE;
                            msg.arg1 = 1;
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onFailure(String s, String s1) {

                            LogUtils.e("fail2");
                            Message msg = new Message();
                            msg.what = UM_PUSH_CLOSE;
                            msg.arg1 = -1;
                            handler.sendMessage(msg);
                        }
                    });
                }

                break;
        }


    }
}
