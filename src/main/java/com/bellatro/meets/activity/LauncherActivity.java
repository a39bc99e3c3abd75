/*
 * Runs the app's entry screen: a looping background video, a phone-number plus verification-code
 * login, and third-party login through UMShareAPI for QQ, WEIXIN and SINA. Every login path posts
 * to the server's "register" endpoint, stores the returned User with MyApplication.setUser, and
 * then calls login_hx to sign in to the EMClient chat service. The chat result is posted to
 * handler, which either shows a failure toast or leaves for RegisterThrActivity or
 * VideoCallActivity. The paths share the uid field, the progressDialog they show and dismiss, and
 * share_media, which onActivityResult reads. Registration on the global event bus in onCreate is
 * undone in onDestroy.
 */
package com.bellatro.meets.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.ArrayMap;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.bellatro.meets.R;
import com.bellatro.meets.base.BaseActivity;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.modle.EventBusMode;
import com.bellatro.meets.modle.ObjectResponse;
import com.bellatro.meets.modle.User;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.EventBusManager;
import com.bellatro.meets.uitls.HttpUtils;
import com.bellatro.meets.uitls.LogUtils;
import com.bellatro.meets.uitls.MySharedPreferencesTools;
import com.bellatro.meets.uitls.TextUtil;
import com.bellatro.meets.uitls.TimerMeter;
import com.bellatro.meets.uitls.ToastUtils;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.qiujuer.genius.ui.widget.Button;
import net.qiujuer.genius.ui.widget.EditText;

public class LauncherActivity extends BaseActivity {
    private Button launcher_login_btn;
    private TextView launcher_tv_policy;
    private EditText launcher_phone_edt, launcher_passw_edt;
    private Button text_timer_btn;
    private View login_layout, show_login_layout;
    private ImageView login_qq, login_weixin, login_sina;
    /**
     * Player captured in onPrepared; it stays null until the video is prepared, so onClick checks
     * for null before changing the volume, and onDestroy releases it.
     */
    private MediaPlayer mMediaPlayer;
    private VideoView video;
    /**
     * Volume for both channels. onPrepared reads this field, so a value set before the video is
     * prepared (0 after tapping show_login_layout) still takes effect.
     */
    private float voice;
    /**
     * Identifier handed to RegisterThrActivity on success. logining sets it to the mobile number;
     * getUserInfo sets it to the platform's "uid" or "openid".
     */
    private String uid;
    /**
     * Message codes for handler: LOGIN_SUCCESS leaves the screen, LOGIN_FAIL shows msg.obj
     * followed by msg.arg1.
     */
    private final int LOGIN_SUCCESS = 1;
    private final int LOGIN_FAIL = -1;
    /**
     * At most one countdown runs; start_timer stops any earlier one before creating a new one.
     */
    private TimerMeter timerMeter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen is set before setContentView so the first layout pass already has no status
        // bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        setContentView(R.layout.launcheractivity);
        // Adds this activity to MyApplication's list; the LOGIN_SUCCESS branch of handler removes
        // it again before starting the next screen.
        MyApplication.setRegisterList(this);
        // The QQ and WEIXIN buttons are shown only when that client is installed; the SINA
        // button's visibility is not changed here.
        if (UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.QQ)) {
            login_qq.setVisibility(View.VISIBLE);
        }
        if (UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN)) {
            login_weixin.setVisibility(View.VISIBLE);
        }
        voice = 4.0f;
        // Needed for onEventMainThread to receive the WEIXIN cancel event; onDestroy unregisters.
        EventBusManager.getInstance().getGlobalEventBus().register(this);
    }

    @Override
    protected void initView() {
        // An already logged-in user is sent to VideoCallActivity and this activity finishes; the
        // setup below still runs, since onCreate goes on to use its views.
        if (MySharedPreferencesTools.getInstance().isLogin()) {
            startActivity(new Intent(LauncherActivity.this, VideoCallActivity.class));
            finish();
        }

        launcher_phone_edt = getView(R.id.launcher_phone_edt);
        launcher_passw_edt = getView(R.id.launcher_passw_edt);
        launcher_login_btn = getView(R.id.launcher_login_btn);
        text_timer_btn = getView(R.id.text_timer_btn);
        launcher_tv_policy = getView(R.id.launcher_tv_policy);
        video = getView(R.id.video);
        show_login_layout = getView(R.id.show_login_layout);
        login_layout = getView(R.id.login_layout);

        login_qq = getView(R.id.login_qq);
        login_weixin = getView(R.id.login_weixin);
        login_sina = getView(R.id.login_sina);

        // MATCH_PARENT with all four parent-alignment rules makes the VideoView cover the whole
        // RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        video.setLayoutParams(params);
        // The dialog cannot be cancelled by the user, so each login path must dismiss it itself,
        // on failure or on success in handler.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        // Styles and makes clickable the parts of the policy text that match the texts of the
        // links from getLinks.
        LinkBuilder.on(launcher_tv_policy)
                .addLinks(getLinks())
                .build();
    }

    /**
     * Builds two bold, non-underlined links in back_green; both open WebActivity with the same
     * "url" and "title" extras. A link only takes effect if its text appears in
     * launcher_tv_policy.
     */
    private List<Link> getLinks() {
        Link lin01 = new Link("服务条款");
        lin01.setTypeface(Typeface.DEFAULT_BOLD).setUnderlined(false).setTextColor(ContextCompat.getColor(this, R.color.back_green)).setOnClickListener(new Link.OnClickListener() {
            @Override
            public void onClick(String clickedText) {
                Intent intent = new Intent(LauncherActivity.this, WebActivity.class);
                intent.putExtra("url", "https://www.app.example/welcome/user_agreement");
                intent.putExtra("title", "使用协议和隐私条款");
                startActivity(intent);
            }
        });

        Link lin02 = new Link("隐私政策");
        lin02.setTypeface(Typeface.DEFAULT_BOLD).setUnderlined(false).setTextColor(ContextCompat.getColor(this, R.color.back_green)).setOnClickListener(new Link.OnClickListener() {
            @Override
            public void onClick(String clickedText) {
                Intent intent = new Intent(LauncherActivity.this, WebActivity.class);
                intent.putExtra("url", "https://www.app.example/welcome/user_agreement");
                intent.putExtra("title", "使用协议和隐私条款");
                startActivity(intent);
            }
        });

        List<Link> links = new ArrayList<>();
        links.add(lin01);
        links.add(lin02);
        return links;
    }

    @Override
    protected void initClick() {
        // Both calls route clicks on these ids and views into onClick.
        setClick(R.id.login_phone, R.id.login_qq, R.id.login_sina, R.id.login_weixin);
        setClick(show_login_layout, launcher_login_btn, text_timer_btn);
    }

    @Override
    protected void initData() {
        // Plays the raw resource by building an android.resource URI from the package name and the
        // resource id.
        video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.testmp4));
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Kept so onClick can mute the video after it has started.
                mMediaPlayer = mediaPlayer;
                mMediaPlayer.setVolume(voice, voice);
                mediaPlayer.setLooping(true);//循环播放
                video.start();
            }
        });
        loginListener = new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                Set<String> keys = map.keySet();
                for (Iterator it = keys.iterator(); it.hasNext(); ) {
                    String key = (String) it.next();
                    String value = map.get(key);
                    LogUtils.e(key + ":" + value);
                }
                getUserInfo(share_media, map);
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                ToastUtils.showToast(share_media.name() + "登录失败");
                ToastUtils.showDebugToast("错误码:" + i);
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {
                ToastUtils.showToast(share_media.name() + "登录取消");
            }
        };
        infoListener = new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                Set<String> keys = map.keySet();
                for (Iterator it = keys.iterator(); it.hasNext(); ) {
                    String key = (String) it.next();
                    String value = map.get(key);
                    LogUtils.e(key + ":" + value);
                }

                if (progressDialog != null) {
                    progressDialog.setMessage("登录中...");
                    progressDialog.show();
                }
                String url = Contacts.userUrl + "register";
                int login_type = 0;
                ArrayMap<String, String> params = new ArrayMap<>();

                if (share_media == SHARE_MEDIA.QQ) {
                    uid = map.get("uid");
                    params.put("uid", map.get("uid"));
                    params.put("expires_in", map.get("expires_in"));
                    params.put("nickname", map.get("screen_name"));
                    params.put("img", map.get("profile_image_url"));
                    if (map.get("gender") == null) {
                        params.put("sex", "0");
                    } else if ("男".equals(map.get("gender"))) {
                        params.put("sex", "1");
                    } else if ("女".equals(map.get("gender"))) {
                        params.put("sex", "2");
                    } else {
                        params.put("sex", "0");
                    }
                    login_type = 1;
                } else if (share_media == SHARE_MEDIA.WEIXIN) {
                    uid = map.get("openid");
                    params.put("expires_in", map.get("expires_in"));
                    params.put("nickname", map.get("screen_name"));
                    params.put("img", map.get("profile_image_url"));
                    params.put("sex", map.get("gender"));
                    login_type = 2;
                } else if (share_media == SHARE_MEDIA.SINA) {
                    uid = map.get("uid");
                    params.put("nickname", map.get("screen_name"));
                    params.put("sex", map.get("gender"));
                    params.put("img", map.get("profile_image_url"));
                    params.put("expires_in", map.get("expires_in"));
                    login_type = 3;
                }
                params.put("uid", uid);
                params.put("imei", MyApplication.getDevice_id());
                params.put("device_token", MyApplication.getUmToken());
                params.put("logintype", String.valueOf(login_type));

                new HttpUtils<User>().doPost(url, params, User.class, new HttpUtils.OnObjectSuccessListener<User>() {
                    @Override
                    public void onObjectSuccess(ObjectResponse<User> response) {
                        if (response.isSuccess) {
                            MyApplication.setUser(response.t);
                            login_hx(MyApplication.getCurrentUser().hx_username, MyApplication.getCurrentUser().hx_password);
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            Message msg = new Message();
                            msg.what = LOGIN_FAIL;
                            msg.arg1 = response.code;
                            msg.obj = "登录weapp服务器失败-1" + response.message;
                            handler.sendMessage(msg);
                            LogUtils.e("登录weapp服务器失败！");
                        }
                    }
                });

            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {

            }
        };
    }

    /**
     * Created on the activity's thread, so messages sent from the network and chat callbacks are
     * handled there and can safely touch views and start activities.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOGIN_SUCCESS:
                    // Loads groups and conversations into the chat client, and sets the nickname,
                    // once the chat login has succeeded.
                    EMClient.getInstance().groupManager().loadAllGroups();
                    EMClient.getInstance().chatManager().loadAllConversations();
                    EMClient.getInstance().updateCurrentUserNick(MySharedPreferencesTools.getInstance().getNickName());
                    Intent intent;
                    // A sex of "0" is what the QQ mapping sends when gender is missing or
                    // unrecognised. Such users go to RegisterThrActivity with uid (the mobile
                    // number on phone login); everyone else goes straight to VideoCallActivity.
                    if ("0".equals(MyApplication.getCurrentUser().sex)) {
                        intent = new Intent(activity, RegisterThrActivity.class);
                        intent.putExtra("uidOrMobile", uid);
                    } else {
                        intent = new Intent(activity, VideoCallActivity.class);
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Leaves MyApplication's list before starting the next screen; then this
                    // activity finishes.
                    MyApplication.getRegisterList().remove(activity);
                    activity.startActivity(intent);
                    finish();
                    LogUtils.e("登录聊天服务器成功！");
                    break;
                case LOGIN_FAIL:
                    // The toast joins the text and the code: LOGIN_FAIL from login_hx with s "x"
                    // and i 204 shows "登录聊天服务器失败-3x204".
                    String m = (String) msg.obj;
                    int i = msg.arg1;
                    ToastUtils.showToast(m + i);
                    break;
            }
        }
    };


    @Override
    public void onClick(View v) {
        // Only the login_phone case sets intent; it is started after the switch, and all other
        // cases act directly.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.show_login_layout:
                // Swaps the intro layout for the login form and mutes the background video.
                show_login_layout.setVisibility(View.GONE);
                login_layout.setVisibility(View.VISIBLE);
                voice = 0.0f;
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(voice, voice);
                }
                break;
            case R.id.text_timer_btn:
                // true checks only the phone number, which is all that sending a code needs.
                if (check_phone_and_code(true)) {
                    sendAuthCode();
                }
                break;
            case R.id.launcher_login_btn:
                // false also requires a four-character code before logging in.
                if (check_phone_and_code(false)) {
                    logining();
                }
                break;

            case R.id.login_phone:
                ToastUtils.showDebugToast("点击了登录按钮");
                intent = new Intent(this, RegisterOneActivity.class);
                break;
            case R.id.login_qq:
                ToastUtils.showDebugToast("点击了qq登录按钮");
                otherLogin(SHARE_MEDIA.QQ);
                break;
            case R.id.login_weixin:
                ToastUtils.showDebugToast("点击了微信登录按钮");
                otherLogin(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.login_sina:
                ToastUtils.showDebugToast("点击了新浪登录按钮");
                otherLogin(SHARE_MEDIA.SINA);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * 检查手机号码，或者检查手机号码+验证码
     *
     * @param only_check_phone 是否仅检查手机号码
     * @return 是否通过检查
     */
    private boolean check_phone_and_code(boolean only_check_phone) {
        // Shows a toast for the first rule that fails and returns true only if all checked rules
        // pass. Example: phone "13800138000" (11 characters) with code "123" (3 characters) passes
        // the phone check but fails the code length check.
        boolean isTrue = false;
        if (TextUtil.isEmpty(launcher_phone_edt)) {
            ToastUtils.showToast("请先输入手机号！");
        } else if (launcher_phone_edt.getText().toString().trim().length() != 11) {
            ToastUtils.showToast("手机号输入错误！");
        } else {
            if (only_check_phone) {
                isTrue = true;
            } else {
                if (TextUtil.isEmpty(launcher_passw_edt)) {
                    ToastUtils.showToast("请输入验证码！");
                } else if (launcher_passw_edt.getText().toString().trim().length() != 4) {
                    ToastUtils.showToast("验证码输入错误！");
                } else {
                    isTrue = true;
                }
            }
        }
        return isTrue;
    }

    /**
     * 发送验证码
     */
    private void sendAuthCode() {

        ToastUtils.showDebugToast("点击了发送验证码");
        // Posts the trimmed mobile number to the "send_code" endpoint.
        String url = Contacts.userUrl + "send_code";

        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("mobile", launcher_phone_edt.getText().toString().trim());

        new HttpUtils<String>().doPost(url, params, String.class, new HttpUtils.OnObjectSuccessListener<String>() {
            @Override
            public void onObjectSuccess(ObjectResponse<String> response) {
                // On success the button is locked and the 60-step countdown starts; on failure it
                // stays clickable for another try.
                if (response.isSuccess) {
                    text_timer_btn.setClickable(false);
                    start_timer();
                } else {
                    text_timer_btn.setClickable(true);

                }
            }
        });
    }

    /**
     * Stopping and dropping the old TimerMeter first keeps two countdowns from writing to the same
     * button.
     */
    private void start_timer() {
        if (timerMeter != null) {
            timerMeter.stop();
            timerMeter = null;
        }
        timerMeter = new TimerMeter(60, false);
        timerMeter.setOnTimeChangeListener(new TimerMeter.OnTimeChangeListener() {
            @Override
            public void onTimerMeterStart() {

            }

            @Override
            public void onTimerMeterChange(int time) {
                if (text_timer_btn != null) {
                    // Each tick writes the current value with an "S" suffix, e.g. 42 gives "42S".
                    text_timer_btn.setText(time + "S");
                }
            }

            @Override
            public void onTimerMeterEnd() {
                if (text_timer_btn != null) {
                    // Restores the label and undoes the setClickable(false) from sendAuthCode, so
                    // a new code can be requested.
                    text_timer_btn.setText("获取验证码");
                    text_timer_btn.setClickable(true);
                }
            }
        });
        timerMeter.start();
    }

    /**
     * 登录
     */
    private void logining() {
        // The dialog stays up through both the server request and the chat login; it is dismissed
        // here on server failure, or later by handler or login_hx.
        progressDialog.setMessage("登录中...");
        progressDialog.show();
        String url = Contacts.userUrl + "register";
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("code", launcher_passw_edt.getText().toString().trim());
        params.put("imei", MyApplication.getDevice_id());
        params.put("mobile", launcher_phone_edt.getText().toString().trim());
        params.put("device_token", MyApplication.getUmToken());
        // "0" marks phone login; getUserInfo sends 1 for QQ, 2 for WEIXIN and 3 for SINA to the
        // same endpoint.
        params.put("logintype","0");
        // A new user's profile step gets the mobile number as its identifier.
        uid = launcher_phone_edt.getText().toString().trim();
        new HttpUtils<User>().doPost(url, params, User.class, new HttpUtils.OnObjectSuccessListener<User>() {
            @Override
            public void onObjectSuccess(ObjectResponse<User> response) {
                if (response.isSuccess) {
                    // Stored first because login_hx reads the chat credentials back through
                    // getCurrentUser.
                    MyApplication.setUser(response.t);
                    login_hx(MyApplication.getCurrentUser().hx_username, MyApplication.getCurrentUser().hx_password);
                } else {
                    ToastUtils.showToast("登录失败!" + response.message);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    private UMAuthListener loginListener;
    private UMAuthListener infoListener;

    /**
     * Last platform chosen in otherLogin, read by onActivityResult to dismiss the dialog for
     * WEIXIN.
     */
    SHARE_MEDIA share_media;

    /**
     * 第三方登录
     *
     * @param share_media 第三方标识
     */
    private void otherLogin(final SHARE_MEDIA share_media) {
        this.share_media = share_media;
        // If the client is missing, only a toast naming the platform appears and no OAuth is
        // started.
        boolean isInstall = UMShareAPI.get(this).isInstall(this, share_media);
        ToastUtils.showDebugToast("isInstall:" + isInstall);
        // Display name for the toasts and dialog; any platform other than these three keeps the
        // default.
        String platfromName = "未知渠道";
        if (share_media == SHARE_MEDIA.QQ) {
            platfromName = "QQ";
        } else if (share_media == SHARE_MEDIA.WEIXIN) {
            platfromName = "微信";
        } else if (share_media == SHARE_MEDIA.SINA) {
            platfromName = "新浪微博";
        }

        if (!isInstall) {
            ToastUtils.showToast("请先安装" + platfromName + "客户端");
        } else {
            if (progressDialog != null) {
                progressDialog.setMessage(platfromName + "登录中...");
                progressDialog.show();
            }

            // A successful authorization continues in getUserInfo; an error or a cancel dismisses
            // the dialog shown just above.
            UMShareAPI.get(this).doOauthVerify(this, share_media, new UMAuthListener() {
                @Override
                public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                    Set<String> keys = map.keySet();
                    for (Iterator it = keys.iterator(); it.hasNext(); ) {
                        String key = (String) it.next();
                        String value = map.get(key);
                        LogUtils.e(key + ":" + value);
                    }
                    getUserInfo(share_media, map);
                }

                @Override
                public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                    ToastUtils.showToast(share_media.name() + "登录失败");
                    ToastUtils.showDebugToast("错误码:" + i);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media, int i) {
                    ToastUtils.showToast(share_media.name() + "登录取消");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });

        }
    }

    /**
     * Fetches the platform profile and turns it into "register" parameters that depend on the
     * platform, then follows the same setUser and login_hx chain as logining.
     */
    private void getUserInfo(SHARE_MEDIA share_media, Map<String, String> map) {
        UMShareAPI.get(this).getPlatformInfo(this, share_media, new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                Set<String> keys = map.keySet();
                for (Iterator it = keys.iterator(); it.hasNext(); ) {
                    String key = (String) it.next();
                    String value = map.get(key);
                    LogUtils.e(key + ":" + value);
                }
                if (progressDialog != null) {
                    progressDialog.setMessage("登录中...");
                    progressDialog.show();
                }
                String url = Contacts.userUrl + "register";
                int login_type = 0;
                ArrayMap<String, String> params = new ArrayMap<>();

                // QQ gender becomes a code: "男" → "1", "女" → "2", null or any other text → "0". A
                // "0" later sends the user to RegisterThrActivity.
                if (share_media == SHARE_MEDIA.QQ) {
                    uid = map.get("uid");
                    params.put("uid", map.get("uid"));
                    params.put("expires_in", map.get("expires_in"));
                    params.put("nickname", map.get("screen_name"));
                    params.put("img", map.get("profile_image_url"));
                    if (map.get("gender") == null) {
                        params.put("sex", "0");
                    } else if ("男".equals(map.get("gender"))) {
                        params.put("sex", "1");
                    } else if ("女".equals(map.get("gender"))) {
                        params.put("sex", "2");
                    } else {
                        params.put("sex", "0");
                    }
                    login_type = 1;
                } else if (share_media == SHARE_MEDIA.WEIXIN) {
                    uid = map.get("openid");
                    params.put("expires_in", map.get("expires_in"));
                    params.put("nickname", map.get("screen_name"));
                    params.put("img", map.get("profile_image_url"));
                    params.put("sex", map.get("gender"));
                    login_type = 2;
                } else if (share_media == SHARE_MEDIA.SINA) {
                    // SINA uses "uid" and forwards gender unchanged.
                    uid = map.get("uid");
                    params.put("nickname", map.get("screen_name"));
                    params.put("sex", map.get("gender"));
                    params.put("img", map.get("profile_image_url"));
                    params.put("expires_in", map.get("expires_in"));
                    login_type = 3;
                }
                // Written after the branches so every platform sends uid; for QQ this overwrites
                // the same value put earlier.
                params.put("uid", uid);
                // Device id, push token and login type are sent on every third-party login.
                params.put("imei", MyApplication.getDevice_id());
                params.put("device_token", MyApplication.getUmToken());
                params.put("logintype", String.valueOf(login_type));

                new HttpUtils<User>().doPost(url, params, User.class, new HttpUtils.OnObjectSuccessListener<User>() {
                    @Override
                    public void onObjectSuccess(ObjectResponse<User> response) {
                        if (response.isSuccess) {
                            // The user must be stored before login_hx reads the chat credentials
                            // back through getCurrentUser.
                            MyApplication.setUser(response.t);
                            login_hx(MyApplication.getCurrentUser().hx_username, MyApplication.getCurrentUser().hx_password);
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // Server rejection goes through handler's LOGIN_FAIL toast with the
                            // "-2" tag and the response code.
                            Message msg = new Message();
                            msg.what = LOGIN_FAIL;
                            msg.arg1 = response.code;
                            msg.obj = "登录weapp服务器失败-2" + response.message;
                            handler.sendMessage(msg);
                            LogUtils.e("登录weapp服务器失败！");
                        }
                    }
                });

            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                ToastUtils.showToast(share_media.name() + "登录失败");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {
                ToastUtils.showToast(share_media.name() + "登录取消");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * 登录聊天服务器
     *
     * @param userName 用户名
     * @param password 密码
     */
    private void login_hx(String userName, String password) {
        // Signs in to the chat service with the credentials from the registered User; the outcome
        // reaches the UI only through handler.
        EMClient.getInstance().login(userName, password, new EMCallBack() {
            @Override
            public void onSuccess() {
                // Sent as a message so the activity switch in handler runs on the handler's
                // thread.
                handler.sendEmptyMessage(LOGIN_SUCCESS);
            }

            @Override
            public void onProgress(int i, String s) {

            }

            @Override
            public void onError(int i, String s) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Message msg = new Message();
                msg.what = LOGIN_FAIL;
                // The chat error code travels in arg1 and is appended to the toast by handler.
                msg.arg1 = i;
                msg.obj = "登录聊天服务器失败-3" + s;
                handler.sendMessage(msg);
                LogUtils.e("登录聊天服务器失败！");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the activity result to UMShareAPI so its authorization flow can complete.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // Only for WEIXIN is the dialog dismissed on returning to this activity.
        if (share_media == SHARE_MEDIA.WEIXIN) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Receives events from the global bus registered in onCreate; WEIXINLOGINCANCEL dismisses the
     * login dialog if it is still showing.
     */
    public void onEventMainThread(EventBusMode eb) {
        switch (eb.getType()) {
            case EventBusMode.WEIXINLOGINCANCEL:
                LogUtils.e("get weixin cancel by eventbus");
                if (progressDialog!=null&&progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the register call in onCreate so the bus no longer delivers to this finished
        // activity.
        EventBusManager.getInstance().getGlobalEventBus().unregister(this);
        // Stopping the countdown ends the callbacks that write to text_timer_btn.
        if (timerMeter!=null){
            timerMeter.stop();
            timerMeter=null;
        }
        if (mMediaPlayer != null) {
            // Frees the player captured in onPrepared; the field is cleared so nothing uses the
            // released instance.
            mMediaPlayer.release();
        }
        mMediaPlayer=null;
        loginListener = null;
        infoListener = null;
        super.onDestroy();
    }
}
