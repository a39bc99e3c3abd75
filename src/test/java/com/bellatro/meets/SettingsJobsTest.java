/*
 * Tests the settings screen, reached by opening the home screen, clicking its settings entry and
 * building SettingActivity from the intent that click started, against the local test server.
 * setUp logs in a user with a fixed signature and birthday on both the server and the app and
 * registers a stub media provider. Every activity built through open() is recorded so tearDown can
 * destroy it. Pages that settings starts are run by building them from the started intents, and
 * their results are handed back with receiveResult. Asynchronous effects are awaited with
 * TestServer.waitFor, and the private progress dialog is read by reflection.
 */
package com.bellatro.meets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bellatro.meets.activity.EditSignActivity;
import com.bellatro.meets.activity.EditUserNameActivity;
import com.bellatro.meets.activity.LauncherActivity;
import com.bellatro.meets.activity.SettingActivity;
import com.bellatro.meets.activity.VideoCallActivity;
import com.bellatro.meets.activity.WebActivity;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.modle.User;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.MySharedPreferencesTools;
import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The settings page's jobs, reached from the home page's settings entry, against the local server. */
@RunWith(AppTestRunner.class)
public class SettingsJobsTest {
    /**
     * The logged-in user, with the signature and birthday setUp gives it; its token and id are
     * used for server checks.
     */
    private User user;
    /**
     * Controllers in build order; openSettings builds the home screen first, so index 0 is always
     * that screen.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        TestServer.get();
        // Registers MediaScanner under the authority the platform media store uses.
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        // Clears the stored upload-token expiry so no token setting carries over between tests.
        MySharedPreferencesTools.getInstance().setQiniu_token_end_time("");
        user = TestServer.loggedIn("小红", "2");
        user.signature = "你好";
        // Birthday in seconds since the epoch at local midnight, as seconds() computes it.
        user.birthday = String.valueOf(seconds(2001, 4, 10));
        TestServer.post("api/user/upt_signature", user.token, "signature", user.signature);
        TestServer.post("api/user/upt_birthday", user.token, "birthday", user.birthday);
        // The app-side current user is made to match the server profile.
        MyApplication.setUser(user);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        // Waits for the server to settle before the next test.
        TestServer.settle();
    }

    @Test
    public void pageShowsTheStoredProfile() throws Exception {
        // 2048 bytes here plus the cache journal make 2079 bytes, and 2079 / 1024 is about 2.03.
        Files.write(new File(Contacts.getImageCacheDir(), "a").toPath(), new byte[2048]);
        SettingActivity s = openSettings();
        assertEquals("设置", text(s, R.id.title));
        assertEquals("小红", text(s, R.id.username));
        assertEquals("女", text(s, R.id.sex));
        assertEquals("2001年04月10日", text(s, R.id.birthday));
        assertEquals("你好", text(s, R.id.sign));
        // with the image cache's 31-byte journal
        assertEquals("2.03KB", text(s, R.id.cache));
        assertEquals("V1.5.0-7", text(s, R.id.version_tv));
        // The stored birthday is in April, so the day picker stops at 30.
        assertEquals(30, ((NumberPicker) s.findViewById(R.id.picker_day)).getMaxValue());
    }

    @Test
    public void nicknameAndSignatureEditsComeBack() {
        SettingActivity s = openSettings();
        s.findViewById(R.id.usernamelayout).performClick();
        // The edit helper runs the nickname page and hands its result back to settings.
        edit(s, EditUserNameActivity.class, R.id.username, "小花", "username");
        assertEquals("小花", text(s, R.id.username));
        assertEquals("小花", MySharedPreferencesTools.getInstance().getNickName());
        s.findViewById(R.id.signlayout).performClick();
        edit(s, EditSignActivity.class, R.id.sign, "今天很好", "sign");
        assertEquals("今天很好", text(s, R.id.sign));
        // The server profile must hold both saved edits.
        JsonObject me = TestServer.post("api/user/user_info", user.token, "user_id", user.userid)
                .getAsJsonObject("data").getAsJsonArray("users").get(0).getAsJsonObject();
        assertEquals("小花", me.get("nickname").getAsString());
        assertEquals("今天很好", me.get("signature").getAsString());
    }

    @Test
    public void sexAndBirthdayPickersStoreAndShow() {
        SettingActivity s = openSettings();
        s.findViewById(R.id.sexlayout).performClick();
        // Picker value 1 is saved as sex "1".
        turn(s, R.id.picker_sex, 1);
        s.findViewById(R.id.sexfinish).performClick();
        TestServer.waitFor(() -> "男".equals(text(s, R.id.sex)));
        assertEquals("性别修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1", MySharedPreferencesTools.getInstance().getSex());
        // Finishing hides the picker panel.
        assertEquals(View.GONE, s.findViewById(R.id.choicelayout).getVisibility());

        s.findViewById(R.id.birthlayout).performClick();
        turn(s, R.id.picker_year, 2000);
        turn(s, R.id.picker_month, 2);
        turn(s, R.id.picker_day, 15);
        s.findViewById(R.id.birthdayfinish).performClick();
        // The shown date after an edit has no zero padding, unlike the stored profile at 617.
        TestServer.waitFor(() -> "2000年2月15日".equals(text(s, R.id.birthday)));
        assertEquals("生日修改成功", ShadowToast.getTextOfLatestToast());
        // Stored back as seconds at local midnight, the same way setUp builds it.
        assertEquals(String.valueOf(seconds(2000, 2, 15)), MyApplication.getCurrentUser().birthday);
        assertEquals("水瓶座", MySharedPreferencesTools.getInstance().getConstellation());
    }

    @Test
    public void pickersGiveEachMonthItsRealDays() {
        SettingActivity s = openSettings();
        NumberPicker day = s.findViewById(R.id.picker_day);
        // February in the stored year 2001 has 28 days; in 2004 it has 29; December has 31;
        // November has 30 and keeps 30 when the year goes back to 2001.
        turn(s, R.id.picker_month, 2);
        assertEquals(28, day.getMaxValue());
        turn(s, R.id.picker_year, 2004);
        assertEquals(29, day.getMaxValue());
        turn(s, R.id.picker_month, 12);
        assertEquals(31, day.getMaxValue());
        turn(s, R.id.picker_month, 11);
        assertEquals(30, day.getMaxValue());
        turn(s, R.id.picker_year, 2001);
        assertEquals(30, day.getMaxValue());
    }

    @Test
    public void pictureFromAlbumAndCameraIsUploadedAndStored() throws Exception {
        SettingActivity s = openSettings();
        byte[] png = icon();
        s.findViewById(R.id.userimagelayout).performClick();
        assertEquals(View.VISIBLE, s.findViewById(R.id.headlayout).getVisibility());
        s.findViewById(R.id.abulm).performClick();
        Intent pick = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Not written yet, so the first upload finds no file, fails with its toast and closes the
        // progress dialog.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestServer.waitFor(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress(s).isShowing());
        // With the image written, the same result is delivered again and this time uploads.
        Files.write(picked.toPath(), png);
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String albumKey = uploaded(s);
        assertFalse(MySharedPreferencesTools.getInstance().getQiniu_token().isEmpty());

        s.findViewById(R.id.userimagelayout).performClick();
        s.findViewById(R.id.camera).performClick();
        Intent capture = shadowOf(s).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera page writes to the file it was handed in EXTRA_OUTPUT, so the test writes
        // there and returns no data.
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(out.getPath()).toPath(), png);
        shadowOf(s).receiveResult(capture, Activity.RESULT_OK, null);
        String cameraKey = uploaded(s);
        // Each upload gets a new key, and the stored file downloads back byte for byte.
        assertFalse(cameraKey.equals(albumKey));
        assertArrayEquals(png, download(cameraKey));
    }

    @Test
    public void notificationSwitchIsKeptAcrossRestarts() {
        SettingActivity s = openSettings();
        ToggleButton toggle = s.findViewById(R.id.um_notifi_togglebt);
        // The switch starts on.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // The static flag flips at once, while the saved preference is written later and waited
        // for.
        assertFalse(Contacts.showChatNotifi);
        TestServer.waitFor(() -> !RuntimeEnvironment.getApplication().getSharedPreferences(Contacts.getSpName(), 0)
                .getBoolean("um_push_notification", true));
        s.finish();
        // Finishing the page and setting the flag back plays out a restart; reopening must reload
        // the off state from preferences.
        Contacts.showChatNotifi = true;
        SettingActivity again = openSettings();
        assertFalse(Contacts.showChatNotifi);
        ToggleButton toggle2 = again.findViewById(R.id.um_notifi_togglebt);
        assertFalse(toggle2.isChecked());
        toggle2.performClick();
        TestServer.waitFor(() -> MySharedPreferencesTools.getInstance().getum_push_notification());
        assertTrue(Contacts.showChatNotifi);
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        SettingActivity s = openSettings();
        s.findViewById(R.id.versionlayout).performClick();
        // At the server's default version the app is told it is up to date.
        TestServer.waitFor(() -> "已是最新版本！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress(s).isShowing());

        PackageManager pm = s.getPackageManager();
        // The installed package and the archive at the download path are given the same signature.
        Signature[] signers = {new Signature("0a0b0c")};
        shadowOf(pm).getInternalMutablePackageInfo(s.getPackageName()).signatures = signers;
        PackageInfo apk = new PackageInfo();
        apk.packageName = s.getPackageName();
        apk.signatures = signers;
        String path = Contacts.getZipDir() + "/meets.apk";
        shadowOf(pm).setPackageArchiveInfo(path, apk);
        // The server offers version 8 without forcing it.
        TestServer.get().setForceUpdate(8, false, null);
        try {
            s.findViewById(R.id.versionlayout).performClick();
            Dialog d = waitForDialog();
            assertEquals("新版本 8", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
            assertFalse(progress(s).isShowing());
            ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Intent[] install = new Intent[1];
            // Waits for the install intent, which is started on the application rather than the
            // page.
            TestServer.waitFor(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            // Paths are compared in canonical form so differing spellings of one file still match.
            assertEquals(new File(path).getCanonicalPath(), new File(install[0].getData().getPath()).getCanonicalPath());
            assertEquals("meets placeholder apk, version 8", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        } finally {
            // Resets the offer to version 7 so later tests see no update.
            TestServer.get().setForceUpdate(7, false, null);
        }
    }

    @Test
    public void versionComparisonOffersOnlyANewerVersion() {
        SettingActivity s = openSettings();
        // Version 6 is below the app's own 7 shown in the version text, so even a forced offer is
        // not shown.
        TestServer.get().setForceUpdate(6, true, null);
        try {
            s.findViewById(R.id.versionlayout).performClick();
            TestServer.waitFor(() -> "已是最新版本！".equals(ShadowToast.getTextOfLatestToast()));
            // A forced offer of 8 brings a dialog whose positive button exits, and pressing it
            // finishes the page.
            TestServer.get().setForceUpdate(8, true, null);
            s.findViewById(R.id.versionlayout).performClick();
            android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) waitForDialog();
            assertEquals("退出", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestServer.waitFor(s::isFinishing);
        } finally {
            TestServer.get().setForceUpdate(7, false, null);
        }
    }

    @Test
    public void clearingTheCacheEmptiesIt() throws Exception {
        SettingActivity s = openSettings();
        File dir = new File(Contacts.getImageCacheDir());
        // A file added after the page opened must be cleared as well.
        Files.write(new File(dir, "later").toPath(), new byte[3000]);
        s.findViewById(R.id.cachelayout).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Clearing removes every file in the directory, so the size shows as 0KB.
        TestServer.waitFor(() -> dir.listFiles().length == 0);
        assertEquals("0KB", text(s, R.id.cache));
        assertEquals("清理完成", ShadowToast.getTextOfLatestToast());

        // The toast is reset so the second wait sees a fresh toast and not the first one.
        ShadowToast.reset();
        // An empty file still gets cleared and reports completion.
        assertTrue(new File(dir, "empty").createNewFile());
        s.findViewById(R.id.cachelayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestServer.waitFor(() -> "清理完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, dir.listFiles().length);
    }

    @Test
    public void logoutTellsTheServerAndReturnsToTheLauncher() {
        SettingActivity s = openSettings();
        // The home screen that openSettings built first.
        VideoCallActivity home = (VideoCallActivity) opened.get(0).get();
        s.findViewById(R.id.logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestServer.waitFor(() -> s.isFinishing() && home.isFinishing());
        assertTrue(MySharedPreferencesTools.getInstance().getToken().isEmpty());
        assertFalse(EMClient.getInstance().isLoggedInBefore());
        // The server now answers the old token with status 100.
        assertEquals(100, TestServer.post("api/user/user_info", user.token, "user_id", user.userid).get("status").getAsInt());
        assertTrue(startedLauncher());
    }

    @Test
    public void agreementOpensInWebActivity() {
        SettingActivity s = openSettings();
        s.findViewById(R.id.servicelayout).performClick();
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
        // The web page is built from the intent settings started, so it gets the same extras.
        WebActivity web = open(Robolectric.buildActivity(WebActivity.class, i));
        assertEquals("服务条款", text(web, R.id.title));
        assertEquals("https://www.app.example/welcome/user_agreement", shadowOf(web.<android.webkit.WebView>findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void serverRefusalsCloseTheDialogs() throws Exception {
        SettingActivity s = openSettings();
        MySharedPreferencesTools.getInstance().setQiniu_token("stale");
        // Marks a made-up token as unexpired for another 3600 seconds, so it counts as still valid
        // when the upload runs.
        MySharedPreferencesTools.getInstance().setQiniu_token_end_time(String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        s.findViewById(R.id.userimagelayout).performClick();
        s.findViewById(R.id.camera).performClick();
        Intent capture = shadowOf(s).getNextStartedActivity();
        Files.write(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), icon());
        shadowOf(s).receiveResult(capture, Activity.RESULT_OK, null);
        TestServer.waitFor(() -> "头像修改失败,请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress(s).isShowing());
        // The failed upload leaves the stored image empty.
        assertEquals("", MySharedPreferencesTools.getInstance().getUserImage());
        // Cleared so the made-up token is not reused later.
        MySharedPreferencesTools.getInstance().setQiniu_token_end_time("");

        // The token is logged out on the server behind the app's back.
        TestServer.post("api/user/logout", user.token);
        s.findViewById(R.id.sexlayout).performClick();
        // Saving sex with the dead token logs the app out, clears its token and returns to the
        // launcher.
        s.findViewById(R.id.sexfinish).performClick();
        TestServer.waitFor(s::isFinishing);
        assertTrue(MySharedPreferencesTools.getInstance().getToken().isEmpty());
        assertTrue(startedLauncher());
    }

    /** Plays the device's media provider, which hands a camera app's file output back as it is. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Hands back the file path given as arg as a file URI under EXTRA_STREAM, with no
            // copying.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Every other provider call is a no-op that returns null or 0.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private SettingActivity openSettings() {
        VideoCallActivity home = open(Robolectric.buildActivity(VideoCallActivity.class));
        // Waits until the home screen's settings entry exists before clicking it.
        TestServer.waitFor(() -> home.findViewById(R.id.userstyle_setting) != null);
        home.findViewById(R.id.userstyle_setting).performClick();
        Intent i;
        // Other started intents are skipped until the one for the settings page comes up.
        do {
            i = shadowOf(home).getNextStartedActivity();
        } while (!i.getComponent().getClassName().equals(SettingActivity.class.getName()));
        return open(Robolectric.buildActivity(SettingActivity.class, i));
    }

    private <T extends Activity> T open(ActivityController<T> c) {
        // Recorded before setup, so tearDown also reaches a controller whose setup threw.
        opened.add(c);
        return c.setup().get();
    }

    /** An edit page opened by the settings page: the empty field's toast, then a saved value handed back. */
    private void edit(SettingActivity s, Class<? extends Activity> page, int field, String value, String extra) {
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(page.getName(), i.getComponent().getClassName());
        Activity e = open(Robolectric.buildActivity(page, i));
        // Saving with the field empty shows the empty-value toast and keeps the page open.
        e.findViewById(R.id.finish).performClick();
        assertEquals("输入的值不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) e.findViewById(field)).setText(value);
        e.findViewById(R.id.finish).performClick();
        TestServer.waitFor(e::isFinishing);
        assertEquals(value, shadowOf(e).getResultIntent().getStringExtra(extra));
        // The page's own result code and intent go back to settings as the answer to the original
        // request.
        shadowOf(s).receiveResult(i, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
    }

    /** Waits for the upload and upt_userimg; returns the stored key after checking the page and the server. */
    private String uploaded(SettingActivity s) {
        // The progress dialog must already be showing when this is called.
        ProgressDialog p = progress(s);
        assertTrue(p.isShowing());
        // The key before the wait, so the check can see that the upload replaced it.
        String before = MySharedPreferencesTools.getInstance().getUserImage();
        TestServer.waitFor(() -> !p.isShowing());
        String key = MySharedPreferencesTools.getInstance().getUserImage();
        assertFalse(key.isEmpty() || key.equals(before));
        // The dialog's last message shows the upload reached 100%.
        assertEquals("上传中: 100%", shadowOf(p).getMessage().toString());
        assertEquals(key, MyApplication.getCurrentUser().img);
        // The new key must be stored in preferences, the current user and the server profile, and
        // the picker panel must be hidden.
        assertEquals(View.GONE, s.findViewById(R.id.choicelayout).getVisibility());
        JsonObject me = TestServer.post("api/user/user_info", user.token, "user_id", user.userid)
                .getAsJsonObject("data").getAsJsonArray("users").get(0).getAsJsonObject();
        assertEquals(key, me.get("img").getAsString());
        return key;
    }

    private static byte[] download(String key) throws Exception {
        // Downloads from the storage base URL followed by the key.
        try (InputStream in = new java.net.URL(Contacts.base_qiniu_Url + key).openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // Copies in 4096-byte chunks until read returns no bytes.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    private static byte[] icon() throws Exception {
        // The app's own icon resource serves as the image to upload.
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.mipmap.icon02)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    private static Dialog waitForDialog() {
        Dialog[] d = new Dialog[1];
        // Waits until the latest dialog is a showing support-library AlertDialog; the one-slot
        // array carries it out of the lambda.
        TestServer.waitFor(() -> (d[0] = ShadowDialog.getLatestDialog()) instanceof android.support.v7.app.AlertDialog && d[0].isShowing());
        return d[0];
    }

    private static boolean startedLauncher() {
        // Takes started intents off the application one by one until the launcher's shows up, so
        // the intents it passes are used up.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(LauncherActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    private static void turn(Activity a, int picker, int value) {
        // Calls NumberPicker's hidden setValueInternal with notify set to true, so the
        // value-change listener runs as it would for a user scroll.
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, a.findViewById(picker), "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    private static ProgressDialog progress(SettingActivity s) {
        // The page's private progress dialog field.
        return ReflectionHelpers.getField(s, "progressDialog");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static long seconds(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // Clearing first zeroes the time fields so the result is local midnight; the month is
        // 1-based here, Calendar's 0-based, so 2001, 4, 10 sets April 10 2001 and the millis are
        // divided by 1000.
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis() / 1000;
    }
}
