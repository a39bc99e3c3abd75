/*
 * Runs the video-chat screen: a face-tracking camera preview with mask and sticker effects,
 * server-side partner matching, and an Agora RTC channel that shows the partner's video. Fragments
 * on the screen post EventBusMode events to onEventMainThread, and those events drive every mode
 * switch. Asking to match calls change_camera(false), which starts the camera-frame listener, then
 * plays a scale animation and a fade animation; the end of the fade sends the match request, and a
 * successful reply joins the returned channel. onUserJoined stores a render message, and a later
 * START_SW_POINT event sends it to mHandler, which attaches the remote view and sets mstart so
 * that camera frames flow into videoSource. A mask choice reads a JSON description and runs one
 * frame loop per part in an AnimationThreadPool; the loops stop when their control_tag flags are
 * cleared. The fields mstart, exit_status, is_topic and threadPool are shared between the UI
 * thread, the HTTP callbacks and these worker threads.
 */
package com.bellatro.meets.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.ArrayMap;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.util.NetUtils;
import com.bellatro.meets.R;
import com.bellatro.meets.adapter.FragmentTabAdapter;
import com.bellatro.meets.base.BaseActivity;
import com.bellatro.meets.base.BaseFragment;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.modle.EventBusMode;
import com.bellatro.meets.modle.LocalMaskJsonMode;
import com.bellatro.meets.modle.MaskList;
import com.bellatro.meets.modle.Matching;
import com.bellatro.meets.modle.ObjectListResponse;
import com.bellatro.meets.modle.ObjectResponse;
import com.bellatro.meets.modle.User;
import com.bellatro.meets.uitls.AnimationThreadPool;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.EventBusManager;
import com.bellatro.meets.uitls.HttpUtils;
import com.bellatro.meets.uitls.LogUtils;
import com.bellatro.meets.uitls.MySharedPreferencesTools;
import com.bellatro.meets.uitls.ToastUtils;
import com.bellatro.meets.uitls.UpdataVersionUtils;
import com.bellatro.meets.uitls.ZipUtils;
import com.beltelor.UlsFaceAR;
import com.beltelor.glassestryon.TrackerFragment;
import com.beltelor.renderer.UlsGlassesTryOn;

import de.hdodenhof.circleimageview.CircleImageView;

import io.agora.extvideo.AgoraVideoSource;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Receives engine callbacks through MyApplication.AgoraEngineEventHandler. init_shengwang_iew
 * registers the listener and onDestroy clears it. Each callback forwards its work to mHandler or
 * to the event bus rather than touching views itself.
 */
public class VideoCallActivity extends BaseActivity implements View.OnClickListener, MyApplication.AgoraEngineEventHandler {
    final private String TAG = this.getClass().getSimpleName();

    /**
     * Written as 0 when out of a channel, 1 once a join request has been issued, and 2 after
     * onJoinChannelSuccess.
     */
    private int mStatus;

    /**
     * Created on the UI thread in init_shengwang_iew. what 1 attaches a remote view, what 2
     * handles a partner who left, and what 3 pushes the server notice to the style page.
     */
    private Handler mHandler;
    /**
     * Replaced by channerid from each successful match reply. The partner-info requests send it so
     * they ask about the current channel.
     */
    private String mChannel = "test12345";
    /**
     * Sent as the "sex" field of the plain match request and updated by the
     * VideoCallActivity_ChooseSex event.
     */
    private String sex_type = "0";

    /**
     * These instances are swapped for the fragment manager's restored copies when the activity is
     * recreated (see init_mine_view).
     */
    private VideoCall_MatchingFragment frag_matching = new VideoCall_MatchingFragment();
    private UserStyleFragment frag_style = new UserStyleFragment();
    /**
     * Holds a mask-change event while the running pool shuts down; thread_hanler case 1 applies
     * it.
     */
    private EventBusMode cur_eb = null;

    private CircleImageView iv_circle_animation;
    ImageView small_windowcolor;
    /**
     * Built in onUserJoined but not sent there; the VideoCallActivity_START_SW_POINT event hands
     * it to mHandler.
     */
    Message sw_user_msg = null;
    /**
     * 线程池
     */
    private AnimationThreadPool threadPool = null;

    /**
     * Cleared when a new match starts and set in onJoinChannelSuccess. Together with
     * is_animation_over it gates the change-partner event.
     */
    private boolean is_enter_room_success;

    LinearLayout linear_video_sw;
    FrameLayout frame_video_sw;
    FrameLayout addfrag_frame;
    View view_gone;
    ViewPager tab_viewpager;
    TabLayout tab_layout;

    /**
     * One VideoCallMaskFragment per mask category, in the same order as al_mask. Index i refers to
     * the same category in both lists, and the ChangeMask loop relies on that.
     */
    List<BaseFragment> al_frag = null;
    FragmentTabAdapter tab_adapter;

    /**
     * Filled by doScene_mask from the type_list reply; each entry becomes one tab.
     */
    private List<MaskList> al_mask;

    // Agora Engine Start
    private AgoraVideoSource videoSource = null;

    // ULSee Start
    ImageView ulsee_imageview;
    /**
     * Draws the tracked face with the current mask; the mask loops call switchMask on it from pool
     * threads.
     */
    private TrackerFragment mTrackerFragment;
    /**
     * False from the start of the circle animation until the fade ends; change-partner taps are
     * ignored while it is false.
     */
    private boolean is_animation_over;

    private static final String ACTIVATION_KEY = "YOUR_ULSEE_ACTIVATION_KEY";
    private static final String VENDOR_KEY = "YOUR_AGORA_APP_ID";

    private UlsFaceAR.CameraFrameListener cameraFrameListener;

    /**
     * The engine lives in the application object and is fetched on each call, so the activity
     * keeps no reference of its own.
     */
    RtcEngine getEngine() {
        MyApplication app = (MyApplication) getApplication();
        return app.getAgoraRtcEngine();
    }
    // Agora Engine End

    boolean mstart = false;
    /**
     * 0 while the style page shows, 1 while the matching page shows; set by choose_fragment and
     * read by onBackPressed.
     */
    private int fragmentId;
    /**
     * Chooses between the topic endpoints (htpipei, hqxxht) and the plain ones (pipei, hqxx) for
     * both matching and partner info.
     */
    private boolean is_topic = false;
    /**
     * Topic text taken from the LayoutCamera event and sent as "huati" in topic matching.
     */
    private String topic_ss = null;
    /**
     * 设置该界面为true,退出房间才为true,再次启动比赛为false
     */
    private boolean exit_status = false;
    /**
     * Per-instance connection listener, added in onCreate and removed in onDestroy.
     */
    private MyConnectionListener hx_listener = null;

    //处理动画线程池结束及静音的消息
    protected Handler thread_hanler = new Handler() {
        // what 0 means the pool stopped with nothing to follow, what 1 means a new mask is
        // waiting, and what 2 mutes audio.
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Dropping the field makes the next mask choice call init_mask_stiker directly
                // instead of waiting for a shutdown.
                case 0:
                    threadPool = null;
                    break;

                // The value 1 matches the destroy(1) call made on a mask change, which first
                // stores the new mask in cur_eb; this case drops the old pool and applies that
                // mask.
                case 1:
                    threadPool = null;

                    if (cur_eb != null)
                        init_mask_stiker(cur_eb);

                    break;

                // Sent by onUserJoined. Audio stays muted until mHandler case 1 attaches the
                // remote view and unmutes both directions.
                case 2:
                    getEngine().muteLocalAudioStream(true);
                    getEngine().muteAllRemoteAudioStreams(true);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Setup order matters: views are bound first because the tracker, the engine handler and
        // the gradients all use them, and the listeners registered below are undone in onDestroy.
        super.onCreate(savedInstanceState);
        LogUtils.e("VideoCallActivity onCreate");

        hideTitle();
        setContentView(R.layout.videocall_activity);

        // init views
        init_mine_view(savedInstanceState);
        init_ulsee_view(savedInstanceState);
        // Also creates mHandler, which the engine callbacks and doScene_get_time send to, so it
        // must run before either can fire.
        init_shengwang_iew(savedInstanceState);

        // Routes taps on the camera thumbnail, the small-window overlay and view_gone to onClick.
        setClick(new int[]{R.id.ulsee_imageview, R.id.small_windowclick, R.id.view_gone});

        // Subscribes onEventMainThread to the global bus; onDestroy unregisters it.
        EventBusManager.getInstance().getGlobalEventBus().register(this);
        hx_listener = new MyConnectionListener();
        // Only the connection listener is per instance; msg_listener is static and is added and
        // removed with each start and end of this screen.
        EMClient.getInstance().addConnectionListener(hx_listener);
        EMClient.getInstance().chatManager().addMessageListener(msg_listener);

        check_hx_LoginStatus();

        // Needs image_blur, small_windowcolor and iv_circle_animation, which init_mine_view has
        // already bound.
        init_Gradient_color();
        // Starts both gate flags as true so a change-partner event is accepted before any match
        // has run.
        init_animation();
        MyApplication.setRunList(this);
        //检查版本更新
        UpdataVersionUtils.checkVersion(this, true);

        //每次启动都从SharedPreference获取一次
        Contacts.showChatNotifi = MySharedPreferencesTools.getInstance().getum_push_notification();
        LogUtils.e("Contacts.showChatNotifi:" + Contacts.showChatNotifi);
    }
    /**
     * If the chat SDK reports no earlier login, it clears all preferences and opens
     * LauncherActivity. This activity is not finished here and onCreate carries on.
     */
    private void check_hx_LoginStatus() {
        if (!EMClient.getInstance().isLoggedInBefore()) {
            ToastUtils.showToast("与服务器断开连接，请重新登录");

            //清除偏好设置
            MySharedPreferencesTools.getInstance().cleanAll();

            //启动跳转页
            Intent intent = new Intent(VideoCallActivity.this, LauncherActivity.class);
            startActivity(intent);
        }

        LogUtils.e("hx=" + EMClient.getInstance().isLoggedInBefore() + ";hxname=" + MySharedPreferencesTools.getInstance().gethx_username());
    }

    /**
     * Hands each received chat message to an open ChatActivity as a NEWMESSAGE event. It holds no
     * screen, so one instance serves every start of this screen.
     */
    private static final EMMessageListener msg_listener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> list) {
            // One event is posted per message, so a batch of three messages yields three separate
            // NEWMESSAGE posts.
            for (EMMessage emMessage : list) {
                EventBusMode eb = new EventBusMode();
                eb.setType(EventBusMode.NEWMESSAGE);
                eb.setParcelable(emMessage);
                EventBusManager.getInstance().getGlobalEventBus().post(eb);
            }
        }

        // Command messages, read and delivery acknowledgements, and message changes are ignored.
        @Override
        public void onCmdMessageReceived(List<EMMessage> list) {
        }

        @Override
        public void onMessageReadAckReceived(List<EMMessage> list) {
        }

        @Override
        public void onMessageDeliveryAckReceived(List<EMMessage> list) {
        }

        @Override
        public void onMessageChanged(EMMessage emMessage, Object o) {
        }
    };

    /**
     * Registered with the chat client for connection changes; onConnected does nothing.
     */
    private class MyConnectionListener implements EMConnectionListener {
        @Override
        public void onConnected() {

        }

        @Override
        public void onDisconnected(final int error) {
            // The disconnect callback's thread is chosen by the chat SDK, so the check is moved
            // onto the UI thread.
            VideoCallActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (error == 207 || error == 206) {

                    } else if (!NetUtils.hasNetwork(VideoCallActivity.this)) {

                    }
                }
            });
        }
    }

    /**
     * Binds the layout views and puts the style and matching fragments into addfrag_frame.
     */
    private void init_mine_view(Bundle savedInstanceState) {
        image_blur = (ImageView) findViewById(R.id.image_blur);
        iv_circle_animation = (CircleImageView) findViewById(R.id.iv_circle_animation);
        frame_video_sw = (FrameLayout) findViewById(R.id.frame_video_sw);
        small_windowclick = findViewById(R.id.small_windowclick);
        small_windowcolor = (ImageView) findViewById(R.id.small_windowcolor);

        ulsee_imageview = (ImageView) findViewById(R.id.ulsee_imageview);
        tab_viewpager = (ViewPager) findViewById(R.id.tab_viewpager);
        view_gone = findViewById(R.id.view_gone);
        addfrag_frame = (FrameLayout) findViewById(R.id.addfrag_frame);
        tab_layout = (TabLayout) findViewById(R.id.tab_layout);
        loading_gif_imageview = (GifImageView) findViewById(R.id.loading_gif_imageview);
        rela_gif = (RelativeLayout) findViewById(R.id.rela_gif);
        // The loading overlay stays hidden until gif_visi shows it for a pending match.
        rela_gif.setVisibility(View.GONE);

        // Fragments are added only on a fresh start. After recreation the fragment manager
        // restores them, so adding them again would create duplicates; the restored ones are used.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.addfrag_frame, frag_style, "frag_style").commit();
            getSupportFragmentManager().beginTransaction().add(R.id.addfrag_frame, frag_matching, "frag_matching").commit();
            // The matching fragment is added hidden so the style page shows first; choose_fragment
            // toggles the two later.
            getSupportFragmentManager().beginTransaction().hide(frag_matching).commit();
        } else {
            // These casts rely on the tags given when the fragments were first added.
            frag_style = (UserStyleFragment) getSupportFragmentManager().findFragmentByTag("frag_style");
            frag_matching = (VideoCall_MatchingFragment) getSupportFragmentManager().findFragmentByTag("frag_matching");
        }
    }

    /**
     * Three loading animations, taken in turn by getGif_Res.
     */
    int[] gif_array = {R.drawable.matching_gif_yellow, R.drawable.matching_gif_green, R.drawable.matching_gif_red};
    int gif_count = 0;

    /**
     * Advances gif_count through 0→1→2→0 before reading, so the first call returns index 1
     * (green), then 2 (red), then 0 (yellow), and the cycle repeats.
     */
    private int getGif_Res() {
        if (gif_count == 0) {
            gif_count = 1;
        } else if (gif_count == 1) {
            gif_count = 2;
        } else {
            gif_count = 0;
        }
        return gif_array[gif_count];
    }

    /**
     * Decodes a fresh GifDrawable on every call with a loop count of 10000. If decoding throws,
     * the trace is printed and the overlay keeps its previous visibility.
     */
    private void gif_visi() {
        try {
            GifDrawable gd = new GifDrawable(getResources(), getGif_Res());
            gd.setLoopCount(10000);
            loading_gif_imageview.setVisibility(View.VISIBLE);
            loading_gif_imageview.setImageDrawable(gd);
            rela_gif.setVisibility(View.VISIBLE);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Called when a match stops, when partner info arrives, and when the windows swap while no
     * stream is running.
     */
    private void gif_gone() {
        loading_gif_imageview.setVisibility(View.GONE);
        rela_gif.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart only logs the screen size; the layout is sized in onResume.
        LogUtils.e("width:" + getResources().getDisplayMetrics().widthPixels);
        LogUtils.e("height:" + getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * Builds the storage path strings, locks portrait, attaches the tracking fragment and starts
     * with mask drawing on and glasses off.
     */
    private void init_ulsee_view(Bundle savedInstanceState) {
        LogUtils.e("VideoCallActivity init_ulsee_view");
        basepath = Environment.getExternalStorageDirectory().toString() + File.separator + "ULSee" + File.separator;
        videoPath = basepath + "video" + File.separator;
        photoPath = basepath + "photo" + File.separator;
        maskAndGlassesPath = basepath + "maskAndGlasses" + File.separator;
        gifPath = basepath + "gif" + File.separator;

        ulsee_container = (FrameLayout) findViewById(R.id.ulsee_container);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A new instance is made on every call; after recreation the else branch replaces it with
        // the restored fragment, and the new one is never added.
        mTrackerFragment = TrackerFragment.newInstance(ACTIVATION_KEY);
        mTrackerFragment.setIsFront(true);
        if (savedInstanceState == null)
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.ulsee_container, mTrackerFragment)
                    .commit();
        else
            mTrackerFragment = (TrackerFragment) getSupportFragmentManager().findFragmentById(R.id.ulsee_container);


        UlsGlassesTryOn.showMask(true);
        UlsGlassesTryOn.showGlasses(false);
    }

    /**
     * Builds one mask fragment per category and binds them to the tab pager. Every update flag
     * starts as true.
     */
    private void init_mask_view(List<MaskList> al_mask) {
        al_frag = new LinkedList<>();

        boolean[] fragmentsUpdateFlag = new boolean[al_mask.size()];
        for (int i = 0; i < al_mask.size(); i++) {
            al_frag.add(VideoCallMaskFragment.newInstance(al_mask.get(i).name, al_mask.get(i).id, al_mask.get(i), true));
            fragmentsUpdateFlag[i] = true;
        }

        tab_adapter = new FragmentTabAdapter(getSupportFragmentManager(), this, al_frag, fragmentsUpdateFlag);
        tab_viewpager.setAdapter(tab_adapter);

        // Setting the off-screen limit to the category count keeps every mask page created, so the
        // ChangeMask loop can call clearSelect on each entry of al_frag.
        tab_viewpager.setOffscreenPageLimit(al_mask.size());
        tab_layout.setupWithViewPager(tab_viewpager);

        tab_adapter.notifyDataSetChanged();
        tab_viewpager.setCurrentItem(0);

        // Selecting a tab moves the pager to the same position.
        tab_layout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab_viewpager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    // Agora Engine Init
    protected void init_shengwang_iew(Bundle savedInstanceState) {
        // Initialises the application-owned engine with VENDOR_KEY and registers this activity for
        // its callbacks.
        LogUtils.e("VideoCallActivity init_shengwang_iew");
        linear_video_sw = (LinearLayout) findViewById(R.id.linear_video_sw);

        // Starts in the out-of-channel state.
        mStatus = 0;
        ((MyApplication) getApplication()).initAgoraRtcEngine(VENDOR_KEY);
        ((MyApplication) getApplication()).setListener(this);

        // One video source per activity. Each match calls Attach before joining, and each leave
        // calls Detach.
        videoSource = new AgoraVideoSource();
        mHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    // arg1 is the partner's uid from sw_user_msg. The view is tagged with that uid
                    // so remove_sw_NumVideo can find it later.
                    case 1:
                        SurfaceView view = RtcEngine.CreateRendererView(getApplicationContext());
                        linear_video_sw.addView(view);
                        view.setZOrderOnTop(true);
                        view.setZOrderMediaOverlay(true);
                        view.setVisibility(View.VISIBLE);
                        view.setTag(msg.arg1);
                        getEngine().setRemoteRenderMode(0, 2);
                        getEngine().setupRemoteVideo(new VideoCanvas(view, 2, msg.arg1));
                        // Undoes the mute that thread_hanler case 2 applied when the user joined.
                        getEngine().muteLocalAudioStream(false);
                        getEngine().muteAllRemoteAudioStreams(false);
                        break;

                    // The partner left: remove their view, leave the channel, and request a new
                    // match of the same kind (topic or plain).
                    case 2:
                        remove_sw_NumVideo(msg.arg1, msg.arg2);

                        stop_ALLpipei();
                        //对方离线后重新匹配
                        if (is_topic) {
                            doScene_topic_pipei();
                        } else {
                            doScene_pipei();
                        }
                        break;

                    // notice is built by doScene_get_time; this case passes it to the style page
                    // on the UI thread.
                    case 3:
                        if (frag_style != null)
                            frag_style.setNotice(notice);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected void initData() {
        // Resets the mask list before fetching it, so this call begins with an empty list.
        super.initData();
        al_mask = new ArrayList<>();
        fragmentId = 0;
        doScene_mask();
    }

    @Override
    protected void onRestart() {
        // Lets the style page refresh itself when the screen comes back from the stopped state.
        super.onRestart();

        if (frag_style != null)
            frag_style.onMyResume();
    }

    /**
     * Posts sex "1" to type_list and, on success, appends the categories and builds the tabs. A
     * failed reply changes nothing.
     */
    private void doScene_mask() {
        String typeListUrl = Contacts.userUrl + "type_list";
        ArrayMap<String, String> typeListParams = new ArrayMap<String, String>();
        Type type = new TypeToken<List<MaskList>>() {
        }.getType();

        typeListParams.put("sex", "1");
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.doPost(typeListUrl, typeListParams, type, new HttpUtils.OnObjectListSuccessListener<MaskList>() {
            @Override
            public void onObjectListSuccess(ObjectListResponse<MaskList> objectListResponse) {
                if (objectListResponse.isSuccess) {
                    LogUtils.e("123");
                    al_mask.addAll(objectListResponse.t);

                    // Building the tabs touches views, so that step is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            init_mask_view(al_mask);
                        }
                    });
                }
            }
        });
    }

    FrameLayout ulsee_container;
    /**
     * 0 means the camera container has not been sized yet, so onResume sizes it only once.
     */
    int screen_width = 0;
    int screen_height = 0;

    /**
     * Each resume also refreshes the server time check, and the first resume sizes the camera
     * container and opens the style page.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtils.e("VideoCallActivity onResume");

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        if (screen_width == 0) {
            screen_width = wm.getDefaultDisplay().getWidth();
            screen_height = wm.getDefaultDisplay().getHeight();
            // The container is made 4:3 relative to screen height and shifted left by the
            // overflow. With a height of 1920, the width is 1440; with a screen width of 1080,
            // mleft is 360. The container then spans -360..1080, and its right edge meets the
            // screen's.
            int mwidth = (int) ((double) screen_height / 4D * 3D);
            int mleft = mwidth - screen_width;
            RelativeLayout.LayoutParams pl = new RelativeLayout.LayoutParams(mwidth, screen_height);
            pl.leftMargin = -mleft;
            ulsee_container.setLayoutParams(pl);

            // true opens the style page and stops any frame listener; on the first resume there is
            // none yet.
            change_camera(true);
            // Whitening is switched on and beauty filters off half a second after the camera
            // opens.
            ulsee_imageview.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UlsFaceAR.enableWhiten(true);
                    UlsFaceAR.enableBeautifyFilters(false);
                }
            }, 500);
        }

        // Refreshes Contacts.canUse, Contacts.info and notice, which decide whether plain matching
        // is allowed.
        doScene_get_time();

        // Captures the layout's original big and small params once. change_windows and the
        // LayoutCamera event later move views between them, so they must be saved before any swap.
        if (final_sw_BigParams == null || final_iv_SmallParams == null) {
            final_sw_BigParams = (RelativeLayout.LayoutParams) frame_video_sw.getLayoutParams();
            final_iv_SmallParams = (RelativeLayout.LayoutParams) ulsee_imageview.getLayoutParams();
        }
    }

    /**
     * Hides the window title if one exists (a missing title is ignored), keeps the screen on and
     * makes the window fullscreen.
     */
    public void hideTitle() {
        try {
            ((View) findViewById(android.R.id.title).getParent()).setVisibility(View.GONE);
        } catch (Exception ignored) {
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            // If the camera thumbnail is showing, the remote video is big, so the swap makes the
            // camera big; otherwise the reverse.
            case R.id.ulsee_imageview:
            case R.id.small_windowclick:
                if (ulsee_imageview.isShown()) {
                    change_windows(true);
                } else {
                    change_windows(false);
                }
                break;

            // Leaves the channel on the UI thread, then requests a new match of the current kind.
            case R.id.recode_ctrl:
                videoSource.Detach();
                mstart = false;
                getEngine().leaveChannel();
                mStatus = 0;

                if (is_topic) {
                    doScene_topic_pipei();
                } else {
                    doScene_pipei();
                }

                break;

            // Hides the mask tabs and tells the style page, through
            // VideoCall_Match_UserStyle_OpenBt, to show its button again.
            case R.id.view_gone:
                LogUtils.e("Fling_CLICK");
                tab_layout.setVisibility(View.GONE);
                tab_viewpager.setVisibility(View.GONE);

                EventBusMode eb = new EventBusMode();
                eb.setType(EventBusMode.VideoCall_Match_UserStyle_OpenBt);
                eb.setBt_visibility(View.VISIBLE);
                EventBusManager.getInstance().getGlobalEventBus().post(eb);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes every registration made in onCreate and init_shengwang_iew, then stops the mask
        // loops.
        MyApplication.removeActivity(this);

        EventBusManager.getInstance().getGlobalEventBus().unregister(this);
        EMClient.getInstance().removeConnectionListener(hx_listener);
        EMClient.getInstance().chatManager().removeMessageListener(msg_listener);
        hx_listener = null;
        ((MyApplication) getApplication()).setListener(null);

        // Clearing every flag first makes each frame loop leave its while condition before the
        // pool is destroyed.
        if (threadPool != null) {
            if (threadPool.control_tag != null) {
                for (int i = 0; i < threadPool.control_tag.length; i++) {
                    threadPool.control_tag[i] = false;
                }
            }

            threadPool.destroy(0);
        }

        super.onDestroy();
    }

    // Agora Engine Callbacks Start
    @Override
    public void onUserJoined(int uid, int elapsed) {
        // The render message is only stored here; the VideoCallActivity_START_SW_POINT event sends
        // it, so the remote view appears when that event arrives.
        sw_user_msg = new Message();
        sw_user_msg.what = 1;
        sw_user_msg.arg1 = uid;
        sw_user_msg.arg2 = elapsed;

        // Audio is muted in both directions until the remote view is attached.
        thread_hanler.sendEmptyMessage(2);
        LogUtils.e("用户加入");
        EventBusMode eb = new EventBusMode();
        eb.setType(EventBusMode.VideoCall_MatchingFragment_USER_JOIN_IN);
        EventBusManager.getInstance().getGlobalEventBus().post(eb);

        // Fetches the partner's profile from the endpoint that matches the kind of match in
        // progress.
        if (is_topic) {
            doScene_get_topic_message();
        } else {
            doScene_get_message();
        }
    }

    /**
     * Removing the view and rematching must run on the UI thread, so the work goes to mHandler,
     * which was created there in onCreate.
     */
    @Override
    public void onUserOffline(int uid, int reason) {
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = uid;
        msg.arg2 = reason;
        mHandler.sendMessage(msg);
        LogUtils.e("用户掉线");

        // user_out true tells the matching page to reset the partner's name and picture.
        EventBusMode eb = new EventBusMode();
        eb.setUser_out(true);
        eb.setType(EventBusMode.VideoCall_MatchingFragment_initNickImg);
        EventBusManager.getInstance().getGlobalEventBus().post(eb);
    }

    @Override
    public void onJoinChannelSuccess() {
        // Marks the join as finished, which reopens the change-partner gate.
        mStatus = 2;
        is_enter_room_success = true;
        LogUtils.e("加入房间成功");
    }
    // Agora Engine Callbacks End

    @Override
    public void onPause() {
        // Forwards the pause to the matching page.
        super.onPause();
        if (frag_matching != null)
            frag_matching.callonclick_finish();
    }

    /**
     * Dispatches every bus event by type; the method name asks for delivery on the main thread.
     */
    public void onEventMainThread(EventBusMode eb) {
        switch (eb.getType()) {
            // While a pool runs, its loops are stopped and the new mask waits in cur_eb until
            // thread_hanler case 1. Without a pool, the mask is applied at once.
            case EventBusMode.VideoCallActivity_ChangeMask:
                if (threadPool != null) {
                    cur_eb = eb;
                    if (threadPool.control_tag != null) {
                        for (int i = 0; i < threadPool.control_tag.length; i++) {
                            threadPool.control_tag[i] = false;
                        }
                    }

                    threadPool.destroy(1);
                } else {
                    init_mask_stiker(eb);
                }

                // Clears the selection on every other category's page. This depends on al_frag and
                // al_mask sharing the same order and size.
                String fragmentTag = eb.getFrag_id();
                for (int i = 0; i < al_mask.size(); i++) {
                    if (!fragmentTag.equals(al_mask.get(i).name)) {
                        ((VideoCallMaskFragment) al_frag.get(i)).clearSelect();
                    }
                }
                break;

            // Stops all frame loops with destroy(0), so nothing is waiting, then removes the
            // current mask.
            case EventBusMode.MaskGridAdapter_Remove_Mask:
                if (eb.isNeed_remove_mask()) {
                    if (threadPool != null) {
                        if (threadPool.control_tag != null) {
                            for (int i = 0; i < threadPool.control_tag.length; i++) {
                                threadPool.control_tag[i] = false;
                            }
                        }

                        threadPool.destroy(0);
                    }

                    clean_last_mask();
                }
                break;

            // Shows the mask tabs only for View.VISIBLE; any other value hides them.
            case EventBusMode.VideoCallActivity_OpenMask:
                if (eb.getMask_visibility() == View.VISIBLE) {
                    tab_layout.setVisibility(View.VISIBLE);
                    tab_viewpager.setVisibility(View.VISIBLE);
                } else {
                    tab_layout.setVisibility(View.GONE);
                    tab_viewpager.setVisibility(View.GONE);
                }
                break;

            case EventBusMode.VideoCallActivity_ChooseSex:
                sex_type = eb.getSex_type();
                break;

            case EventBusMode.VideoCallActivity_switchCamera:
                UlsFaceAR.switchCamera();
                break;

            // true returns to the style page: it stops the frame listener, hides the tabs, leaves
            // the channel, removes remote views and puts the remote frame back at its big params.
            // false starts matching.
            case EventBusMode.VideoCallActivity_LayoutCamera:
                LogUtils.e("EventBusMode,VideoCallActivity_LayoutCamera");
                if (eb.isNeed_big_camera()) {
                    change_camera(eb.isNeed_big_camera());
                    tab_layout.setVisibility(View.GONE);
                    tab_viewpager.setVisibility(View.GONE);
                    stop_ALLpipei();
                    remove_sw_Allvideo();

                    frame_video_sw.setLayoutParams(final_sw_BigParams);
                } else {
                    LogUtils.e("开始匹配doscene");
                    // Topic matching is always allowed. Plain matching needs Contacts.canUse from
                    // the time check; otherwise a dialog shows Contacts.info, or a default text
                    // when that is empty.
                    if (eb.is_topic()) {

                        change_camera(eb.isNeed_big_camera());

                        is_topic = true;
                        topic_ss = eb.getTopic_ss();

                        start_animation_doscene();
                    } else {
                        is_topic = false;

                        if (Contacts.canUse) {
                            change_camera(eb.isNeed_big_camera());
                            start_animation_doscene();
                        } else {
                            String ss = Contacts.info;
                            if (ss == null || ss.equals("") || ss == "")
                                ss = "暂未获取到数据，请重试！";

                            new AlertDialog.Builder(VideoCallActivity.this)
                                    .setTitle("提示")
                                    .setMessage(ss)
                                    .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    }).show();
                        }
                    }
                }
                break;

            // Throttled to one change every 2300 ms, and only after the animation ends and the
            // room is joined. With cache_time 0, a tap at 1000 passes; a tap at 2500 is dropped
            // because 1500 is not over 2300.
            case EventBusMode.VideoCallActivity_change_people:
                long currenttime = System.currentTimeMillis();
                if (is_animation_over && is_enter_room_success && currenttime - cache_time > MIN_CLICK_DELAY_TIME) {
                    cache_time = System.currentTimeMillis();

                    stop_ALLpipei();
                    start_animation_doscene();
                }
                break;

            case EventBusMode.VideoCAllActivity_NeedCloseSetting:
                if (frag_style != null)
                    frag_style.close_setting();

                break;

            // Sends the stored join message to attach the remote view, and sets mstart so camera
            // frames start going to videoSource.
            case EventBusMode.VideoCallActivity_START_SW_POINT:
                if (sw_user_msg != null) {
                    mHandler.sendMessage(sw_user_msg);
                    mstart = true;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Clears remote views, closes both gates, picks the next circle colour and starts the scale
     * animation. The fade that follows ends by sending the match request.
     */
    private void start_animation_doscene() {
        VideoCallActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                assert getEngine() != null;
                linear_video_sw.removeAllViews();
            }
        });

        is_animation_over = false;
        is_enter_room_success = false;
        iv_circle_animation.setVisibility(View.VISIBLE);

        // animation_num runs 0→5→6→7→8→9→0, giving the colours grad_2, grad_7, grad_8, grad_9,
        // grad_10, grad_1 in turn. The scale end handler reads the same value, so the backdrop
        // gets the circle's colour.
        if (animation_num == 0) {
            iv_circle_animation.setBackground(grad_2);
            animation_num = 5;
        } else if (animation_num == 5) {
            iv_circle_animation.setBackground(grad_7);
            animation_num = 6;
        } else if (animation_num == 6) {
            iv_circle_animation.setBackground(grad_8);
            animation_num = 7;
        } else if (animation_num == 7) {
            iv_circle_animation.setBackground(grad_9);
            animation_num = 8;
        } else if (animation_num == 8) {
            iv_circle_animation.setBackground(grad_10);
            animation_num = 9;
        } else if (animation_num == 9) {
            iv_circle_animation.setBackground(grad_1);
            animation_num = 0;
        }

        iv_circle_animation.setAnimation(animation_Scale);
        animation_Scale.startNow();
    }

    /**
     * Original layout params of the remote-video frame (big) and the camera thumbnail (small),
     * saved in onResume.
     */
    private RelativeLayout.LayoutParams final_sw_BigParams = null;
    private RelativeLayout.LayoutParams final_iv_SmallParams = null;
    /**
     * Backdrop colour view; its parent RelativeLayout is also the container into which
     * frame_video_sw is re-added.
     */
    ImageView image_blur;
    ListView mlist;

    /**
     * Swaps which view is large by re-adding frame_video_sw to image_blur's parent. Index 5 with
     * the small params draws the remote window over the camera; index 2 with the big params draws
     * it underneath.
     */
    private void change_windows(boolean ulsee_big) {
        if (ulsee_big) {
            ulsee_container.setVisibility(View.VISIBLE);
            ulsee_imageview.setVisibility(View.GONE);

            ((RelativeLayout) image_blur.getParent()).removeView(frame_video_sw);
            ((RelativeLayout) image_blur.getParent()).addView(frame_video_sw, 5, final_iv_SmallParams);

            // While no stream has started, the loading animation shows only when the remote area
            // is big.
            if (!mstart)
                gif_gone();
        } else {
            ulsee_container.setVisibility(View.GONE);
            ulsee_imageview.setVisibility(View.VISIBLE);

            ((RelativeLayout) image_blur.getParent()).removeView(frame_video_sw);
            ((RelativeLayout) image_blur.getParent()).addView(frame_video_sw, 2, final_sw_BigParams);

            if (!mstart)
                gif_visi();
        }
    }

    /**
     * true opens the style page and stops frame capture; false opens the matching page and starts
     * it.
     */
    private void change_camera(boolean is_out_video) {
        ulsee_listener_controller(!is_out_video);

        if (is_out_video) {
            ulsee_container.setVisibility(View.VISIBLE);
            ulsee_imageview.setVisibility(View.GONE);
            choose_fragment("frag_style");
        } else {
            ulsee_container.setVisibility(View.GONE);
            ulsee_imageview.setVisibility(View.VISIBLE);
            choose_fragment("frag_matching");
        }
    }

    /**
     * exit_status is true only while the style page is showing. The match requests and their
     * answers check it so that no room is requested or joined after leaving the matching page.
     */
    private void choose_fragment(String f_name) {
        if (f_name.equals("frag_matching")) {
            exit_status = false;
            fragmentId = 1;
            small_windowclick.setVisibility(View.VISIBLE);
            small_windowcolor.setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction().show(frag_matching).commit();
            getSupportFragmentManager().beginTransaction().hide(frag_style).commit();
        } else if (f_name.equals("frag_style")) {
            exit_status = true;
            fragmentId = 0;
            small_windowclick.setVisibility(View.GONE);
            small_windowcolor.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().show(frag_style).commit();
            getSupportFragmentManager().beginTransaction().hide(frag_matching).commit();
        }
    }

    private Thread ulsee_td = null;
    /**
     * Starting spawns a thread that registers an I420 frame callback. Stopping calls
     * stopGetCameraFrame only if a start has been recorded.
     */
    private void ulsee_listener_controller(boolean is_open) {
        if (is_open) {
            ulsee_td = new Thread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.e("VideoCallActivity getCameraFrame");
                    UlsFaceAR.getCameraFrame(UlsFaceAR.ImageDataType.I420, new UlsFaceAR.CameraFrameListener() {
                        @Override
                        public void onCameraFrame(ByteBuffer[] byteBuffer, int iFrameWidth, int iFrameHeight, Bitmap bitmap) {
                            // Shows the frame's bitmap only while the camera thumbnail is visible.
                            if (ulsee_imageview.isShown()) {
                                if (bitmap != null) {
                                    if (bitmap.getWidth() >= 0) {
                                        ulsee_imageview.setImageBitmap(bitmap);
                                    }
                                }
                            }

                            // Frames reach the channel only between the START_SW_POINT event,
                            // which sets mstart, and stop_ALLpipei, which clears it.
                            if (mstart) {
                                if (byteBuffer == null || byteBuffer.length == 0) {
                                    LogUtils.e("ULsee还未初始化完成");
                                } else {
                                    // Only the first buffer of the array is delivered.
                                    ByteBuffer buf = byteBuffer[0];
                                    if (buf == null || buf.array() == null || buf.array().length <= 0) {
                                        LogUtils.e("ULsee取出的数据为空");
                                    } else {
                                        byte[] bytes = buf.array();

                                        videoSource.DeliverFrame(bytes,
                                                640, 480, 0,
                                                0, 0, 0,
                                                90,
                                                System.currentTimeMillis(),
                                                1);
                                    }
                                }
                            }
                        }
                    });
                }
            });

            ulsee_td.start();

        } else {
            if (ulsee_td != null) {
                UlsFaceAR.stopGetCameraFrame();
                ulsee_td = null;
            }
        }
    }

    /**
     * Removes the first child whose tag equals uid; the tag was set in mHandler case 1.
     */
    private void remove_sw_NumVideo(int uid, int reason) {
        int count = linear_video_sw.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = linear_video_sw.getChildAt(i);
            if ((int) view.getTag() == uid) {
                linear_video_sw.removeViewAt(i);
                break;
            }
        }
    }

    private void remove_sw_Allvideo() {
        int count = linear_video_sw.getChildCount();
        // 从后往前删除，避免删除后下标前移而漏删
        for (int i = count - 1; i >= 0; i--) {
            View view = linear_video_sw.getChildAt(i);
            if (view != null) {
                linear_video_sw.removeViewAt(i);
            }
        }
    }

    /**
     * Unsets the mask, removes every animation object and turns mask drawing off.
     */
    private void clean_last_mask() {
        UlsFaceAR.setMask(null);
        UlsFaceAR.cleanAllAnimationObjects();
        UlsFaceAR.showMask(false);
    }

    String basepath;
    String videoPath;
    String photoPath;
    String maskAndGlassesPath;
    String gifPath;

    /**
     * 把遮罩的各部分放入线程池内进行加载
     */
    private void init_mask_stiker(EventBusMode eb) {
        // Clears the old mask at once so the face is bare while the new parts load.
        clean_last_mask();

        String root_dir = eb.getDir_path();
        String file_name = eb.getFile_name();
        String json_path = eb.getJsonPath();
        LogUtils.e("root_dir=" + root_dir);

        // Loading runs 200 ms later on the UI thread, and it clears again in case a loop drew a
        // frame in between.
        small_windowclick.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    clean_last_mask();
                    String json_ss = ZipUtils.readFileSdcardFile(json_path);
                    LogUtils.e("json_ss=" + json_ss);

                    LocalMaskJsonMode mode;
                    Gson gson = new Gson();

                    // Each key of "parts" is one part folder. Part i gets tag index i and flag
                    // slot i in a pool sized to the part count; for example, three parts make a
                    // pool with slots 0, 1 and 2.
                    JSONObject jsonO = new JSONObject(json_ss);
                    JSONObject jsonO_parts = jsonO.getJSONObject("parts");
                    Iterator<String> keys = jsonO_parts.keys();
                    int i = 0;

                    threadPool = AnimationThreadPool.getAnimationThreadPool(jsonO_parts.length(), thread_hanler);
                    LogUtils.e("init内部：control_tag=" + threadPool.control_tag.length);

                    while (keys.hasNext()) {
                        String ss = keys.next();
                        // The part's JSON is parsed into LocalMaskJsonMode, and its file path is
                        // set to the key. An IOException or JSONException is printed and leaves
                        // the face cleared.
                        mode = gson.fromJson(jsonO_parts.optString(ss), LocalMaskJsonMode.class);
                        mode.setFile_path(ss);
                        mode.setRoot_dir(root_dir);
                        mode.setTag_index(i);

                        choose_mask_stiker(mode, i);
                        i++;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 200);
    }

    /**
     * Type 1 is a face mask and type 2 a sticker; any other type is skipped.
     */
    private void choose_mask_stiker(LocalMaskJsonMode mode, int position) {
        LogUtils.e("123=" + mode.type);
        switch (mode.type) {
            case 1:
                if (mode.photoCount > 1) {
                    animation_FrameMask(mode.photoCount, mode, position);
                } else {
                    // A single-frame mask is set once from root/key/key1.png; for root "/m" and
                    // key "ear" that gives "/m/ear/ear1.png".
                    String maskPath = mode.getRoot_dir() + "/" + mode.getFile_path() + "/" + mode.getFile_path() + "1" + ".png";

                    UlsFaceAR.showMask(true);
                    UlsFaceAR.cleanAnimationObjectAtIndex(0);
                    UlsFaceAR.showGlasses(false);
                    mTrackerFragment.switchMask(maskPath);
                }

                break;

            case 2:
                if (mode.photoCount > 1) {
                    animation_FrameStiker(mode.photoCount, mode, position);
                } else {
                    animation_FrameStiker(mode.photoCount, mode, position);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs in the pool and redraws the mask about every 33 ms for as long as flag slot position
     * stays true. The loop re-reads threadPool on each pass, so clearing the flags or nulling the
     * pool ends it.
     */
    public void animation_FrameMask(int mask_num, LocalMaskJsonMode mode, int position) {
        threadPool.addTask(new Runnable() {
            @Override
            public void run() {
                // Starts at frame triggerDelay+1 and wraps after mask_num. With 4 frames and a
                // delay of 1, the order is 2,3,4,1,2,…; a start above mask_num falls to 1 on the
                // next step.
                int mask_frame_num = mode.triggerDelay + 1;

                while (threadPool != null && threadPool.control_tag != null && position < threadPool.control_tag.length && threadPool.control_tag[position]) {
                    String maskPath = mode.getRoot_dir() + "/" + mode.getFile_path() + "/" + mode.getFile_path() + Integer.toString(mask_frame_num) + ".png";

                    UlsFaceAR.showMask(true);
                    UlsFaceAR.cleanAnimationObjectAtIndex(0);
                    UlsFaceAR.showGlasses(false);
                    mTrackerFragment.switchMask(maskPath);

                    if (mask_frame_num < mask_num) {
                        mask_frame_num++;
                    } else {
                        mask_frame_num = 1;
                    }

                    try {
                        Thread.sleep(33);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Same loop as the mask one, but each frame is inserted as an animation object at mode.index
     * with the scale doubled.
     */
    public void animation_FrameStiker(int stiker_num, LocalMaskJsonMode mode, int position) {
        threadPool.addTask(new Runnable() {
            @Override
            public void run() {
                int stiker_frame_num = mode.triggerDelay + 1;

                while (threadPool != null && threadPool.control_tag != null && position < threadPool.control_tag.length && threadPool.control_tag[position]) {
                    String stickerPath = mode.getRoot_dir() + "/" + mode.getFile_path() + "/" + mode.getFile_path() + Integer.toString(stiker_frame_num) + ".png";

                    UlsFaceAR.showMask(true);
                    UlsFaceAR.showGlasses(false);

                    // positionType 1 anchors the sticker to a tracked point id, and 2 to fixed
                    // x,y. Any other type draws nothing but keeps looping until stopped.
                    if (mode.positionType == 1) {
                        UlsFaceAR.insertAnimationObjectAtIndex(mode.index, stickerPath, mode.position.pointId,
                                mode.rotationNeeded, mode.imageScale * 2.0f, UlsFaceAR.AnimCenterType.CENTER);
                    } else if (mode.positionType == 2) {
                        UlsFaceAR.insertAnimationObjectAtIndex(mode.index, stickerPath, mode.position.x, mode.position.y,
                                mode.rotationNeeded, mode.imageScale * 2.0f, UlsFaceAR.AnimCenterType.CENTER);
                    }

                    if (stiker_frame_num < stiker_num) {
                        stiker_frame_num++;
                    } else {
                        stiker_frame_num = 1;
                    }

                    try {
                        Thread.sleep(33);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    //在子线程中退出当前房间
    Thread stop_thread = null;
    /**
     * Hides the loading overlay on the caller's thread; detaching, clearing mstart and leaving run
     * on a new thread, so this returns before the channel is left.
     */
    private void stop_ALLpipei() {
        gif_gone();
        LogUtils.e("(1)stop_ALLpipei 开始线程执行动作");
        stop_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (videoSource != null) {
                    videoSource.Detach();
                    mstart = false;
                    getEngine().leaveChannel();
                    mStatus = 0;

                    LogUtils.e("(2)leaveChannel");
                }

                stop_thread = null;
            }
        });

        stop_thread.start();
    }

    //调用匹配用户的接口，获取到之后加入新的房间
    private void doScene_pipei() {
        // Skipped while the style page is open (exit_status true).
        if (!exit_status) {
            gif_visi();

            String matchUrl = Contacts.userUrl + "pipei";
            ArrayMap<String, String> matchParams = new ArrayMap<String, String>();
            Type type = new TypeToken<List<Matching>>() {
            }.getType();

            matchParams.put("user_id", MySharedPreferencesTools.getInstance().getUserid());
            matchParams.put("ownsex", MySharedPreferencesTools.getInstance().getSex());
            matchParams.put("sex", sex_type);
            // Sends the id stored from the previous match reply.
            matchParams.put("cid", MySharedPreferencesTools.getInstance().getlast_channel_id());

            HttpUtils httpUtils = new HttpUtils();
            httpUtils.doPost(matchUrl, matchParams, Matching.class, new HttpUtils.OnObjectSuccessListener<Matching>() {
                @Override
                public void onObjectSuccess(ObjectResponse<Matching> objectResponse) {
                    // exit_status is checked again because the user may have left the matching
                    // page while the request was in flight.
                    if (objectResponse.isSuccess && !exit_status) {
                        Matching matching_data = objectResponse.t;
                        mChannel = matching_data.channerid;

                        String cid = matching_data.id;
                        // Saved so the next match request sends this id as cid.
                        MySharedPreferencesTools.getInstance().setlast_channel_id(cid);

                        String info = null;
                        // The source is attached before joining so camera frames have a target
                        // once mstart is set.
                        videoSource.Attach();
                        getEngine().enableVideo();
                        // numpeople "1" selects channer_keyone, any other value channer_keytwo.
                        // The uid is the stored user id read as an integer.
                        getEngine().joinChannel(matching_data.numpeople.equals("1") ? matching_data.channer_keyone : matching_data.channer_keytwo,
                                mChannel, info, Integer.valueOf(MySharedPreferencesTools.getInstance().getUserid()));

                        mStatus = 1;
                    }
                }
            });
        }
    }

    /**
     * Same flow as doScene_pipei but posts to htpipei with the topic text and without the sex
     * fields.
     */
    private void doScene_topic_pipei() {
        if (!exit_status) {
            gif_visi();

            String topicMatchUrl = Contacts.userUrl + "htpipei";
            ArrayMap<String, String> topicMatchParams = new ArrayMap<String, String>();
            Type type = new TypeToken<List<Matching>>() {
            }.getType();

            topicMatchParams.put("user_id", MySharedPreferencesTools.getInstance().getUserid());
            topicMatchParams.put("cid", MySharedPreferencesTools.getInstance().getlast_channel_id());
            topicMatchParams.put("huati", topic_ss);

            HttpUtils httpUtils = new HttpUtils();
            httpUtils.doPost(topicMatchUrl, topicMatchParams, Matching.class, new HttpUtils.OnObjectSuccessListener<Matching>() {
                @Override
                public void onObjectSuccess(ObjectResponse<Matching> objectResponse) {
                    if (objectResponse.isSuccess && !exit_status) {
                        Matching matching_data = objectResponse.t;

                        String cid = matching_data.id;
                        MySharedPreferencesTools.getInstance().setlast_channel_id(cid);

                        mChannel = matching_data.channerid;
                        LogUtils.e("房间号：" + mChannel);

                        videoSource.Attach();
                        String info = null;
                        getEngine().enableVideo();
                        getEngine().joinChannel(matching_data.numpeople.equals("1") ? matching_data.channer_keyone : matching_data.channer_keytwo,
                                mChannel, info, Integer.valueOf(MySharedPreferencesTools.getInstance().getUserid()));

                        mStatus = 1;
                    }
                }
            });
        }
    }

    /**
     * Fetches the partner's profile for mChannel. The loading overlay is hidden even when the
     * request fails, and only a success posts initNickImg with user_out false.
     */
    private void doScene_get_message() {
        String messageUrl = Contacts.userUrl + "hqxx";
        ArrayMap<String, String> messageParams = new ArrayMap<String, String>();
        Type type = new TypeToken<List<User>>() {
        }.getType();

        messageParams.put("channerid", mChannel);
        messageParams.put("user_id", MySharedPreferencesTools.getInstance().getUserid());

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.doPost(messageUrl, messageParams, User.class, new HttpUtils.OnObjectSuccessListener<User>() {
            @Override
            public void onObjectSuccess(final ObjectResponse<User> objectResponse) {
                VideoCallActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gif_gone();

                        if (objectResponse.isSuccess) {
                            EventBusMode eb = new EventBusMode();
                            eb.setUser_out(false);
                            eb.setType(EventBusMode.VideoCall_MatchingFragment_initNickImg);
                            eb.setParcelable(objectResponse.t);
                            EventBusManager.getInstance().getGlobalEventBus().post(eb);
                        }
                    }
                });
            }
        });
    }

    /**
     * Topic version of doScene_get_message, using the hqxxht endpoint.
     */
    private void doScene_get_topic_message() {
        String topicMessageUrl = Contacts.userUrl + "hqxxht";
        ArrayMap<String, String> topicMessageParams = new ArrayMap<String, String>();
        Type type = new TypeToken<List<User>>() {
        }.getType();

        topicMessageParams.put("channerid", mChannel);
        topicMessageParams.put("user_id", MySharedPreferencesTools.getInstance().getUserid());
        HttpUtils httpUtils = new HttpUtils();

        httpUtils.doPost(topicMessageUrl, topicMessageParams, User.class, new HttpUtils.OnObjectSuccessListener<User>() {
            @Override
            public void onObjectSuccess(final ObjectResponse<User> objectResponse) {
                VideoCallActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gif_gone();

                        if (objectResponse.isSuccess) {
                            EventBusMode eb = new EventBusMode();
                            eb.setType(EventBusMode.VideoCall_MatchingFragment_initNickImg);
                            eb.setUser_out(false);
                            eb.setParcelable(objectResponse.t);
                            EventBusManager.getInstance().getGlobalEventBus().post(eb);
                        }
                    }
                });
            }
        });

    }

    private void doScene_get_time() {
        // Sends the current time in whole seconds; for example, 12345678 ms becomes "12345".
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String timeUrl = Contacts.userUrl + "time_control";
        ArrayMap<String, String> timeParams = new ArrayMap<String, String>();
        timeParams.put("rtime", time);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.doPost(timeUrl, timeParams, null, new HttpUtils.OnObjectSuccessListener() {
            @Override
            public void onObjectSuccess(ObjectResponse objectResponse) {
                if (objectResponse.isSuccess) {

                    try {
                        JSONObject jsonObject = new JSONObject(objectResponse.resourse);
                        // A missing time_status reads as 0 through optInt, which disables plain
                        // matching; only 1 enables it.
                        int state = jsonObject.optInt("time_status");
                        Contacts.info = jsonObject.optString("time_info");
                        notice = jsonObject.optString("notice_title") + "\n" + jsonObject.optString("notice_content");
                        // The notice string is handed to the style page through mHandler case 3,
                        // which runs on the UI thread.
                        mHandler.sendEmptyMessage(3);

                        switch (state) {
                            case 1:
                                Contacts.canUse = true;
                                break;

                            default:
                                Contacts.canUse = false;
                                break;
                        }
                    } catch (JSONException e) {
                        // A parse error or a failed reply both disable plain matching and store
                        // the no-network text shown by the LayoutCamera dialog.
                        e.printStackTrace();
                        Contacts.canUse = false;
                        Contacts.info = "无网络链接";
                    }
                } else {
                    Contacts.canUse = false;
                    Contacts.info = "无网络链接";
                }
            }
        });
    }

    View small_windowclick;
    GifImageView loading_gif_imageview;
    /**
     * Time of the last accepted change-partner event, in milliseconds.
     */
    private long cache_time = 0;

    private final long MIN_CLICK_DELAY_TIME = 2300;

    GradientDrawable grad_1;
    GradientDrawable grad_2;
    GradientDrawable grad_7;
    GradientDrawable grad_8;
    GradientDrawable grad_9;
    GradientDrawable grad_10;
    private ScaleAnimation animation_Scale = null;
    private AlphaAnimation animation_Alpha = null;
    RelativeLayout rela_gif;
    private String notice;

    /**
     * Builds the two animations once: an 800 ms scale from 0 to 30.4 about the centre, then a 350
     * ms fade. About 1150 ms pass before the match request.
     */
    private void init_animation() {
        is_animation_over = true;
        is_enter_room_success = true;

        if (animation_Scale == null) {
            //缩放效果，以自身中心为参考点
            animation_Scale = new ScaleAnimation(0f, 30.4f, 0f, 30.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            animation_Scale.setDuration(800);
            animation_Scale.setRepeatCount(0);
            animation_Scale.setFillAfter(false);
            animation_Scale.setStartOffset(0);
            animation_Scale.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Gives the backdrop and the small-window colour the gradient the circle just
                    // expanded with.
                    if (animation_num == 5) {
                        image_blur.setBackground(grad_2);
                        small_windowcolor.setBackground(grad_2);
                    } else if (animation_num == 6) {
                        image_blur.setBackground(grad_7);
                        small_windowcolor.setBackground(grad_7);
                    } else if (animation_num == 7) {
                        image_blur.setBackground(grad_8);
                        small_windowcolor.setBackground(grad_8);
                    } else if (animation_num == 8) {
                        image_blur.setBackground(grad_9);
                        small_windowcolor.setBackground(grad_9);
                    } else if (animation_num == 9) {
                        image_blur.setBackground(grad_10);
                        small_windowcolor.setBackground(grad_10);
                    } else if (animation_num == 0) {
                        image_blur.setBackground(grad_1);
                        small_windowcolor.setBackground(grad_1);
                    }

                    iv_circle_animation.setAnimation(animation_Alpha);
                    animation_Alpha.startNow();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            animation_Alpha = new AlphaAnimation(1f, 0f);
            animation_Alpha.setDuration(350);
            animation_Alpha.setRepeatCount(0);
            animation_Alpha.setFillAfter(false);
            animation_Alpha.setStartOffset(0);
            animation_Alpha.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The gate reopens and the circle is hidden before the request goes out. This
                    // end handler is the only place in the code that starts a match after the
                    // animation.
                    is_animation_over = true;
                    iv_circle_animation.clearAnimation();
                    iv_circle_animation.setVisibility(View.GONE);

                    if (is_topic) {
                        doScene_topic_pipei();
                    } else {
                        doScene_pipei();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Current position in the colour cycle of start_animation_doscene; only 0, 5, 6, 7, 8 and 9
     * are ever assigned.
     */
    private int animation_num = 0;

    /**
     * Six two-colour top-to-bottom gradients. grad_1 starts on the backdrop, the small window and
     * the circle.
     */
    private void init_Gradient_color() {
        grad_1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ContextCompat.getColor(this, R.color.color_animation1_1), ContextCompat.getColor(this, R.color.color_animation1_2)});
        grad_2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ContextCompat.getColor(this, R.color.color_animation2_1), ContextCompat.getColor(this, R.color.color_animation2_2)});
        grad_7 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ContextCompat.getColor(this, R.color.color_animation7_1), ContextCompat.getColor(this, R.color.color_animation7_2)});
        grad_8 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ContextCompat.getColor(this, R.color.color_animation8_1), ContextCompat.getColor(this, R.color.color_animation8_2)});
        grad_9 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ContextCompat.getColor(this, R.color.color_animation9_1), ContextCompat.getColor(this, R.color.color_animation9_2)});
        grad_10 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ContextCompat.getColor(this, R.color.color_animation10_1), ContextCompat.getColor(this, R.color.color_animation10_2)});

        image_blur.setBackground(grad_1);
        small_windowcolor.setBackground(grad_1);
        iv_circle_animation.setBackground(grad_1);
    }

    /**
     * Hides the status and navigation bars, using immersive sticky mode on KitKat and later and
     * low-profile mode before it.
     */
    public void hideNavigationBar() {
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }


    @Override
    public void onBackPressed() {
        // Back presses go to whichever page is showing; any other fragmentId falls back to the
        // default behaviour.
        switch (fragmentId){
            case 0:
                frag_style.onBackPressed();
                break;
            case 1:
                frag_matching.onBackPressed();
                break;
            default:
                super.onBackPressed();
                break;
        }
    }
}
