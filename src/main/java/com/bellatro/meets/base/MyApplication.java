/*
 * Process-wide application object that wires up the app's SDKs when the process starts, then
 * serves as a static holder of shared state. On creation it sets up sharing, the chat client, push
 * registration, analytics and the image loader. It then reads the device id and restores the saved
 * user, so the static getters return null, zero or an empty token until then. The real-time video
 * engine is created lazily, and its callbacks pass through the inner MediaHandlerMgr to whichever
 * listener was set last. Two activity lists let callers finish groups of screens at once, and
 * appLogout clears stored user data and finishes the running list.
 */
package com.bellatro.meets.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.bellatro.meets.R;
import com.bellatro.meets.modle.User;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.LogUtils;
import com.bellatro.meets.uitls.MySharedPreferencesTools;
import com.bellatro.meets.uitls.StickDownloadUtil;
import com.bellatro.meets.uitls.ToastUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.utils.Log;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class MyApplication extends Application {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Stays empty until the push registration callback succeeds. A failed registration leaves the
     * previous value in place.
     */
    private static String umToken = "";
    /**
     * Both lists are created in onCreate, so the add, remove and close helpers below need onCreate
     * to have run first.
     */
    private static List<Activity> registerList;
    private static List<Activity> runList;
    /**
     * Written only through setWidth and setHeight by callers, so both read zero until something
     * sets them.
     */
    private static int width;
    private static int height;
    private static Context context;
    /**
     * Filled near the end of onCreate, so getInstance returns null for any code that runs earlier
     * in onCreate.
     */
    private static AtomicReference<MyApplication> mInstance = new AtomicReference<>();
    /**
     * Restored from preferences near the end of onCreate, and afterwards replaced only through
     * setUser.
     */
    private static User user;
    /**
     * Assigned once in onCreate through a fallback chain, so after that point it is never null.
     */
    private static String device_id;
    private SharedPreferences sp;

    public static String getDevice_id() {
        return device_id;
    }


    public static String getUmToken() {
        return umToken;
    }

    /**
     * This updates the static field and the preferences file together. The account number is the
     * user's username; the other four last values are passed as "nochange", so their stored values
     * are left as they are.
     */
    public static void setUser(User p_user) {
        // p_user must be non-null, because its fields are read directly in the call below.
        user = p_user;
        // 用户信息保存至sharedpreference文件中
        MySharedPreferencesTools.
                getInstance().
                setInfo(p_user.userid, p_user.img, p_user.token, p_user.nickname, p_user.sex, p_user.hx_username, p_user.hx_password, p_user.birthday, p_user.signature, "nochange", p_user.username, "nochange", "nochange", "nochange");
    }

    public static User getCurrentUser() {
        return user;
    }

    public static int getHeight() {
        return height;
    }

    public static int getWidth() {
        return width;
    }

    public static Context getContext() {
        return context;
    }

    public static void setWidth(int width1) {
        width = width1;
    }

    public static void setHeight(int height1) {
        height = height1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before hxinit, because initSDK and getAppName read this static context.
        context = this;
        registerList = new ArrayList<>();
        runList = new ArrayList<>();
        sp = getSharedPreferences(Contacts.getSpName(), Context.MODE_PRIVATE);
        // 断点下载初始化
        StickDownloadUtil.init();
        Contacts.init(this);
        // Set before hxinit below, which passes Contacts.isDebug() to the chat client, so the chat
        // SDK's debug logging follows this value.
        Contacts.setDebug(false);//默认是false，线上版本
        Contacts.setIs_need_channel(true);//上传友盟是否需要下载渠道
        //分享
        UMShareAPI.get(this);
        // Runs the chat SDK setup here; initSDK skips it in any process whose name is not the
        // package name.
        hxinit(context);
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setSinaWeibo("YOUR_SINA_APP_KEY", "YOUR_SINA_APP_SECRET");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        Config.REDIRECT_URL = "http://sns.whalecloud.com/sina2/callback";
        //分享
        Config.dialogSwitch = false;
        Config.IsToastTip = false;
        Log.LOG = false;
        // 获取设备号
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A blank value or the literal text "null" counts as missing. For example, a device id of
        // "null" falls through to the subscriber id, and if that is also null the id becomes "no
        // imei".
        device_id = tm.getDeviceId();
        if (device_id == null || device_id.length() == 0 || device_id.equals("null")) {
            device_id = tm.getSubscriberId();
        }
        if (device_id == null || device_id.length() == 0 || device_id.equals("null")) {
            device_id = "no imei";
        }

        // Registration is asynchronous, so umToken may still be empty when onCreate returns.
        final PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.setDebugMode(false);
        //注册推送服务 每次调用register方法都会回调该接口

        LogUtils.e("友盟push_token:开始");
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回device token
                LogUtils.e("Umtoken:" + deviceToken);
                LogUtils.e("友盟push_token:" + deviceToken);
                // Overwritten on every successful callback; per the note above, the callback fires
                // again on each register call.
                umToken = deviceToken;
            }

            @Override
            public void onFailure(String s, String s1) {
                LogUtils.e("Umtoken:" + s + s1);
                ToastUtils.showDebugToast("Umtoken:" + s + s1);
                LogUtils.e("友盟错误错误错误push_token:" + s + s1);
            }
        });

        // 友盟统计是否根据渠道 初始化
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            // The channel comes from the manifest meta-data key UMENG_CHANNEL. If the package
            // lookup throws, analytics is not started at all.
            MobclickAgent.UMAnalyticsConfig config = new MobclickAgent.UMAnalyticsConfig(this, "YOUR_UMENG_APPKEY", ai.metaData.getString("UMENG_CHANNEL"), MobclickAgent.EScenarioType.E_UM_NORMAL, true);
            MobclickAgent.startWithConfigure(config);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Stays null if the LruDiskCache constructor below throws IOException, and the builder
        // then receives null.
        DiskCache diskCache = null;
        try {
            // The cap is 50 * 1024 * 1024 = 52,428,800 bytes or 1000 files; the same limits are
            // repeated in diskCacheSize and diskCacheFileCount below.
            diskCache = new LruDiskCache(new File(Contacts.getImageCacheDir()), null, new Md5FileNameGenerator(), 50 * 1024 * 1024, 1000);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ImageLoaderConfiguration config = new ImageLoaderConfiguration
                .Builder(this)
                .memoryCacheExtraOptions(480, 800) //可以理解为规定了压缩的最大尺寸
                .threadPoolSize(3)                    //设置线程池内加载的数量
                .threadPriority(Thread.NORM_PRIORITY - 2) //当同时有多个线程时,设置线程的优先级
                .tasksProcessingOrder(QueueProcessingType.FIFO) //当同时有多个线程时,按照FIFO加入队列
                .denyCacheImageMultipleSizesInMemory() //当同一个Uri获取不同大小的图片,缓存到内存时,只缓存一个
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) //内存缓存大小
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13) //设置内存缓存大小的百分比
                //硬盘缓存路径
                .diskCache(diskCache)
                .diskCacheSize(50 * 1024 * 1024) //磁盘的缓存大小
                .diskCacheFileCount(1000) //文件包含缓存数量
                //获取图片名称
                .diskCacheFileNameGenerator(new Md5FileNameGenerator()) //将保存的时候的URI名称用MD5 加密
                .imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000)) // connectTimeout (5 s), readTimeout (30 s)超时时间
                .imageDecoder(new BaseImageDecoder(true))
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.image_loader_default) //设置图片下载期间显示的图片
                        .showImageForEmptyUri(R.drawable.mask_ctrl) //设置图片Uri为空或是错误的时候显示的图片
                        .showImageOnFail(R.drawable.mask_ctrl) //设置图片加载或解码过程中发生错误显示的图片
                        .cacheInMemory(true) //设置下载的图片是否缓存在内存中
                        .cacheOnDisk(true) //设置下载的图片是否缓存在SD卡中
                        .considerExifParams(true) //是否考虑JPEG图像EXIF参数（旋转，翻转）
                        .bitmapConfig(Bitmap.Config.RGB_565) //设置图片的解码类型
                        // 图片缩放及适应
                        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                        .build()) //构建完成
                // 开启日志
                .writeDebugLogs()
                .build();//开始构建

        // The image loader must be initialized before any image is displayed. Doing it in onCreate
        // puts it ahead of every activity.
        ImageLoader.getInstance().init(config);
        mInstance.set(this);
        // Created before any engine exists, so the engine always gets this handler. Calling
        // setListener before this point would fail.
        mEventHandler = new MediaHandlerMgr();
        // Reads the saved user back and writes it through setUser, which also rewrites the
        // preferences entry.
        setUser(MySharedPreferencesTools.getInstance().getUser());
        // Trim events then reach MyCallBack, which reacts only to the running-low level.
        this.
                registerComponentCallbacks(new MyCallBack());
    }

    public SharedPreferences getSp() {
        return this.sp;
    }

    public static MyApplication getInstance() {
        return mInstance.get();
    }

    // 视频相关
    private RtcEngine mAgoraEngine = null;
    private MediaHandlerMgr mEventHandler = null;

    public void initAgoraRtcEngine(String vendorKey) {
        // Only the first call creates the engine. A later call with a different vendorKey keeps
        // the first engine unchanged.
        if (mAgoraEngine == null) {
            mAgoraEngine = RtcEngine.create(getApplicationContext(), vendorKey, mEventHandler);
            mAgoraEngine.setChannelProfile(0);
            mAgoraEngine.setSpeakerphoneVolume(250);
            mAgoraEngine.setEnableSpeakerphone(true);
            mAgoraEngine.setVideoProfile(30, true);
            mAgoraEngine.setEncryptionMode("AES-128-XTS");
            //mention: this method is just using for debugging!
            mAgoraEngine.setParameters("{\"rtc.log_filter\":34831}");
            LogUtils.e("initAgoraRtcEngine: set log filter");


        }
    }

    public RtcEngine getAgoraRtcEngine() {
        return mAgoraEngine;
    }

    /**
     * Replaces the single listener. Passing null stops forwarding, because each callback checks
     * for null.
     */
    public void setListener(AgoraEngineEventHandler listener) {

        mEventHandler.setListener(listener);
    }

    /**
     * The vendor key both creates the engine if it is missing and is passed as the first argument
     * to joinChannel. The local preview starts before joining.
     */
    public void joinChannel(String vendor, String channel, String user, int uid) {
        if (mAgoraEngine == null) {
            initAgoraRtcEngine(vendor);
        }
        mAgoraEngine.startPreview();
        mAgoraEngine.joinChannel(vendor, channel, user, uid);
    }

    /**
     * Assumes the engine already exists from joinChannel or initAgoraRtcEngine.
     */
    public void leaveChannel() {
        mAgoraEngine.leaveChannel();
        mAgoraEngine.stopPreview();
    }


    /**
     * Each method is synchronized on this handler, so a listener swap and an engine callback
     * cannot interleave. Callbacks that arrive with no listener set are dropped.
     */
    private class MediaHandlerMgr extends IRtcEngineEventHandler {
        AgoraEngineEventHandler mListener;


        @Override
        public synchronized void onUserJoined(int uid, int elapsed) {
            if (mListener != null) {
                mListener.onUserJoined(uid, elapsed);
            }
        }

        @Override
        public synchronized void onUserOffline(int uid, int reason) {
            if (mListener != null) {
                mListener.onUserOffline(uid, reason);
            }
        }

        @Override
        public synchronized void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            if (mListener != null) {
                // The channel name, uid and elapsed time are not passed on to the listener.
                mListener.onJoinChannelSuccess();
            }
        }


        synchronized void setListener(AgoraEngineEventHandler listener) {
            mListener = listener;
        }
    }

    public interface AgoraEngineEventHandler {
        void onUserJoined(int uid, int elapsed);

        void onUserOffline(int uid, int reason);

        void onJoinChannelSuccess();
    }

    // 添加activity的元素
    public static List<Activity> getRegisterList() {
        return registerList;
    }

    /**
     * Adds without checking for duplicates, so one activity can be finished twice by
     * closeRegisterActivity.
     */
    public static void setRegisterList(Activity activity) {
        registerList.add(activity);
    }

    // 添加运行中的Activity
    public static List<Activity> getRunrList() {
        return runList;
    }

    public static void setRunList(Activity activity) {
        runList.add(activity);
    }

    /**
     * Removes only the first matching entry from runList; registerList is left as it is.
     */
    public static void removeActivity(Activity activity) {
        runList.remove(activity);
    }


    class MyCallBack implements ComponentCallbacks2 {

        @Override
        public void onTrimMemory(int level) {
            // Only TRIM_MEMORY_RUNNING_LOW triggers a debug toast and a garbage-collection
            // request; every other level is ignored.
            switch (level) {
                case TRIM_MEMORY_RUNNING_LOW:
                    ToastUtils.showDebugToast("内存需要清理");

                    System.gc();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onConfigurationChanged(Configuration configuration) {

        }

        @Override
        public void onLowMemory() {

        }
    }

    /**
     * 关闭进入app 前的所有activity
     */
    public static void closeRegisterActivity() {
        // Each activity is told to finish, then the list is cleared so it stops holding references
        // to those activities.
        for (Activity activiyt : registerList) {
            activiyt.finish();
        }
        registerList.clear();
    }

    /**
     * 关闭所有的运行中的activity
     */
    public static void closeRunActivity() {
        // Works like closeRegisterActivity but on the running list; appLogout uses it to finish
        // every tracked screen.
        for (Activity activiyt : runList) {
            activiyt.finish();
        }
        runList.clear();
    }

    // ----------环信相关
    // init hxsdk
    public void hxinit(Context context) {
        EMOptions options = initChatOptions();

        //init HuanXin Kit, initialize before call any other methods
        boolean success = initSDK(context, options);
        // Debug mode is set only when initSDK returns true, that is, in the main process or when
        // the client was already set up.
        if (success) {
            EMClient.getInstance().setDebugMode(Contacts.isDebug()); //on debug mode, you can get more logs
        }
    }

    /**
     * 环信SDK初始化参数
     */
    private EMOptions initChatOptions() {
        EMOptions options = new EMOptions();
        // 默认添加好友时，是不需要验证的，改成需要验证
        options.setAcceptInvitationAlways(false);
        // set if need read ack
        options.setRequireAck(true);
        // set if need delivery ack
        options.setRequireDeliveryAck(false);
        return options;
    }

    /**
     * Guards against a second EMClient.init on this instance when hxinit or initSDK is called
     * again.
     */
    private boolean sdkInited = false;

    /**
     * 真实的环信初始化操作，只在以包名命名的主进程中初始化
     *
     * @param context
     * @param options 为空时使用默认参数
     * @return 不是主进程时返回false
     */
    public synchronized boolean initSDK(Context context, EMOptions options) {
        // Starts as true, so a repeat call after a successful setup returns true without
        // initializing again.
        boolean b = true;
        if (!sdkInited) {
            // 获取当前进程 id 并取得进程名
            int pid = android.os.Process.myPid();
            String processAppName = getAppName(pid);
            // 如果APP启用了远程的service，此application:onCreate会被调用2次
            // 为了防止环信SDK被初始化2次，加此判断会保证SDK被初始化1次
            // 默认的APP会在以包名为默认的process name下运行，如果查到的process name不是APP的process name就立即返回
            if (processAppName == null || !processAppName.equalsIgnoreCase(getContext().getPackageName())) {
                b = false;
            } else {
                // 初始化
                if (options == null) {
                    // A null options argument falls back to a fresh set built by initChatOptions.
                    EMClient.getInstance().init(context, initChatOptions());
                } else {
                    EMClient.getInstance().init(context, options);
                }
                sdkInited = true;
            }
        }
        return b;
    }

    private String getAppName(int pID) {
        String processName = null;
        // Scans the running processes for the given pid and returns the name of the first match,
        // or null if none matches.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List l = am.getRunningAppProcesses();
        Iterator i = l.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
            // An exception while reading one entry is swallowed, and the scan moves on to the next
            // process.
            try {
                if (info.pid == pID) {
                    processName = info.processName;
                    return processName;
                }
            } catch (Exception e) {
                // 忽略，继续查找下一个进程
            }
        }
        return processName;
    }


    /**
     * 应用软件注销
     */
    public static void appLogout(){
        // 清除 用户信息
        MySharedPreferencesTools.getInstance().cleanAll(MyApplication.getContext());
        // 注销
        closeRunActivity();
    }
}
