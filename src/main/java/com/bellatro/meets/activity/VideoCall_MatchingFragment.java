/*
 * Drives the overlay shown during a matched video call. It shows the matched user's profile, runs
 * a 90-count countdown that skips to the next person, and handles liking, disliking, reporting,
 * blocking and a two-sided friend request. Taps become HTTP calls, chat SDK contact calls or bus
 * events for other subscribers. Friend-request results, including the SDK's contact listener
 * callbacks, come back as bus events to onEventMainThread, which switches the view state. State
 * shared across these paths lives in fields such as user_id, add_is_doing, hx_eb, have_time_limit
 * and exit_status. initView binds the views and registers the bus and contact listener, and
 * onDestroy undoes them.
 */
package com.bellatro.meets.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMContactListener;
import com.hyphenate.chat.EMClient;
import com.liulishuo.magicprogresswidget.MagicProgressCircle;
import com.bellatro.meets.R;
import com.bellatro.meets.base.BaseFragment;
import com.bellatro.meets.modle.EventBusMode;
import com.bellatro.meets.modle.Matching;
import com.bellatro.meets.modle.ObjectResponse;
import com.bellatro.meets.modle.User;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.EventBusManager;
import com.bellatro.meets.uitls.HttpUtils;
import com.bellatro.meets.uitls.ImageUtils;
import com.bellatro.meets.uitls.LogUtils;
import com.bellatro.meets.uitls.MySharedPreferencesTools;
import com.bellatro.meets.uitls.TimerMeter;
import com.bellatro.meets.uitls.ToastUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * rela_control and rela_person are swapped by the avatar tap and by OpenBt events. other_user_rela
 * appears on a join event and hides after the three-count timer, on a leave event, or on clear.
 */
public class VideoCall_MatchingFragment extends BaseFragment {
    /**
     * The add_friend_type numbers of type 13 events: 0 refused, 1 agreed and 2 invited come from
     * the contact listener, 5 is the server add result and 6 the accept or ignore result.
     * AddFriend_onContactAgreed also serves as an mHandler message.
     */
    private final int AddFriend_onContactRefused = 0;
    private final int AddFriend_onContactAgreed = 1;
    protected final static int AddFriend_onContactInvited = 2;
    private final int AddFriend_onContactDeleted = 3;
    private final int AddFriend_onContactAdded = 4;
    private final int AddFriend_onWeAppRequestSuccess = 5;
    private final int AddFriend_onGetFriendSuccess = 6;
    RelativeLayout other_user_rela;
    CircleImageView image_userimg_big02;
    TextView text_nickname02;
    ImageView other_user_sex;
    TextView text_argreed;
    TextView text_ignore;
    LinearLayout linear_argreed;
    LinearLayout linear_add_friends_top;
    ImageView iv_good;
    ImageView iv_bad;
    private MagicProgressCircle mProgress;
    TextView change_people;
    ImageView iv_add_friends;
    TextView text_addfriends_status;

    ImageView mask_ctrl, image_switch_camera, image_exit, image_boy_girl, image_boy, image_girl, gift_ctrl, image_shield_btn;
    TextView nick_name, text_nickname;
    CircleImageView userimage_circle;
    RelativeLayout rela_control;
    ImageView image_bad, image_good;
    LinearLayout linear_sex, linear_report, linear_add_friends_bottom, linear_shield;
    TextView text_good, text_bad;
    CircleImageView image_userimg_big;
    RelativeLayout rela_person;
    //user info
    private String sex_type = "0";
    /**
     * Server id of the matched user: null before the first match and "" after a clear. Every tap
     * that needs a partner checks both cases before calling the server.
     */
    String user_id = null;
    /**
     * True when the server reported relation "1" for the current match, meaning the two are
     * already friends; clear_UI resets it.
     */
    boolean is_relation = false;
    /**
     * timerMeter drives the auto-skip countdown; timerMeter_three drives the short wait before the
     * floating join card hides.
     */
    TimerMeter timerMeter = null, timerMeter_three = null;
    /**
     * Set by clear_UI and cleared on each new match. While it is true, the countdown's end only
     * resets the display and does not post a change of person.
     */
    boolean exit_status = false;
    /**
     * True only while a non-friend match is shown, letting the countdown move the ring and label
     * and post a change at its end. Becoming friends sets it false, so a running timer then shows
     * the plain label and its end does nothing.
     */
    boolean have_time_limit = false;
    Context context = null;

    /**
     * Handler message that runs clear_UI. Its value 7 stays clear of the add_friend_type values 0
     * to 6, since AddFriend_onContactAgreed shares the same handler.
     */
    private final int CLEARUI = 7;
    EMContactListener hx_listener = null;
    /**
     * Toggle flags for the like and dislike buttons, 0 off and 1 on; each tap sends the new value,
     * and clear_UI resets both to 0.
     */
    private int praise_status = 0, bad_status = 0;
    /**
     * Chat SDK user name of the current match, used as the target of the contact invite once the
     * server accepts the add.
     */
    private String hx_userName;
    /**
     * Kept so clear_UI can dismiss an open block dialog when the match ends.
     */
    AlertDialog alertDialog = null;
    /**
     * Raised when the join card appears and lowered by clear_UI or by the end of the three-count
     * timer, so a stale end never posts START_SW_POINT after the call was cleared.
     */
    boolean is_need_show_sw = false;
    //收到的好友请求
    EventBusMode hx_eb = null;


    /**
     * Only inflates the layout; binding and listeners happen in initView, which reads the rootView
     * set here.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.videocall_matchingfragment, null);
        return rootView;
    }

    @Override
    protected void initView() {
        if (context == null) {
            context = getContext();
        }
        // From here on onEventMainThread can receive events, and it uses the views bound below.
        EventBusManager.getInstance().getGlobalEventBus().register(this);
        other_user_rela = (RelativeLayout) rootView.findViewById(R.id.other_user_rela);
        image_userimg_big02 = (CircleImageView) rootView.findViewById(R.id.image_userimg_big02);
        text_nickname02 = (TextView) rootView.findViewById(R.id.text_nickname02);
        other_user_sex = (ImageView) rootView.findViewById(R.id.other_user_sex);
        text_argreed = (TextView) rootView.findViewById(R.id.text_argreed);
        text_ignore = (TextView) rootView.findViewById(R.id.text_ignore);
        linear_argreed = (LinearLayout) rootView.findViewById(R.id.linear_argreed);
        linear_add_friends_top = (LinearLayout) rootView.findViewById(R.id.linear_add_friends_top);
        iv_good = (ImageView) rootView.findViewById(R.id.iv_good);
        iv_bad = (ImageView) rootView.findViewById(R.id.iv_bad);
        mProgress = (MagicProgressCircle) rootView.findViewById(R.id.mProgress);
        change_people = (TextView) rootView.findViewById(R.id.change_people);
        // The button starts with the plain change label; the countdown replaces it with the
        // remaining count only while have_time_limit is true.
        change_people.setText(getString(R.string.matching_change));
        iv_add_friends = (ImageView) rootView.findViewById(R.id.iv_add_friends);
        text_addfriends_status = (TextView) rootView.findViewById(R.id.text_addfriends_status);
        mask_ctrl = (ImageView) rootView.findViewById(R.id.mask_ctrl);
        image_switch_camera = (ImageView) rootView.findViewById(R.id.image_switch_camera);
        image_exit = (ImageView) rootView.findViewById(R.id.image_exit);
        image_boy_girl = (ImageView) rootView.findViewById(R.id.image_boy_girl);
        image_boy = (ImageView) rootView.findViewById(R.id.image_boy);
        image_girl = (ImageView) rootView.findViewById(R.id.image_girl);
        linear_sex = (LinearLayout) rootView.findViewById(R.id.linear_sex);
        gift_ctrl = (ImageView) rootView.findViewById(R.id.gift_ctrl);
        image_shield_btn = (ImageView) rootView.findViewById(R.id.image_shield_btn);
        nick_name = (TextView) rootView.findViewById(R.id.nick_name);
        userimage_circle = (CircleImageView) rootView.findViewById(R.id.userimage_circle);
        rela_control = (RelativeLayout) rootView.findViewById(R.id.rela_control);
        image_bad = (ImageView) rootView.findViewById(R.id.image_bad);
        image_good = (ImageView) rootView.findViewById(R.id.image_good);
        linear_report = (LinearLayout) rootView.findViewById(R.id.linear_report);
        linear_add_friends_bottom = (LinearLayout) rootView.findViewById(R.id.linear_add_friends_bottom);
        linear_shield = (LinearLayout) rootView.findViewById(R.id.linear_shield);
        text_good = (TextView) rootView.findViewById(R.id.text_good);
        text_bad = (TextView) rootView.findViewById(R.id.text_bad);
        text_nickname = (TextView) rootView.findViewById(R.id.text_nickname);
        image_userimg_big = (CircleImageView) rootView.findViewById(R.id.image_userimg_big);
        rela_person = (RelativeLayout) rootView.findViewById(R.id.rela_person);
        // The contact listener is installed last, after every view it eventually updates through
        // bus events is bound.
        set_hx_FriendsListener();
    }

    @Override
    protected void initClick() {
        // Ids are handed to the base class, which routes taps to onClick below; onClick only needs
        // the id, so linear_avatar works without a bound field.
        setClick(R.id.mask_ctrl, R.id.image_switch_camera, R.id.userimage_circle, R.id.change_people, R.id.image_boy_girl,
                R.id.image_boy, R.id.image_girl, R.id.linear_shield, R.id.image_exit, R.id.linear_sex, R.id.image_bad, R.id.image_good, R.id.linear_report, R.id.linear_add_friends_bottom, R.id.linear_add_friends_top, R.id.image_shield_btn, R.id.gift_ctrl, R.id.iv_good, R.id.iv_bad, R.id.linear_avatar, R.id.text_argreed, R.id.text_ignore);
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onClick(View v) {
        // One event object is built up front and posted only by the branches that set a type on
        // it.
        EventBusMode eb = new EventBusMode();
        switch (v.getId()) {
            case R.id.image_boy_girl:
                ToastUtils.showToast("此功能暂未开放");
                break;
            // Picking a sex hides both choices, shows the chosen icon on the combined button and
            // posts ChooseSex, with "2" for girl here and "1" for boy below.
            case R.id.image_girl:
                sex_type = "2";
                image_boy.setVisibility(View.GONE);
                image_girl.setVisibility(View.GONE);
                image_boy_girl.setImageResource(R.drawable.girl_btn);
                eb.setType(EventBusMode.VideoCallActivity_ChooseSex);
                eb.setSex_type(sex_type);
                EventBusManager.getInstance().getGlobalEventBus().post(eb);
                break;
            case R.id.image_boy:
                sex_type = "1";
                image_boy.setVisibility(View.GONE);
                image_girl.setVisibility(View.GONE);
                image_boy_girl.setImageResource(R.drawable.boy_btn);
                eb.setType(EventBusMode.VideoCallActivity_ChooseSex);
                eb.setSex_type(sex_type);
                EventBusManager.getInstance().getGlobalEventBus().post(eb);
                break;
            // Avatar taps swap the control bar for the person panel; an OpenBt event with VISIBLE
            // swaps them back.
            case R.id.linear_avatar:
            case R.id.userimage_circle:
                rela_control.setVisibility(View.GONE);
                rela_person.setVisibility(View.VISIBLE);
                break;
            // Both add buttons share one path, and doScene_add_Friends itself ignores repeats
            // while add_is_doing is set.
            case R.id.linear_add_friends_top:
            case R.id.linear_add_friends_bottom:
                if (user_id != null && !user_id.equals("")) {
                    doScene_add_Friends();
                } else {
                    ToastUtils.showToast("未获取到对方信息！");
                }
                break;
            // friend_id is read from the invitation's reason, which onEventMainThread accepted
            // only when it equalled user_id. The SDK accept uses the inviter's chat name instead.
            // The two calls run independently, and only the server result changes the view.
            case R.id.text_argreed: //同意对方好友请求
                if (hx_eb != null) {
                    String passUrl = Contacts.friendUrl + "operate";
                    ArrayMap<String, String> passParams = new ArrayMap<String, String>();
                    passParams.put("friend_id", hx_eb.getAdd_friend_hxreason());
                    passParams.put("action", "pass");
                    HttpUtils httpUtils = new HttpUtils();
                    httpUtils.doPost(passUrl, passParams, null, new HttpUtils.OnObjectSuccessListener() {
                        @Override
                        public void onObjectSuccess(ObjectResponse objectResponse) {
                            // Posts type 13/6 with the server's result, which onEventMainThread
                            // turns into the friend state or back to the add buttons.
                            EventBusMode eb = new EventBusMode();
                            eb.setType(EventBusMode.VideoCall_MatchingFragment_addfriends);
                            eb.setAdd_friend_type(AddFriend_onGetFriendSuccess);
                            eb.setIs_success(objectResponse.isSuccess);
                            EventBusManager.getInstance().getGlobalEventBus().post(eb);
                        }
                    });
                    //环信同意对方好友请求
                    EMClient.getInstance().contactManager().asyncAcceptInvitation(hx_eb.getAdd_friend_hxname(), new EMCallBack() {
                        @Override
                        public void onSuccess() {
                            LogUtils.e("环信已同意");
                        }

                        @Override
                        public void onError(int i, String s) {
                        }

                        @Override
                        public void onProgress(int i, String s) {
                        }
                    });
                }
                break;
            // Ignore mirrors agree, but its event carries false, so the view returns to the add
            // buttons whatever the server answers; the SDK decline runs alongside.
            case R.id.text_ignore: //忽略对方好友请求
                if (hx_eb != null) {
                    String ignoreUrl = Contacts.friendUrl + "operate";
                    ArrayMap<String, String> ignoreParams = new ArrayMap<String, String>();
                    ignoreParams.put("friend_id", hx_eb.getAdd_friend_hxreason());
                    ignoreParams.put("action", "ignore");
                    HttpUtils httpUtils = new HttpUtils();
                    httpUtils.doPost(ignoreUrl, ignoreParams, null, new HttpUtils.OnObjectSuccessListener() {
                        @Override
                        public void onObjectSuccess(ObjectResponse objectResponse) {
                            EventBusMode eb = new EventBusMode();
                            eb.setType(EventBusMode.VideoCall_MatchingFragment_addfriends);
                            eb.setAdd_friend_type(AddFriend_onGetFriendSuccess);
                            eb.setIs_success(false);
                            EventBusManager.getInstance().getGlobalEventBus().post(eb);
                        }
                    });
                    //环信拒绝对方好友请求
                    EMClient.getInstance().contactManager().asyncDeclineInvitation(hx_eb.getAdd_friend_hxname(), new EMCallBack() {
                        @Override
                        public void onSuccess() {
                            LogUtils.e("环信拒绝对方成功");
                        }

                        @Override
                        public void onError(int i, String s) {
                            LogUtils.e("环信拒绝对方失败");
                        }

                        @Override
                        public void onProgress(int i, String s) {
                        }
                    });
                }
                break;
            case R.id.image_switch_camera:
                eb.setType(EventBusMode.VideoCallActivity_switchCamera);
                EventBusManager.getInstance().getGlobalEventBus().post(eb);
                break;
            // The clear is queued on mHandler and runs after this tap returns; the LayoutCamera
            // event asks for the large camera layout.
            case R.id.image_exit: //退出视频
                mHandler.sendEmptyMessage(CLEARUI);//清除UI显示信息
                eb.setType(EventBusMode.VideoCallActivity_LayoutCamera);
                eb.setNeed_big_camera(true);
                EventBusManager.getInstance().getGlobalEventBus().post(eb);
                break;
            case R.id.linear_shield: //不再匹配此人
            case R.id.image_shield_btn:
                if (user_id != null && !user_id.equals("")) {
                    doScene_shield_dialog();
                } else {
                    ToastUtils.showToast("未获取到对方信息！");
                }
                break;
            case R.id.linear_report: //举报
                if (user_id != null && !user_id.equals("")) {
                    // The chosen row index goes straight to doScene_report, so the order of
                    // R.array.dialog_items fixes the meaning of each report code.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                    builder.setIcon(R.drawable.report_btn);
                    builder.setTitle("请选择举报类别");
                    builder.setItems(R.array.dialog_items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            doScene_report(which);
                        }
                    });
                    builder.create();
                    builder.show();
                } else {
                    ToastUtils.showToast("未获取到对方信息！");
                }
                break;
            case R.id.mask_ctrl: //背景蒙版
                // isShown also checks ancestors. Opening the mask hides the control bar, and an
                // OpenBt event with VISIBLE brings it back.
                if (mask_ctrl.isShown()) {
                    eb.setType(EventBusMode.VideoCallActivity_OpenMask);
                    eb.setMask_visibility(View.VISIBLE);
                    EventBusManager.getInstance().getGlobalEventBus().post(eb);
                    rela_control.setVisibility(View.GONE);
                }
                break;
            case R.id.gift_ctrl: //礼物
                ToastUtils.showToast("此功能暂未开放！");
                break;
            // A manual skip queues the clear, then posts change_people. The countdown end and a
            // successful block take a similar route.
            case R.id.change_people: //下一个
                mHandler.sendEmptyMessage(CLEARUI);//清除UI显示信息
                eb.setType(EventBusMode.VideoCallActivity_change_people);
                EventBusManager.getInstance().getGlobalEventBus().post(eb);
                break;
            // Example: the first tap selects the icon and sends praise "1", the second deselects
            // it and sends "0". praise_status records which value comes next.
            case R.id.iv_good: //点赞
                if (user_id != null && !user_id.equals("")) {
                    if (praise_status == 0) {
                        iv_good.setSelected(true);
                        doScene_praise("point_praise", "1");
                        praise_status = 1;
                    } else {
                        iv_good.setSelected(false);
                        doScene_praise("point_praise", "0");
                        praise_status = 0;
                    }
                } else {
                    ToastUtils.showToast("未获取到对方信息！");
                }
                break;
            case R.id.iv_bad: //踩一踩
                if (user_id != null && !user_id.equals("")) {
                    if (bad_status == 0) {
                        iv_bad.setSelected(true);
                        doScene_praise("point_pinglun", "1");
                        bad_status = 1;
                    } else {
                        iv_bad.setSelected(false);
                        doScene_praise("point_pinglun", "0");
                        bad_status = 0;
                    }
                } else {
                    ToastUtils.showToast("未获取到对方信息！");
                }
                break;
            default:
                break;
        }
    }

    /**
     * The confirming action sits on the negative button, and the positive button only closes the
     * dialog. After a successful reply, both shield_status outcomes replay the change button,
     * which clears this view and posts change_people.
     */
    private void doScene_shield_dialog() {
        alertDialog = new AlertDialog.Builder(getContext())
                .setTitle("屏蔽")//标题
                .setMessage("以后不会再匹配到此人，确定则将马上断开视频连接！")//内容
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ToastUtils.showDebugToast("点击了确定");
                        String shieldUrl = Contacts.userUrl + "set_shield";
                        ArrayMap<String, String> shieldParams = new ArrayMap<String, String>();
                        shieldParams.put("friend_id", user_id);
                        HttpUtils<User> httpUtils = new HttpUtils<>();
                        httpUtils.doPost(shieldUrl, shieldParams, User.class, new HttpUtils.OnObjectSuccessListener<User>() {
                            @Override
                            public void onObjectSuccess(ObjectResponse<User> objectResponse) {
                                if (objectResponse.isSuccess) {
                                    if (objectResponse.t.getShield_status().equals("1")) {
                                        callOnClick(change_people); //换人
                                        ToastUtils.showDebugToast("屏蔽成功=1");
                                    } else {
                                        callOnClick(change_people); //换人
                                        ToastUtils.showDebugToast("屏蔽成功=0");
                                    }
                                }
                            }
                        });
                    }
                })
                .setPositiveButton("取消", null)
                .create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        alertDialog.show();
    }

    private void new_timer() {
        // Only one countdown may run. The old one is stopped without its end callback, which would
        // otherwise skip the newly matched user.
        if (timerMeter != null) {
            timerMeter.setOnTimeChangeListener(null);
            timerMeter.stop();
            timerMeter = null;
        }
        // Worked example: at s = 450 the ring is (450 / 90) / 10 = 0.5 and the label reads 90 - 45
        // = 45. The label counts down from 90 and reaches 0 at s = 900.
        int times = 90;
        timerMeter = new TimerMeter(times, true, 100f);
        timerMeter.setOnTimeChangeListener(new TimerMeter.OnTimeChangeListener() {
            @Override
            public void onTimerMeterStart() {
            }

            @Override
            public void onTimerMeterChange(int s) {
                // Friends get no countdown: with have_time_limit false, each tick keeps the ring
                // empty and the plain label.
                if (have_time_limit) {
                    mProgress.setPercent((((float) s / times)) / 10);
                    change_people.setText("" + (int) (times - ((float) s / 10)));
                } else {
                    mProgress.setPercent(0f);
                    change_people.setText(getString(R.string.matching_change));
                }
            }

            @Override
            public void onTimerMeterEnd() {
                // After clear_UI, exit_status is true, so an end that still fires only resets the
                // display. Otherwise a non-friend's end posts change_people and queues the clear,
                // the same work the change button does.
                if (exit_status) {
                    mProgress.setPercent(0f);
                    change_people.setText(getString(R.string.matching_change));
                    user_id = "";
                    userimage_circle.setImageResource(R.drawable.circle_bg01);
                    image_userimg_big.setImageResource(R.drawable.circle_bg01);
                    nick_name.setText(getString(R.string.matching_connect));
                    text_nickname.setText("");
                    text_good.setText("0");
                    text_bad.setText("0");
                    iv_good.setSelected(false);
                    iv_bad.setSelected(false);
                    init_add_friends();
                } else {
                    if (have_time_limit) {
                        EventBusMode eb = new EventBusMode();
                        eb.setType(EventBusMode.VideoCallActivity_change_people);
                        EventBusManager.getInstance().getGlobalEventBus().post(eb);
                        mHandler.sendEmptyMessage(CLEARUI);//清除UI显示信息
                    }
                }
            }
        });
        timerMeter.start_refresh_delay();
    }

    /**
     * The old timer loses its listener before stopping, so only the new run can hide the card and
     * post START_SW_POINT.
     */
    private void new_timer_three() {
        is_need_show_sw = true;
        if (timerMeter_three != null) {
            timerMeter_three.setOnTimeChangeListener(null);
            timerMeter_three.stop();
            timerMeter_three = null;
        }
        timerMeter_three = new TimerMeter(3, true);
        timerMeter_three.setOnTimeChangeListener(new TimerMeter.OnTimeChangeListener() {
            @Override
            public void onTimerMeterStart() {
            }

            @Override
            public void onTimerMeterChange(int s) {
            }

            @Override
            public void onTimerMeterEnd() {
                // The end hides the join card and posts START_SW_POINT only when nothing cleared
                // the flag meanwhile; the flag drops either way.
                if (is_need_show_sw) {
                    other_user_rela.setVisibility(View.GONE);
                    EventBusMode eb = new EventBusMode();
                    eb.setType(EventBusMode.VideoCallActivity_START_SW_POINT);
                    EventBusManager.getInstance().getGlobalEventBus().post(eb);
                }
                is_need_show_sw = false;
            }
        });
        timerMeter_three.start();
    }

    /**
     * Guards doScene_add_Friends. init_add_doing and init_add_already set it, init_add_friends
     * clears it, and it is also cleared after the server's add result is handled. At that point
     * the unclickable buttons from init_add_doing still block taps.
     */
    boolean add_is_doing = false;
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the fragment; SDK callbacks go through it to change views.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reached from the SDK invite's onSuccess. The view stays in the waiting state
                // until the other side agrees; that arrives as type 13/1 and shows the friend
                // state.
                case AddFriend_onContactAgreed:
                    init_add_doing();
                    break;
                case CLEARUI:
                    clear_UI();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Resets everything tied to the current match. exit_status is raised before the countdown
     * stops, so any end callback that still fires only resets the view and cannot post another
     * change of person. The join timer is stopped and its flag lowered for the same reason.
     */
    private void clear_UI() {
        exit_status = true;
        if (timerMeter != null) {
            timerMeter.stop();
            timerMeter = null;
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        mProgress.setPercent(0f);
        change_people.setText(getString(R.string.matching_change));
        user_id = "";
        is_relation = false;
        userimage_circle.setImageResource(R.drawable.circle_bg01);
        image_userimg_big.setImageResource(R.drawable.circle_bg01);
        nick_name.setText(getString(R.string.matching_connect));
        text_nickname.setText("");
        text_good.setText("0");
        text_bad.setText("0");
        iv_good.setSelected(false);
        iv_bad.setSelected(false);
        praise_status = bad_status = 0;

        other_user_sex.setImageResource(R.drawable.null_image);
        text_nickname02.setText("");
        image_userimg_big02.setImageResource(R.drawable.circle_bg01);
        other_user_rela.setVisibility(View.GONE);
        is_need_show_sw = false;
        if (timerMeter_three != null) {
            timerMeter_three.stop();
            timerMeter_three = null;
        }
        init_add_friends();
    }

    /**
     * Default add state: add buttons shown and clickable, agree row hidden, pending invitation
     * dropped, and add_is_doing cleared so a tap can send a request.
     */
    private void init_add_friends() {
        add_is_doing = false;
        linear_argreed.setVisibility(View.GONE);
        linear_add_friends_top.setVisibility(View.VISIBLE);
        iv_add_friends.setImageResource(R.drawable.addfriends_btn);
        linear_add_friends_top.setClickable(true);
        linear_add_friends_bottom.setVisibility(View.VISIBLE);
        linear_add_friends_bottom.setClickable(true);
        text_addfriends_status.setText(getString(R.string.matching_add_friends));
        hx_eb = null;
    }

    /**
     * Waiting state: add_is_doing blocks doScene_add_Friends, and both buttons stop taking taps
     * until init_add_friends restores them.
     */
    private void init_add_doing() {
        add_is_doing = true;
        linear_add_friends_bottom.setClickable(false);
        linear_add_friends_top.setClickable(false);
        iv_add_friends.setImageResource(R.drawable.addfriends_waitting);
        text_addfriends_status.setText(getString(R.string.matching_adding));
    }

    /**
     * Friend state: only the top row stays, unclickable, with the success icon. have_time_limit
     * goes false, so a running countdown stops driving the ring and never posts a change of
     * person.
     */
    private void init_add_already() {
        add_is_doing = true;
        linear_argreed.setVisibility(View.GONE);
        linear_add_friends_top.setVisibility(View.VISIBLE);
        iv_add_friends.setImageResource(R.drawable.addfriends_success);
        linear_add_friends_top.setClickable(false);
        linear_add_friends_bottom.setVisibility(View.GONE);
        linear_add_friends_bottom.setClickable(false);
        text_addfriends_status.setText(getContext().getString(R.string.matching_already));
        hx_eb = null;
        have_time_limit = false;
    }

    /**
     * Shows the agree or ignore row in place of the top add row; the caller stores the invitation
     * in hx_eb.
     */
    private void init_add_received() {
        linear_argreed.setVisibility(View.VISIBLE);
        linear_add_friends_top.setVisibility(View.GONE);
    }

    //点赞或踩一踩
    private void doScene_praise(String interface_name, String status) {
        // interface_name picks both the endpoint and the flag key. point_praise sends
        // praise_status and point_pinglun sends pinglun_status, each with mood_id set to user_id;
        // any other name sends an empty map. The result is only logged, so the icon's selected
        // state stays as tapped.
        String praiseUrl = Contacts.userUrl + interface_name;
        ArrayMap<String, String> praiseParams = new ArrayMap();
        if (interface_name.equals("point_pinglun")) {
            praiseParams.put("pinglun_status", status);
            praiseParams.put("mood_id", user_id);
        } else if (interface_name.equals("point_praise")) {
            praiseParams.put("praise_status", status);
            praiseParams.put("mood_id", user_id);
        }
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.doPost(praiseUrl, praiseParams, new HttpUtils.OnObjectSuccessListener() {
            @Override
            public void onObjectSuccess(ObjectResponse objectResponse) {
                if (objectResponse.isSuccess) {
                    LogUtils.e("点赞或踩踩 成功！");
                } else {
                    LogUtils.e("点赞或踩踩 失败！");
                }
            }
        });
    }

    //添加好友
    private void doScene_add_Friends() {
        // The waiting state is set before the request, so taps made during it are ignored. The
        // server result comes back as type 13/5, and only a success leads on to the chat SDK
        // invite.
        if (!add_is_doing) {
            init_add_doing();
            LogUtils.e("添加好友 hx_userName=" + hx_userName + "；user_id=" + user_id);
            String addUrl = Contacts.friendUrl + "signup";
            ArrayMap<String, String> addParams = new ArrayMap();
            addParams.put("friend_id", user_id);
            HttpUtils httpUtils = new HttpUtils();
            httpUtils.doPost(addUrl, addParams, new HttpUtils.OnObjectSuccessListener() {
                @Override
                public void onObjectSuccess(ObjectResponse objectResponse) {
                    EventBusMode eb = new EventBusMode();
                    eb.setType(EventBusMode.VideoCall_MatchingFragment_addfriends);
                    eb.setAdd_friend_type(AddFriend_onWeAppRequestSuccess);
                    if (objectResponse.isSuccess) {
                        eb.setIs_success(true);
                    } else {
                        eb.setIs_success(false);
                    }
                    EventBusManager.getInstance().getGlobalEventBus().post(eb);
                }
            });
        }
    }

    //举报
    private void doScene_report(int which) {
        // The toast shows before the request is sent, and the response is not read. The report
        // code is the dialog row index as a string, for example "2" for the third row.
        ToastUtils.showToast("举报成功！");
        String reportUrl = Contacts.userUrl + "report";
        ArrayMap<String, String> reportParams = new ArrayMap<>();
        new TypeToken<List<Matching>>() {
        }.getType();
        reportParams.put("mood_id", user_id);
        reportParams.put("content", String.valueOf(which));
        HttpUtils<Matching> httpUtils = new HttpUtils<>();
        httpUtils.doPost(reportUrl, reportParams, Matching.class, new HttpUtils.OnObjectSuccessListener<Matching>() {
            @Override
            public void onObjectSuccess(ObjectResponse<Matching> objectResponse) {
            }
        });
    }

    /**
     * The bus delivers by method name, and the MainThread suffix asks for UI-thread delivery. This
     * is why the SDK listener and HTTP callbacks post events here rather than touching views
     * themselves.
     */
    public void onEventMainThread(EventBusMode eb) {
        switch (eb.getType()) {
            case EventBusMode.VideoCall_MatchingFragment_initNickImg://clear加载单一用户界面信息
                // A new match sets have_time_limit before init_add_already, which turns it off
                // again for friends, so only non-friends get a fresh countdown. A user_out event
                // queues the full clear instead.
                if (!eb.isUser_out()) {
                    have_time_limit = true;
                    User user = (User) eb.getParcelable();
                    exit_status = false;
                    nick_name.setText(user.nickname);
                    text_nickname.setText(user.nickname);
                    user_id = user.user_id;
                    is_relation = user.relation.equals("1");
                    if (is_relation) {
                        init_add_already();
                    } else {
                        init_add_friends();
                        new_timer();
                    }
                    LogUtils.e("user_id=" + user_id);
                    hx_userName = user.hx_username;
                    text_good.setText(user.dianzan_push);
                    text_bad.setText(user.pinglun_push);
                    // Sex "1" shows the boy icon; any other value shows the girl icon.
                    other_user_sex.setImageResource(user.sex.equals("1") ? R.drawable.boy_btn : R.drawable.girl_btn);
                    text_nickname02.setText(user.nickname);
                    ImageUtils.displayImage(user.img, image_userimg_big02);
                    ImageUtils.displayImage(user.img, userimage_circle);
                    ImageUtils.displayImage(user.img, image_userimg_big);
                } else {
                    mHandler.sendEmptyMessage(CLEARUI);//清除UI显示信息
                }
                break;
            case EventBusMode.VideoCall_Match_UserStyle_OpenBt://显示底部控制按钮
                // Only VISIBLE is handled; any other visibility value leaves both panels as they
                // are.
                if (eb.getBt_visibility() == View.VISIBLE) {
                    rela_control.setVisibility(View.VISIBLE);
                    rela_person.setVisibility(View.GONE);
                }
                break;
            case EventBusMode.VideoCall_MatchingFragment_addfriends:
                switch (eb.getAdd_friend_type()) {
                    case AddFriend_onContactRefused://环信onContactRefused回调
                        init_add_friends();
                        break;
                    case AddFriend_onContactAgreed://环信onContactAgreed回调
                        init_add_already();
                        break;
                    case AddFriend_onContactInvited://环信onContactInvited回调
                        LogUtils.e("收到请求1:" + eb.getAdd_friend_hxreason());
                        // The invitation's reason must equal the matched user_id. An invite from
                        // anyone else is logged and dropped, and the return leaves hx_eb
                        // unchanged.
                        if (!eb.getAdd_friend_hxreason().equals(user_id)) {//判断邀请用户是否为同一个用户
                            LogUtils.e("error用户不一致");
                            return;
                        }
                        init_add_received();
                        hx_eb = eb;
                        break;
                    case AddFriend_onWeAppRequestSuccess:
                        if (eb.is_success()) {
                            // The invite reason carries this user's own id from preferences, which
                            // the receiving side's invited branch compares with its matched
                            // user_id. onSuccess sends a handler message and onError posts a reset
                            // through mHandler, so the view changes run on the handler's looper.
                            EMClient.getInstance().contactManager().aysncAddContact(hx_userName, MySharedPreferencesTools.getInstance().getUserid(), new EMCallBack() {
                                @Override
                                public void onSuccess() {
                                    mHandler.sendEmptyMessage(AddFriend_onContactAgreed);
                                }

                                @Override
                                public void onError(int i, String s) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            init_add_friends();
                                        }
                                    });
                                }

                                @Override
                                public void onProgress(int i, String s) {
                                }
                            });
                        } else {
                            init_add_friends();
                        }
                        // Runs straight after the invite is started, not after it finishes; the
                        // buttons stay unclickable from init_add_doing meanwhile.
                        add_is_doing = false;
                        break;
                    case AddFriend_onGetFriendSuccess://我同意对方请求
                        if (eb.is_success()) {
                            init_add_already();
                        } else {
                            init_add_friends();
                        }
                        break;
                    default:
                        break;
                }
                break;
            // A join shows the floating card and restarts the short timer, whose end hides it
            // again.
            case EventBusMode.VideoCall_MatchingFragment_USER_JOIN_IN: //显示加好友悬浮界面
                other_user_rela.setVisibility(View.VISIBLE);
                new_timer_three();
                break;
            case EventBusMode.VideoCall_MatchingFragment_USER_JOIN_OUT: //隐藏加好友悬浮界面
                other_user_rela.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Each SDK callback becomes a type 13 bus event, so the view updates happen in
     * onEventMainThread. Invited carries the inviter's name and reason, agreed and refused carry
     * an empty reason, and added and deleted post nothing.
     */
    private void set_hx_FriendsListener() {
        hx_listener = new EMContactListener() {
            @Override
            public void onContactAdded(String s) { //聊天好友被添加时
            }

            @Override
            public void onContactDeleted(String s) { //聊天好友被删除时
            }

            @Override
            public void onContactInvited(String s, String s1) { //收到聊天好友邀请
                LogUtils.e("onContactInvited:");
                EventBusMode eb = new EventBusMode();
                eb.setType(EventBusMode.VideoCall_MatchingFragment_addfriends);
                eb.setAdd_friend_type(AddFriend_onContactInvited);
                eb.setAdd_friend_hxname(s);
                eb.setAdd_friend_hxreason(s1);
                EventBusManager.getInstance().getGlobalEventBus().post(eb);
            }

            @Override
            public void onContactAgreed(String s) { //好友请求被同意
                EventBusMode eb = new EventBusMode();
                eb.setType(EventBusMode.VideoCall_MatchingFragment_addfriends);
                eb.setAdd_friend_type(AddFriend_onContactAgreed);
                eb.setAdd_friend_hxname(s);
                eb.setAdd_friend_hxreason("");
                EventBusManager.getInstance().getGlobalEventBus().post(eb);
            }

            @Override
            public void onContactRefused(String s) { //好友请求被拒绝
                EventBusMode eb = new EventBusMode();
                eb.setType(EventBusMode.VideoCall_MatchingFragment_addfriends);
                eb.setAdd_friend_type(AddFriend_onContactRefused);
                eb.setAdd_friend_hxname(s);
                eb.setAdd_friend_hxreason("");
                EventBusManager.getInstance().getGlobalEventBus().post(eb);
            }
        };
        // onDestroy removes this same listener instance.
        EMClient.getInstance().contactManager().setContactListener(hx_listener);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with set_hx_FriendsListener and the register call in initView. Without these, the
        // chat SDK, the bus, the timers and queued clears would keep calling a destroyed fragment.
        EMClient.getInstance().contactManager().removeContactListener(hx_listener);
        hx_listener = null;
        EventBusManager.getInstance().getGlobalEventBus().unregister(this);
        mHandler.removeCallbacksAndMessages(null);
        if (timerMeter != null) {
            timerMeter.setOnTimeChangeListener(null);
            timerMeter.stop();
        }
        if (timerMeter_three != null) {
            timerMeter_three.setOnTimeChangeListener(null);
            timerMeter_three.stop();
        }
    }

    @Override
    public String getFragmentTitle() {
        return "";
    }

    /**
     * Back acts as the exit button: it clears the match view and asks for the large camera layout.
     */
    protected void onBackPressed() {
        callOnClick(R.id.image_exit);
    }

    /**
     * Takes the same route as back, for callers that end the call screen.
     */
    protected void callonclick_finish() {
        callOnClick(R.id.image_exit);
    }

}
