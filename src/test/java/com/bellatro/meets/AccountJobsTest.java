/*
 * Drives the app's account screens under Robolectric against TestServer, which the tests use to
 * create logged-in users, read issued codes and post API calls. setUp calls TestServer.get and
 * clears the stored preferences, so each test starts logged out. Every activity is opened through
 * open, which records its controller so tearDown can destroy it before TestServer.settle runs.
 * Helpers click, type and read views by id, take the next started-activity intent, register client
 * packages as installed and pull queued callbacks off the main looper by reflection. mobile gives
 * each call a fresh number, so tests never share a code on the server.
 */
package com.bellatro.meets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.ArrayMap;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.bellatro.meets.activity.LauncherActivity;
import com.bellatro.meets.activity.RegisterOneActivity;
import com.bellatro.meets.activity.RegisterThrActivity;
import com.bellatro.meets.activity.RegisterTwoActivity;
import com.bellatro.meets.activity.VideoCallActivity;
import com.bellatro.meets.activity.WebActivity;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.modle.ObjectResponse;
import com.bellatro.meets.modle.User;
import com.bellatro.meets.uitls.HttpUtils;
import com.bellatro.meets.uitls.MySharedPreferencesTools;
import com.bellatro.meets.wxapi.WXEntryActivity;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.chat.EMClient;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;

/** The start and account jobs: app start, the launcher, phone and third-party login, the profile step, forced logout. */
@RunWith(AppTestRunner.class)
public class AccountJobsTest {
    /**
     * Counter behind mobile(); it is static because JUnit builds a new instance per test, and the
     * numbers must stay unique across the whole run.
     */
    private static int phones;
    /**
     * Controllers of every activity this test opened, in opening order, closed again in tearDown.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        TestServer.get();
        MySharedPreferencesTools.getInstance().cleanAll();
    }

    @After
    public void tearDown() {
        // Each controller is paused, stopped and destroyed; one whose activity is already finished
        // may throw, and catching that lets the rest still close.
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        // settle runs only after every opened activity has been destroyed.
        TestServer.settle();
    }

    @Test
    public void appStartReloadsTheStoredUserWithBirthdayAndChannelApart() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getInstance());
        assertFalse(MyApplication.getDevice_id().isEmpty());
        assertTrue(MyApplication.getUmToken().startsWith("um_"));
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(ImageLoader.getInstance().getDiskCache() instanceof LruDiskCache);
        // A logged-in user plus a birthday and a last channel id are stored; the checks below
        // expect all three to come back after a restart.
        User user = TestServer.loggedIn("小明", "1");
        MySharedPreferencesTools.getInstance().setBirthday("631152000");
        MySharedPreferencesTools.getInstance().setlast_channel_id("42");
        set(MySharedPreferencesTools.class, null, "instance", null);
        // Nulling the preferences singleton just above makes onCreate rebuild it from storage, so
        // the assertions read persisted values rather than cached fields.
        MyApplication.getInstance().onCreate();
        assertEquals(user.userid, MyApplication.getCurrentUser().userid);
        assertEquals("小明", MyApplication.getCurrentUser().nickname);
        assertTrue(MySharedPreferencesTools.getInstance().isLogin());
        assertEquals("631152000", MySharedPreferencesTools.getInstance().getBirthday());
        assertEquals("42", MySharedPreferencesTools.getInstance().getlast_channel_id());
        // No stored preference value may be the string nochange.
        assertFalse(MyApplication.getInstance().getSp().getAll().containsValue("nochange"));
    }

    @Test
    public void launcherShowsTheLoginChoicesOrSkipsToTheHomeForALoggedInUser() {
        LauncherActivity a = open(LauncherActivity.class, null);
        // A logged-out launcher starts no other screen, so next() is null.
        assertNull(next());
        assertEquals(View.VISIBLE, a.findViewById(R.id.show_login_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.login_layout).getVisibility());
        TestServer.loggedIn("小红", "2");
        // With a stored user the launcher finishes at once and starts VideoCallActivity instead.
        assertTrue(open(LauncherActivity.class, null).isFinishing());
        assertEquals(VideoCallActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void agreementLinksOpenTheAgreementPage() {
        LauncherActivity a = open(LauncherActivity.class, null);
        TextView policy = a.findViewById(R.id.launcher_tv_policy);
        // The policy text carries exactly two clickable spans; each one must start WebActivity
        // with the agreement page in its url extra, and that page must show the expected title.
        ClickableSpan[] links = ((Spanned) policy.getText()).getSpans(0, policy.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            link.onClick(policy);
            Intent web = next();
            assertEquals("https://www.app.example/welcome/user_agreement", web.getStringExtra("url"));
            assertEquals("使用协议和隐私条款", text(open(WebActivity.class, web), R.id.title));
        }
    }

    @Test
    public void loginFormMutesTheVideoWhetherOrNotItIsReady() {
        // Here the login form opens before the video is prepared, yet the player prepared
        // afterwards must still come out at volume 0.
        LauncherActivity early = open(LauncherActivity.class, null);
        click(early, R.id.show_login_layout);
        assertEquals(View.GONE, early.findViewById(R.id.show_login_layout).getVisibility());
        assertEquals(View.VISIBLE, early.findViewById(R.id.login_layout).getVisibility());
        assertEquals(0f, shadowOf(prepare(early)).getLeftVolume(), 0f);
        LauncherActivity ready = open(LauncherActivity.class, null);
        MediaPlayer player = prepare(ready);
        // Here the video is prepared first and plays at volume 4; opening the form then drops it
        // to 0.
        assertEquals(4f, shadowOf(player).getLeftVolume(), 0f);
        click(ready, R.id.show_login_layout);
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
    }

    @Test
    public void codeRequestStartsASixtySecondCountdown() throws Exception {
        String mobile = mobile();
        LauncherActivity a = open(LauncherActivity.class, null);
        requestCode(a, mobile);
        // A code recorded on the server for this number shows that the request actually went out.
        assertNotNull(TestServer.get().lastCode(mobile));
        TextView button = a.findViewById(R.id.text_timer_btn);
        // The countdown starts at 60, so its first tick shows 59S.
        TestServer.waitFor(() -> "59S".equals(button.getText().toString()));
        // Setting the timer's private change field to 1 moves it to its last tick, so the wait
        // below ends at once instead of after a minute.
        Object timer = get(LauncherActivity.class, a, "timerMeter");
        set(timer.getClass(), timer, "change", 1);
        TestServer.waitFor(() -> "获取验证码".equals(button.getText().toString()));
        // When the countdown ends the button is clickable again.
        assertTrue(button.isClickable());
    }

    @Test
    public void inlineLoginOpensTheProfileStepForANewUserAndTheHomeOtherwise() {
        String mobile = mobile();
        LauncherActivity a = open(LauncherActivity.class, null);
        // A number never seen before logs in as a new user, so the profile step opens with that
        // number in uidOrMobile.
        Intent profile = loginInline(a, mobile);
        assertEquals(RegisterThrActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(mobile, profile.getStringExtra("uidOrMobile"));
        // Finishing the login takes the launcher off the register list.
        assertFalse(MyApplication.getRegisterList().contains(a));
        assertTrue(MySharedPreferencesTools.getInstance().isLogin());
        assertTrue(EMClient.getInstance().isLoggedInBefore());
        assertFalse(MyApplication.getInstance().getSp().getAll().containsValue("nochange"));
        // Saving a nickname and sex on the server completes this user, and clearing local
        // preferences logs it out, so logging in again with the same number goes to the home
        // screen.
        TestServer.post("api/user/upt_ziliao", MySharedPreferencesTools.getInstance().getToken(), "nickname", "小明", "sex", "1");
        MySharedPreferencesTools.getInstance().cleanAll();
        Intent home = loginInline(open(LauncherActivity.class, null), mobile);
        assertEquals(VideoCallActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void thirdPartyLoginNeedsTheClientAndRegistersWithItsType() {
        LauncherActivity a = open(LauncherActivity.class, null);
        // With no client installed the first icon stays hidden, and clicking the sina icon only
        // shows a toast asking for its client, with no dialog.
        assertEquals(View.GONE, a.findViewById(R.id.login_qq).getVisibility());
        click(a, R.id.login_sina);
        assertEquals("请先安装新浪微博客户端", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        String[] clients = {"com.tencent.mobileqq", "com.tencent.mm", "com.sina.weibo"};
        int[] icons = {R.id.login_qq, R.id.login_weixin, R.id.login_sina};
        // Type 1 to 3 picks clients[type - 1] and icons[type - 1]; installs add up, so by the
        // third pass all three clients are installed.
        for (int type = 1; type <= 3; type++) {
            install(clients[type - 1]);
            MySharedPreferencesTools.getInstance().cleanAll();
            LauncherActivity l = open(LauncherActivity.class, null);
            assertEquals(View.VISIBLE, l.findViewById(icons[type - 1]).getVisibility());
            click(l, icons[type - 1]);
            // A finished launcher means the third-party login completed and the profile step was
            // started.
            TestServer.waitFor(l::isFinishing);
            Intent profile = next();
            assertEquals(RegisterThrActivity.class.getName(), profile.getComponent().getClassName());
            assertNotNull(profile.getStringExtra("uidOrMobile"));
            assertTrue(EMClient.getInstance().isLoggedInBefore());
            JsonObject me = TestServer.post("api/user/user_info", MySharedPreferencesTools.getInstance().getToken())
                    .getAsJsonObject("data").getAsJsonArray("users").get(0).getAsJsonObject();
            // The server stores the login type as the loop's number: 1, 2 or 3 for the first,
            // second or third client.
            assertEquals(String.valueOf(type), me.get("logintype").getAsString());
        }
    }

    @Test
    public void weChatCancelClosesTheLoginDialog() {
        install("com.tencent.mm");
        LauncherActivity a = open(LauncherActivity.class, null);
        click(a, R.id.login_weixin);
        // Clicking the WeChat icon opens the login dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // a cancelled sign-in never answers: drop the share stand-in's answer still queued
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        // The cancel result arrives as extras on WXEntryActivity, which must close the dialog and
        // finish itself.
        WXEntryActivity wx = open(WXEntryActivity.class, new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("_wxapi_baseresp_errcode", BaseResp.ErrCode.ERR_USER_CANCEL).putExtra("_wxapi_baseresp_errstr", "用户取消"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(wx.isFinishing());
    }

    @Test
    public void failedOrCancelledProfileFetchClosesTheLoginDialog() throws Exception {
        install("com.tencent.mobileqq");
        // One pass answers the profile fetch with an error, the other with a cancel.
        for (boolean cancel : new boolean[]{false, true}) {
            LauncherActivity a = open(LauncherActivity.class, null);
            click(a, R.id.login_qq);
            // the authorization succeeds; the profile fetch it asks for is answered below instead
            takeShareAnswer().run();
            Runnable fetch = takeShareAnswer();
            UMAuthListener profile = (UMAuthListener) get(fetch.getClass(), fetch, "val$listener");
            if (cancel) {
                profile.onCancel(SHARE_MEDIA.QQ, 2);
            } else {
                profile.onError(SHARE_MEDIA.QQ, 2, new RuntimeException("network"));
            }
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Each outcome leaves its own toast text.
            assertEquals(cancel ? "QQ登录取消" : "QQ登录失败", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void phoneLoginThroughTheSeparateScreens() throws Exception {
        String mobile = mobile();
        LauncherActivity a = open(LauncherActivity.class, null);
        click(a, R.id.login_phone);
        RegisterOneActivity one = open(RegisterOneActivity.class, next());
        View next = one.findViewById(R.id.next);
        // A number one digit short keeps next disabled, and the full number enables it.
        type(one, R.id.phone_number, mobile.substring(1));
        assertFalse(next.isClickable());
        type(one, R.id.phone_number, mobile);
        assertTrue(next.isClickable());
        next.performClick();
        RegisterTwoActivity two = open(RegisterTwoActivity.class, next());
        // Once the countdown shows 58, count is forced to 1 so it ends and the button shows its
        // send label again.
        TestServer.waitFor(() -> "58".equals(text(two, R.id.send)));
        set(RegisterTwoActivity.class, two, "count", 1);
        TestServer.waitFor(() -> "发送".equals(text(two, R.id.send)));
        String code = TestServer.get().lastCode(mobile);
        // A wrong code is picked against the issued one: 1111 if the issued code is 0000,
        // otherwise 0000.
        enterCode(two, code.equals("0000") ? "1111" : "0000");
        TestServer.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected code empties all four boxes.
        for (int id : new int[]{R.id.edit_code1, R.id.edit_code2, R.id.edit_code3, R.id.edit_code4}) {
            assertEquals("", text(two, id));
        }
        enterCode(two, code);
        TestServer.waitFor(two::isFinishing);
        // The correct code finishes this screen and both earlier ones, then opens the profile
        // step.
        assertTrue(one.isFinishing() && a.isFinishing());
        assertEquals(RegisterThrActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void profileStepStoresNicknameAndSexThenOpensTheHome() {
        RegisterThrActivity thr = open(RegisterThrActivity.class, loginInline(open(LauncherActivity.class, null), mobile()));
        View next = thr.findViewById(R.id.next);
        // A nickname alone keeps next disabled until a sex is chosen.
        type(thr, R.id.username, "小明");
        assertFalse(next.isClickable());
        click(thr, R.id.sex);
        assertEquals(View.VISIBLE, thr.findViewById(R.id.sexpick).getVisibility());
        // Confirming the picker without touching it chooses sex 1, as the stored value checked
        // below shows.
        click(thr, R.id.sexfinish);
        assertEquals(View.GONE, thr.findViewById(R.id.sexpick).getVisibility());
        assertTrue(next.isClickable());
        next.performClick();
        TestServer.waitFor(thr::isFinishing);
        assertEquals(VideoCallActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("小明", MySharedPreferencesTools.getInstance().getNickName());
        assertEquals("1", MySharedPreferencesTools.getInstance().getSex());
    }

    @Test
    public void statusOneHundredClearsTheSessionAndShowsTheLauncher() {
        User user = TestServer.loggedIn("小明", "1");
        // Logging out on the server voids the stored token while the app still counts as logged
        // in, so the profile submit below is refused with status 100.
        TestServer.post("api/user/logout", user.token);
        RegisterThrActivity thr = open(RegisterThrActivity.class, null);
        type(thr, R.id.username, "小刚");
        click(thr, R.id.sexfinish);
        click(thr, R.id.next);
        Intent[] started = new Intent[1];
        // Polls until some activity start shows up and keeps it for the checks below.
        TestServer.waitFor(() -> (started[0] = next()) != null);
        assertFalse(MySharedPreferencesTools.getInstance().isLogin());
        assertEquals(LauncherActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void phoneAndCodeAreCheckedBeforeAnythingIsSent() {
        LauncherActivity a = open(LauncherActivity.class, null);
        click(a, R.id.show_login_layout);
        // Each input check fires before any request: empty phone, short phone, missing code and a
        // 3-digit code; no dialog opens and no code is issued.
        click(a, R.id.text_timer_btn);
        assertEquals("请先输入手机号！", ShadowToast.getTextOfLatestToast());
        type(a, R.id.launcher_phone_edt, "1350000");
        click(a, R.id.text_timer_btn);
        assertEquals("手机号输入错误！", ShadowToast.getTextOfLatestToast());
        // Spaces around a valid number still pass the phone check, so the code checks are reached.
        type(a, R.id.launcher_phone_edt, " 13500000000 ");
        click(a, R.id.launcher_login_btn);
        assertEquals("请输入验证码！", ShadowToast.getTextOfLatestToast());
        type(a, R.id.launcher_passw_edt, "123");
        click(a, R.id.launcher_login_btn);
        assertEquals("验证码输入错误！", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(TestServer.get().lastCode("1350000"));
    }

    @Test
    public void serverFailuresReachTheListenerAsFailures() {
        String mobile = mobile();
        LauncherActivity a = open(LauncherActivity.class, null);
        requestCode(a, mobile);
        // A wrong code makes login fail with the server's message; the dialog closes and the
        // launcher stays open.
        type(a, R.id.launcher_passw_edt, TestServer.get().lastCode(mobile).equals("0000") ? "1111" : "0000");
        click(a, R.id.launcher_login_btn);
        TestServer.waitFor(() -> "登录失败!验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
        // A missing path gives a non-JSON answer, reported as a failure with code 0; an
        // unreachable port fails as well.
        ObjectResponse<String> notJson = request(System.getProperty("meets.server") + "no-such-file");
        assertFalse(notJson.isSuccess);
        assertEquals(0, notJson.code);
        assertFalse(request("http://127.0.0.1:1/").isSuccess);
        // an answer whose data does not fit the asked type
        TestServer.loggedIn("小明", "1");
        String info = System.getProperty("meets.server") + "api/user/user_info";
        assertFalse(request(info).isSuccess);
        List<Boolean> got = new CopyOnWriteArrayList<>();
        new HttpUtils<String>().doGet(info, String.class, (HttpUtils.OnObjectSuccessListener<String>) r -> got.add(r.isSuccess));
        new HttpUtils<String>().doGet(info, new TypeToken<List<String>>() { }.getType(),
                (HttpUtils.OnObjectListSuccessListener<String>) r -> got.add(r.isSuccess));
        // The doGet answers arrive asynchronously, hence the thread-safe list and the wait for two
        // results.
        TestServer.waitFor(() -> got.size() == 2);
        assertEquals(Arrays.asList(false, false), got);
    }

    // ---------------------------------------------------------------- helpers

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume with the given intent, which may be null.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    private static Intent next() {
        // Removes and returns the oldest started-activity intent not yet taken, or null when there
        // is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String mobile() {
        // 135 followed by an 8-digit zero-padded counter, so the first call gives 13500000001.
        return String.format("135%08d", ++phones);
    }

    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Registering the package with the shadow package manager makes the app see that client as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static MediaPlayer prepare(LauncherActivity a) {
        MediaPlayer player = new MediaPlayer();
        // Hands a new player to the VideoView's prepared listener, as if the video had finished
        // loading.
        shadowOf((VideoView) a.findViewById(R.id.video)).getOnPreparedListener().onPrepared(player);
        return player;
    }

    /** Takes the share stand-in's queued answer off the main looper. */
    private static Runnable takeShareAnswer() throws Exception {
        // Walks the main queue's linked message list by reflection until it finds a callback whose
        // class name starts with UMShareAPI's; the loop has no exit of its own, so such a message
        // must already be queued.
        for (Message m = (Message) get(MessageQueue.class, Looper.getMainLooper().getQueue(), "mMessages"); ; m = (Message) get(Message.class, m, "next")) {
            Runnable answer = m.getCallback();
            if (answer != null && answer.getClass().getName().startsWith(UMShareAPI.class.getName())) {
                // Taking it off the queue means the looper never runs it, so the caller decides
                // when, or whether, it runs.
                m.getTarget().removeCallbacks(answer);
                return answer;
            }
        }
    }

    private static void requestCode(LauncherActivity a, String mobile) {
        click(a, R.id.show_login_layout);
        type(a, R.id.launcher_phone_edt, mobile);
        click(a, R.id.text_timer_btn);
        // The button turning unclickable marks that the code request was sent.
        TestServer.waitFor(() -> !a.findViewById(R.id.text_timer_btn).isClickable());
    }

    /** Logs in with phone and code on the launcher; returns the screen it opens. */
    private static Intent loginInline(LauncherActivity a, String mobile) {
        requestCode(a, mobile);
        // Enters the code the server issued for this number.
        type(a, R.id.launcher_passw_edt, TestServer.get().lastCode(mobile));
        click(a, R.id.launcher_login_btn);
        // Once the launcher finishes, the intent it started is returned.
        TestServer.waitFor(a::isFinishing);
        return next();
    }

    private static void enterCode(RegisterTwoActivity two, String code) {
        int[] boxes = {R.id.edit_code1, R.id.edit_code2, R.id.edit_code3, R.id.edit_code4};
        // One character per box, so code must have at least four characters.
        for (int i = 0; i < 4; i++) {
            type(two, boxes[i], code.substring(i, i + 1));
        }
    }

    private static ObjectResponse<String> request(String url) {
        ArrayMap<String, String> params = new ArrayMap<>();
        // Every request posts the same single parameter, and the answer is collected through the
        // object listener.
        params.put("mobile", "1");
        List<ObjectResponse<String>> answer = new ArrayList<>();
        new HttpUtils<String>().doPost(url, params, String.class, (HttpUtils.OnObjectSuccessListener<String>) answer::add);
        TestServer.waitFor(() -> !answer.isEmpty());
        return answer.get(0);
    }

    private static Object get(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        // setAccessible lets these helpers reach private fields; owner is null for a static field.
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
