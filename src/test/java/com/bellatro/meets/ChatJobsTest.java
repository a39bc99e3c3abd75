/*
 * Robolectric tests that drive the chat app's screens against the local test server, whose chat
 * relay plays a second user (the pal). setUp makes me and the pal friends and logs the pal into
 * the relay, so every test starts with exactly one friend. says() pushes a message through the
 * relay and waits until the app has stored it, and palGets() polls the relay for what the app
 * sent. Every activity opened through open() is destroyed in reverse order in tearDown before the
 * server is settled. Each test then checks the outcome through the database, adapters, toasts,
 * notifications or the media shadows.
 */
package com.bellatro.meets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellatro.meets.activity.ChatActivity;
import com.bellatro.meets.activity.ContactsListActivity;
import com.bellatro.meets.activity.FriendInfoActivity;
import com.bellatro.meets.activity.InviteActivity;
import com.bellatro.meets.activity.PicturePreviewActivity;
import com.bellatro.meets.activity.VideoCallActivity;
import com.bellatro.meets.base.MyApplication;
import com.bellatro.meets.db.DBHelper;
import com.bellatro.meets.modle.FriendList;
import com.bellatro.meets.modle.User;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.EmojiUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The chat jobs: a second user (pal) is played through the server's chat relay. */
@RunWith(AppTestRunner.class)
public class ChatJobsTest {
    /**
     * The logged-in user; its token authenticates the friend requests and its hx_username is the
     * address every relayed message is sent to.
     */
    private User me;
    /**
     * The pal's server record from newUser plus its nickname; its hx_username and hx_password log
     * it into the relay, and its token accepts the friend request.
     */
    private JsonObject pal;
    /**
     * The pal as it appears in my friend list; passed as the "friend" extra whenever a chat is
     * opened.
     */
    private FriendList.Friend friend;
    /**
     * Every controller built by open(), kept in opening order so tearDown can destroy them newest
     * first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        TestServer.get();
        me = TestServer.loggedIn("小明", "1");
        pal = newPal("小红");
        TestServer.post("api/friend/signup", me.token, "friend_id", s(pal, "userid"));
        TestServer.post("api/friend/operate", s(pal, "token"), "friend_id", me.userid, "action", "pass");
        TestServer.post("chat/login", null, "username", s(pal, "hx_username"), "password", s(pal, "hx_password"));
        // Takes index 0 because the pal is the only friend this setup creates.
        friend = new Gson().fromJson(TestServer.post("api/friend/user_list", me.token).get("data"), FriendList.class).getUsers().get(0);
    }

    /**
     * Tears down in reverse so a screen opened over another (a chat over home) is destroyed before
     * the one under it, then lets the server settle between tests.
     */
    @After
    public void tearDown() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        TestServer.settle();
    }

    /**
     * JsonObject.get returns null for a missing key, so a missing field fails here with a
     * NullPointerException rather than an empty string.
     */
    private static String s(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    /**
     * Sets the nickname and sex "2" on the server, then copies the nickname into the local record
     * because says() reads it from there to build the sender attribute.
     */
    private static JsonObject newPal(String nickname) {
        JsonObject u = TestServer.newUser();
        TestServer.post("api/user/upt_ziliao", s(u, "token"), "user_id", s(u, "userid"), "nickname", nickname, "sex", "2");
        u.addProperty("nickname", nickname);
        return u;
    }

    /**
     * The per-user attribute the app expects in a message's attr, keyed by hx username: nickname,
     * an empty image and the user id.
     */
    private static JsonObject who(String nickname, String userid) {
        JsonObject o = new JsonObject();
        o.addProperty("hx_nickname", nickname);
        o.addProperty("hx_image", "");
        o.addProperty("hx_userid", userid);
        return o;
    }

    /** The pal sends me a message in the chat stand-in's JSON form and the app stores it. */
    private void says(JsonObject from, String type, JsonObject body) {
        String hx = s(from, "hx_username");
        int unread = DBHelper.getInstance().getUnReadCount(hx);
        JsonObject attr = new JsonObject();
        attr.add(hx, who(s(from, "nickname"), s(from, "userid")));
        attr.add(me.hx_username, who(me.nickname, me.userid));
        sends(from, type, body, attr);
        TestServer.waitFor(() -> DBHelper.getInstance().getUnReadCount(hx) > unread);
        long settled = System.currentTimeMillis() + 30;
        TestServer.waitFor(() -> System.currentTimeMillis() > settled);
        idle();
    }

    /**
     * Builds the relay envelope (random id, sender, receiver, time, type, body, attr) and posts
     * the whole envelope as a string in the "body" field; attr may be empty, which the
     * missing-sender tests rely on.
     */
    private void sends(JsonObject from, String type, JsonObject body, JsonObject attr) {
        String hx = s(from, "hx_username");
        JsonObject m = new JsonObject();
        m.addProperty("id", UUID.randomUUID().toString());
        m.addProperty("from", hx);
        m.addProperty("to", me.hx_username);
        m.addProperty("time", System.currentTimeMillis());
        m.addProperty("type", type);
        m.add("body", body);
        m.add("attr", attr);
        TestServer.post("chat/send", null, "from", hx, "to", me.hx_username, "body", m.toString());
    }

    private void says(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("msg", text);
        says(pal, "TXT", body);
    }

    /** The next message the pal receives from me through the relay. */
    private JsonObject palGets() {
        JsonArray[] got = {null};
        TestServer.waitFor(() -> (got[0] = TestServer.post("chat/poll", null, "user", s(pal, "hx_username"))
                .getAsJsonArray("data")).size() > 0);
        return JsonParser.parseString(got[0].get(0).getAsJsonObject().get("body").getAsString()).getAsJsonObject();
    }

    /**
     * setup() takes the activity through create, start and resume before the controller is
     * recorded for tearDown.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c;
    }

    private ChatActivity chat() {
        return open(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("friend", friend)).get();
    }

    /**
     * Runs everything queued on the main looper, so posted UI work finishes before an assertion.
     */
    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static ListView list(ChatActivity chat) {
        return chat.findViewById(R.id.chatList);
    }

    /**
     * Asks the adapter for a fresh view with no convertView, so a row can be inspected even if the
     * list has not laid it out; it also runs the adapter's binding, which the voice tests use to
     * trigger downloads.
     */
    private static View row(ChatActivity chat, int i) {
        ListView list = list(chat);
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The home page (VideoCallActivity with UserStyleFragment) where the logged-in app runs. */
    private Activity home() {
        Activity a = open(VideoCallActivity.class, null).get();
        TestServer.waitFor(() -> a.findViewById(R.id.userstyle_contacts) != null);
        return a;
    }

    /**
     * Clicks, checks that the started activity is the expected class, and opens it with the very
     * intent the app built, so extras pass through unchanged.
     */
    private <T extends Activity> T follow(Activity from, int clickId, Class<T> type) {
        from.findViewById(clickId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next).get();
    }

    /**
     * Looks only at fields declared on the object's own runtime class, not its superclasses;
     * fieldOf covers the SwipeRefreshLayout case.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The chat's record-timer threads now running. */
    private static List<Thread> timers() {
        // Scans every live thread's stack for a frame in one of ChatActivity's nested or anonymous
        // classes (names with "$"), adding each thread once.
        List<Thread> found = new ArrayList<>();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : e.getValue()) {
                if (f.getClassName().startsWith(ChatActivity.class.getName() + "$") && !found.contains(e.getKey())) {
                    found.add(e.getKey());
                }
            }
        }
        return found;
    }

    /**
     * Builds a single-pointer event with downTime 0 and metaState 0 and dispatches it straight to
     * the view, skipping any parent interception.
     */
    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void openingAChatFromAFriendsProfileShowsTheHistoryAndLeavingMarksItRead() {
        // Two received messages leave an unread count of 2 that the chat must show and, once left,
        // clear.
        says("你好");
        says("在吗");
        Activity friends = follow(home(), R.id.userstyle_friend, com.bellatro.meets.activity.FriendActivity.class);
        ListView rows = friends.findViewById(R.id.country_lvcountry);
        TestServer.waitFor(() -> rows.getAdapter().getCount() == 2);
        // Clicks position 1 of the friend list once it has two items.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
        Activity info = open(FriendInfoActivity.class, shadowOf(friends).getNextStartedActivity()).get();
        // Built directly rather than through open(), so this test destroys it itself and can check
        // the count right after leaving.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                clickAndFollow(info, R.id.ui_chat)).setup();
        // Starting the chat from the profile finishes the profile screen.
        assertTrue(info.isFinishing());
        assertEquals("小红", text(chat.get(), R.id.title));
        assertEquals(2, list(chat.get()).getAdapter().getCount());
        // Still 2 while the chat is open; the messages are marked read only when the chat is
        // destroyed.
        assertEquals(2, DBHelper.getInstance().getAllUnReadCount());
        chat.pause().stop().destroy();
        assertEquals(0, DBHelper.getInstance().getAllUnReadCount());
    }

    private static Intent clickAndFollow(Activity from, int id) {
        from.findViewById(id).performClick();
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void aTextWithEmojiIsStoredShownOnMySideAndReachesTheFriend() {
        // control_one opens the emoji panel; the caret is put between "a" and "b" so insertion at
        // the caret can be checked.
        ChatActivity chat = chat();
        chat.findViewById(R.id.control_one).performClick();
        idle();
        EditText input = chat.findViewById(R.id.chatContent);
        input.setText("ab");
        input.setSelection(1);
        GridView grid = chat.findViewById(R.id.emojiGrid);
        String smile = EmojiUtils.getNameArray().get(0);
        // The first grid item inserts that emoji's name at the caret, moves the caret just past
        // it, and shows it as one ImageSpan.
        grid.performItemClick(null, 0, 0);
        assertEquals("a" + smile + "b", input.getText().toString());
        assertEquals(1 + smile.length(), input.getSelectionStart());
        assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
        // The last grid item acts as delete and removes the whole emoji name before the caret in
        // one step, leaving "ab".
        grid.performItemClick(null, grid.getCount() - 1, 0);
        assertEquals("ab", input.getText().toString());

        input.setText("hi" + smile);
        // Sending clears the input, shows the message on my (right) side with the emoji still
        // rendered as an image, and stores it once.
        chat.findViewById(R.id.send).performClick();
        assertEquals("", input.getText().toString());
        View row = row(chat, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.rightView).getVisibility());
        assertEquals(1, ((Spanned) ((TextView) row.findViewById(R.id.rightContentText)).getText())
                .getSpans(0, 2 + smile.length(), ImageSpan.class).length);
        assertEquals(1, DBHelper.getInstance().getAllMessage(friend.getHx_username()).size());

        // The relayed copy carries the raw text with the emoji name, plus attr entries for both
        // sides keyed by hx username: my nickname and user id, and the friend's nickname.
        JsonObject got = palGets();
        assertEquals("hi" + smile, got.getAsJsonObject("body").get("msg").getAsString());
        JsonObject mine = got.getAsJsonObject("attr").getAsJsonObject(me.hx_username);
        assertEquals("小明", s(mine, "hx_nickname"));
        assertEquals(me.userid, s(mine, "hx_userid"));
        assertEquals("小红", s(got.getAsJsonObject("attr").getAsJsonObject(friend.getHx_username()), "hx_nickname"));
    }

    @Test
    public void aVoiceMessageIsRecordedAndSentAndACancelStopsTheRecorder() throws Exception {
        // Threads already running before the chat opens are excluded, so exactly one new
        // record-timer thread must appear.
        List<Thread> before = timers();
        ChatActivity chat = chat();
        // control_two switches the input to the voice panel, which starts the timer thread.
        chat.findViewById(R.id.control_two).performClick();
        idle();
        View voice = chat.findViewById(R.id.voiceLayout);
        List<Thread> timers = new ArrayList<>();
        TestServer.waitFor(() -> {
            timers.clear();
            timers.addAll(timers());
            timers.removeAll(before);
            return timers.size() == 1;
        });
        // After 100 ms the timer should be in a timed sleep, not busy or finished.
        Thread.sleep(100);
        assertEquals(Thread.State.TIMED_WAITING, timers.get(0).getState());
        // Presses at the voice area's centre; the later move to (1,1) leaves it, which the app
        // treats as a cancel gesture.
        float x = MyApplication.getWidth() / 2f, y = voice.getHeight() / 2f;
        touch(voice, MotionEvent.ACTION_DOWN, x, y);
        // Read right after the press, since the press is when the recorder is in place and the
        // cancel check needs this instance.
        MediaRecorder recorder = (MediaRecorder) field(chat, "mRecorder");
        touch(voice, MotionEvent.ACTION_MOVE, 1, 1);
        assertEquals("松开手指取消发送", text(chat, R.id.tips));
        // Releasing outside cancels: a toast, a released recorder and no message in the list.
        touch(voice, MotionEvent.ACTION_UP, 1, 1);
        assertEquals("已取消发送", ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(0, list(chat).getAdapter().getCount());

        touch(voice, MotionEvent.ACTION_DOWN, x, y);
        // Held for 1.3 s at the centre so the clip has a length; the relayed len must be between 1
        // and 3 seconds.
        Thread.sleep(1300);
        touch(voice, MotionEvent.ACTION_UP, x, y);
        assertEquals(1, list(chat).getAdapter().getCount());
        JsonObject got = palGets();
        assertEquals("VOICE", s(got, "type"));
        int length = got.getAsJsonObject("body").get("len").getAsInt();
        assertTrue(length >= 1 && length <= 3);
        // The relayed url must be downloadable from the server (HTTP 200).
        assertEquals("200", String.valueOf(new OkHttpClient().newCall(new Request.Builder()
                .url(s(got.getAsJsonObject("body"), "url")).build()).execute().code()));
        // The row formats a length below 10 seconds as "0:0" plus the digit, e.g. len 2 shows
        // "0:02".
        assertEquals("0:0" + length, ((TextView) row(chat, 0).findViewById(R.id.rightVoiceLength)).getText().toString());
        // The chat is the only controller opened in this test, so index 0 is the chat; destroying
        // it must end the timer thread within 2 s.
        opened.remove(0).pause().stop().destroy();
        timers.get(0).join(2000);
        assertFalse(timers.get(0).isAlive());
    }

    @Test
    public void aReceivedVoiceIsDownloadedOnceAndPlays() throws Exception {
        // Uploads five bytes to the server's chat/file endpoint under a unique name; the reply's
        // data.url is where the app will download the clip from.
        byte[] sound = "voice".getBytes("UTF-8");
        String url = JsonParser.parseString(new OkHttpClient().newCall(new Request.Builder()
                .url(System.getProperty("meets.server") + "chat/file?name=pal" + System.nanoTime() + ".amr")
                .post(RequestBody.create(MediaType.parse("application/octet-stream"), sound)).build())
                .execute().body().string()).getAsJsonObject().getAsJsonObject("data").get("url").getAsString();
        JsonObject body = new JsonObject();
        body.addProperty("url", url);
        // The cache file name is the url's last path segment.
        body.addProperty("file", url.substring(url.lastIndexOf('/') + 1));
        body.addProperty("len", 3);
        says(pal, "VOICE", body);
        // Debug mode makes the app log under the "WeLook" tag, which this test counts to see how
        // many downloads ran.
        Contacts.setDebug(true);
        ChatActivity chat = chat();
        // Binding the same row three times must still cause only one download.
        for (int i = 0; i < 3; i++) {
            row(chat, 0);
        }
        File file = new File(Contacts.getChatCacheDir(), s(body, "file"));
        // The download is done once the cached file holds all five bytes.
        TestServer.waitFor(() -> file.length() == sound.length);
        idle();
        Contacts.setDebug(false);
        long downloads = ShadowLog.getLogsForTag("WeLook").stream().filter(l -> l.msg.equals("downloadurl:" + url)).count();
        assertEquals(1, downloads);

        // Tells the shadow player that the cached file is a 3000 ms clip so playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        View row = list(chat).getChildAt(0);
        assertEquals("0:03", ((TextView) row.findViewById(R.id.leftVoiceLength)).getText().toString());
        // Tapping a received clip plays it, which the row shows by selecting its voice icon.
        row.findViewById(R.id.leftContentVoice).performClick();
        idle();
        assertTrue(list(chat).getChildAt(0).findViewById(R.id.leftVoiceIcon).isSelected());
    }

    @Test
    public void aVoiceTheServerNoLongerHasIsNotSaved() {
        // A url under media/0/ for a file that was never uploaded, so the server cannot serve it.
        String name = "gone" + System.nanoTime() + ".amr";
        JsonObject body = new JsonObject();
        body.addProperty("url", System.getProperty("meets.server") + "media/0/" + name);
        body.addProperty("file", name);
        body.addProperty("len", 3);
        says(pal, "VOICE", body);
        Contacts.setDebug(true);
        row(chat(), 0);
        // A "path:" log marks the end of the download attempt; only then can the absence of the
        // file be checked.
        TestServer.waitFor(() -> ShadowLog.getLogsForTag("WeLook").stream().anyMatch(l -> l.msg.startsWith("path:")));
        Contacts.setDebug(false);
        assertFalse(new File(Contacts.getChatCacheDir(), name).exists());
    }

    /** The system's media store, which a camera intent with a file target (old target SDK) asks to scan it. */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return new Bundle();
        }

        @Override
        public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void aPictureFromTheCameraOrTheAlbumIsShownScaledAndFullSize() throws Exception {
        // Registered before the chat opens so the camera flow finds a provider for "media".
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ChatActivity chat = chat();
        chat.findViewById(R.id.camera).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivity();
        // The camera click stores the target path in cameraPath; the test writes a 400x800 PNG
        // there to play the camera.
        String photo = (String) field(chat, "cameraPath");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A RESULT_OK from the camera sends the photo as an IMAGE message and shows it on my side.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        JsonObject got = palGets();
        assertEquals("IMAGE", s(got, "type"));
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.rightContentImage).getVisibility());

        chat.findViewById(R.id.album).performClick();
        Intent album = shadowOf(chat).getNextStartedActivity();
        // A cancelled album pick must not remove the earlier camera file.
        shadowOf(chat).receiveResult(album, Activity.RESULT_CANCELED, null);
        assertTrue(new File(photo).exists());
        // The album result carries the picture as a Bitmap in the "data" extra; it is sent as a
        // second IMAGE, giving two rows.
        shadowOf(chat).receiveResult(album, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
        assertEquals("IMAGE", s(palGets(), "type"));
        assertEquals(2, list(chat).getAdapter().getCount());

        // The pal sends my first image back, so the reopened chat has three rows and the received
        // one is at index 2 on the left.
        says(pal, "IMAGE", got.getAsJsonObject("body"));
        chat = chat();
        View row = row(chat, 2);
        ViewGroup.LayoutParams size = row.findViewById(R.id.leftContentImage).getLayoutParams();
        // The received image is sized to at most two fifths of the screen width, with both sides
        // positive.
        assertTrue(size.width > 0 && size.width <= MyApplication.getWidth() * 2 / 5 && size.height > 0);
        // Tapping the image row opens the preview with the image's url.
        row.performClick();
        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(PicturePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(s(got.getAsJsonObject("body"), "url"), preview.getStringExtra("url"));
        open(PicturePreviewActivity.class, preview);
    }

    @Test
    public void pullingLoadsTheTwentyBeforeTheOldestShownThenSaysThereAreNoMore() throws Exception {
        // Twenty-five received messages, m1 to m25.
        for (int i = 1; i <= 25; i++) {
            says("m" + i);
        }
        ChatActivity chat = chat();
        ListView list = list(chat);
        // The chat first shows only the latest twenty, so the oldest shown is m6 (25 − 20 + 1).
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("m6", ((EMTextMessageBody) ((EMMessage) list.getAdapter().getItem(0)).getBody()).getMessage());
        SwipeRefreshLayout swipe = chat.findViewById(R.id.mSwipeRefreshLayout);
        // The refresh listener is read by reflection and called directly, in place of a pull
        // gesture.
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) fieldOf(swipe, "mListener");
        // One pull loads the five older messages above the shown ones, leaving all 25 in order m1
        // to m25.
        refresh.onRefresh();
        assertEquals(25, list.getAdapter().getCount());
        for (int i = 0; i < 25; i++) {
            assertEquals("m" + (i + 1), ((EMTextMessageBody) ((EMMessage) list.getAdapter().getItem(i)).getBody()).getMessage());
        }
        // With nothing older left, a second pull only shows the "no more" toast and the count
        // stays 25.
        refresh.onRefresh();
        assertEquals("没有更多的纪录了", ShadowToast.getTextOfLatestToast());
        assertEquals(25, list.getAdapter().getCount());
    }

    /**
     * Unlike field(), looks the field up on SwipeRefreshLayout itself, where mListener is
     * declared.
     */
    private static Object fieldOf(Object o, String name) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void aMessageArrivingWhileTheChatIsOpenAppearsAtOnce() {
        // Home is opened first so the chat runs over the logged-in home screen.
        home();
        ChatActivity chat = chat();
        // The chat is the last controller opened, so it is the newest entry.
        ActivityController<?> shown = opened.get(opened.size() - 1);
        says("刚到");
        // The open chat must show the new message without being reopened.
        TestServer.waitFor(() -> list(chat).getAdapter().getCount() == 1);
        idle();
        assertEquals("刚到", ((TextView) list(chat).getChildAt(0).findViewById(R.id.leftContentText)).getText().toString());
        // showChatNotifi is off while the chat is in front, on after it is paused and stopped, and
        // off again once it comes back.
        assertFalse(Contacts.showChatNotifi);
        shown.pause().stop();
        assertTrue(Contacts.showChatNotifi);
        shown.restart().resume();
        assertFalse(Contacts.showChatNotifi);
    }

    @Test
    public void theConversationListShowsOpensDeletesAndNotifies() {
        // Two senders, 小红 first and then 小兰, so the conversation list can be checked for order.
        says("第一句");
        JsonObject other = newPal("小兰");
        JsonObject body = new JsonObject();
        body.addProperty("msg", "图");
        says(other, "TXT", body);
        Activity a = home();
        ContactsListActivity contacts = follow(a, R.id.userstyle_contacts, ContactsListActivity.class);
        android.support.v7.widget.RecyclerView rows = contacts.findViewById(R.id.contactList);
        idle();
        // Newest conversation first: 小兰, who spoke last, is row 0 and 小红 is row 1.
        assertEquals(2, rows.getAdapter().getItemCount());
        View first = rows.getChildAt(0);
        assertEquals("小兰", ((TextView) first.findViewById(R.id.userName)).getText().toString());
        View second = rows.getChildAt(1);
        assertEquals("小红", ((TextView) second.findViewById(R.id.userName)).getText().toString());
        assertEquals("第一句", ((TextView) second.findViewById(R.id.messageContent)).getText().toString());
        assertEquals("1", ((TextView) second.findViewById(R.id.newMessageCount)).getText().toString());
        // The time text ends with "日", the day marker of the list's date format.
        assertTrue(((TextView) second.findViewById(R.id.messageTime)).getText().toString().endsWith("日"));

        // Tapping a row's content opens the chat with that friend as a parcel, carrying hx
        // username and nickname.
        second.findViewById(R.id.viewContent).performClick();
        Intent open = shadowOf(contacts).getNextStartedActivity();
        FriendList.Friend f = open.getParcelableExtra("friend");
        assertEquals(friend.getHx_username(), f.getHx_username());
        assertEquals("小红", f.getNickname());

        // A new message from 小红 moves her row to the top with 2 unread and posts exactly one
        // notification.
        says("第二句");
        idle();
        assertEquals("2", ((TextView) rows.getChildAt(0).findViewById(R.id.newMessageCount)).getText().toString());
        NotificationManager nm = (NotificationManager) contacts.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        // The notification's pending intent opens a ChatActivity titled with the sender's
        // nickname.
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("小红", text(open(ChatActivity.class, tap).get(), R.id.title));

        // A row is swiped open by scrolling it its full width and releasing; its delete button
        // then removes the conversation from both list and database.
        View swiped = rows.getChildAt(0);
        swiped.scrollTo(swiped.getWidth(), 0);
        touch(swiped, MotionEvent.ACTION_UP, 0, 0);
        swiped.findViewById(R.id.contactDelete).performClick();
        idle();
        assertEquals(1, rows.getAdapter().getItemCount());
        assertNull(DBHelper.getInstance().getLastMessage(friend.getHx_username()));
    }

    @Test
    public void theInviteScreenOpensItsPanelsAndChecksTheExchangeCode() {
        InviteActivity invite = follow(home(), R.id.userstyle_invite, InviteActivity.class);
        invite.findViewById(R.id.exchange).performClick();
        View panel = invite.findViewById(R.id.exchange_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.findViewById(R.id.finish).performClick();
        assertEquals("兑换码不能为空!", ShadowToast.getTextOfLatestToast());
        EditText code = invite.findViewById(R.id.exchange_code);
        code.setText("ABC123");
        panel.findViewById(R.id.finish).performClick();
        assertEquals("提交成功，请等待处理!", ShadowToast.getTextOfLatestToast());
        assertEquals("", code.getText().toString());
        invite.findViewById(R.id.pop_bg).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        invite.findViewById(R.id.rule).performClick();
        assertEquals(View.VISIBLE, invite.findViewById(R.id.content).getVisibility());
        invite.findViewById(R.id.pop_bg).performClick();
        assertEquals(View.GONE, invite.findViewById(R.id.content).getVisibility());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void unreadCountsCountReceivedMessagesOnlyAndShow99PlusFromNinetyNine() {
        JsonObject body = new JsonObject();
        body.addProperty("msg", "嗨");
        // Ninety-seven messages go out with an empty attr and no wait between them; the wait that
        // follows checks that all 97 were stored.
        for (int i = 0; i < 97; i++) {
            sends(pal, "TXT", body, new JsonObject());
        }
        TestServer.waitFor(() -> DBHelper.getInstance().getUnReadCount(friend.getHx_username()) == 97);
        says("第98句");
        // The chat is opened and a reply is sent while it stays open, so nothing is marked read
        // yet.
        ChatActivity chat = chat();
        ((EditText) chat.findViewById(R.id.chatContent)).setText("回复");
        chat.findViewById(R.id.send).performClick();
        // 98, not 99: my own reply does not count as unread.
        assertEquals(98, DBHelper.getInstance().getAllUnReadCount());
        Activity a = home();
        assertEquals("98", text(a, R.id.userstyle_unread));
        ContactsListActivity contacts = follow(a, R.id.userstyle_contacts, ContactsListActivity.class);
        android.support.v7.widget.RecyclerView rows = contacts.findViewById(R.id.contactList);
        idle();
        assertEquals("98", ((TextView) rows.getChildAt(0).findViewById(R.id.newMessageCount)).getText().toString());
        // At 99 unread the row shows "99+" instead of the number.
        says("第99句");
        idle();
        assertEquals("99+", ((TextView) rows.getChildAt(0).findViewById(R.id.newMessageCount)).getText().toString());
    }

    @Test
    public void aMessageWithoutTheSendersAttributeShowsTheChatNameAndPostsNoNotification() {
        // The conversation list is open before the message arrives, so it must update live.
        ContactsListActivity contacts = follow(home(), R.id.userstyle_contacts, ContactsListActivity.class);
        JsonObject body = new JsonObject();
        body.addProperty("msg", "无名");
        // An empty attr means the message carries no nickname for the sender.
        sends(pal, "TXT", body, new JsonObject());
        TestServer.waitFor(() -> DBHelper.getInstance().getUnReadCount(friend.getHx_username()) == 1);
        idle();
        android.support.v7.widget.RecyclerView rows = contacts.findViewById(R.id.contactList);
        // Without the sender's attribute the row falls back to the hx username as its name, and no
        // notification is posted.
        assertEquals(friend.getHx_username(), ((TextView) rows.getChildAt(0).findViewById(R.id.userName)).getText().toString());
        NotificationManager nm = (NotificationManager) contacts.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
        // the row still shows the message and can be deleted
        assertEquals("无名", ((TextView) rows.getChildAt(0).findViewById(R.id.messageContent)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.contactDelete).performClick();
        idle();
        assertEquals(0, rows.getAdapter().getItemCount());
        assertNull(DBHelper.getInstance().getLastMessage(friend.getHx_username()));
    }

    @Test
    public void aPressWhileTheChatFolderIsUnusableRecordsAndSendsNothing() throws Exception {
        // Empties the chat cache folder, since File.delete removes only an empty directory, then
        // puts a plain file in its place so nothing can be written there.
        File dir = new File(Contacts.getChatCacheDir());
        for (File f : dir.listFiles()) {
            f.delete();
        }
        assertTrue(dir.delete() && dir.createNewFile());
        try {
            ChatActivity chat = chat();
            chat.findViewById(R.id.control_two).performClick();
            idle();
            View voice = chat.findViewById(R.id.voiceLayout);
            float x = MyApplication.getWidth() / 2f, y = voice.getHeight() / 2f;
            touch(voice, MotionEvent.ACTION_DOWN, x, y);
            // A press and release with no usable folder adds no row and puts the tip back to
            // "按下录音".
            touch(voice, MotionEvent.ACTION_UP, x, y);
            assertEquals(0, list(chat).getAdapter().getCount());
            assertEquals("按下录音", text(chat, R.id.tips));
        } finally {
            // Removes the placeholder file whether or not the assertions passed.
            dir.delete();
        }
    }

    @Test
    public void aPlayingClipKeepsPlayingOnRebindsAnotherRowPlaysOnTapAndLeavingStopsIt() throws Exception {
        // Two empty files stand in as voice clips, each registered with the shadow player as 60 s
        // long, then imported as sent voice messages.
        List<EMMessage> clips = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            File f = new File(Contacts.getChatCacheDir(), "clip" + i + ".amr");
            assertTrue(f.createNewFile());
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    android.net.Uri.parse(f.getAbsolutePath())), new ShadowMediaPlayer.MediaInfo(60000, 0));
            clips.add(EMMessage.createVoiceSendMessage(f.getAbsolutePath(), 60, friend.getHx_username()));
        }
        com.hyphenate.chat.EMClient.getInstance().chatManager().importMessages(clips);
        ChatActivity chat = chat();
        ListView list = list(chat);
        // Tapping the first clip starts the adapter's shared mMediaPlayer.
        list.getChildAt(0).findViewById(R.id.rightContentVoice).performClick();
        idle();
        android.media.MediaPlayer first = (android.media.MediaPlayer) field(list.getAdapter(), "mMediaPlayer");
        assertTrue(first.isPlaying());
        ((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        idle();
        assertTrue(first == field(list.getAdapter(), "mMediaPlayer") && first.isPlaying());
        assertTrue(list.getChildAt(0).findViewById(R.id.rightVoiceIcon).isSelected());
        // Tapping the other clip ends the first player and plays the second with a new player,
        // moving the selection to row 1.
        list.getChildAt(1).findViewById(R.id.rightContentVoice).performClick();
        idle();
        android.media.MediaPlayer second = (android.media.MediaPlayer) field(list.getAdapter(), "mMediaPlayer");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(second != null && second.isPlaying());
        assertTrue(list.getChildAt(1).findViewById(R.id.rightVoiceIcon).isSelected());
        assertFalse(list.getChildAt(0).findViewById(R.id.rightVoiceIcon).isSelected());
        // The chat is the only controller opened here; destroying it must end the playing clip.
        opened.remove(0).pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    @Test
    public void theConversationListTakesMessagesFromTheChatThreadAndRebindsRowsClosed() throws Exception {
        // A conversation is present before the list opens, and a second sender's arrives while it
        // is open.
        says("第一句");
        ContactsListActivity contacts = follow(home(), R.id.userstyle_contacts, ContactsListActivity.class);
        android.support.v7.widget.RecyclerView rows = contacts.findViewById(R.id.contactList);
        idle();
        JsonObject other = newPal("小兰");
        JsonObject body = new JsonObject();
        body.addProperty("msg", "图");
        says(other, "TXT", body);
        assertEquals(2, rows.getAdapter().getItemCount());
        View open = rows.getChildAt(0);
        // Row 0 is swiped open; the next message must rebind every row with its delete button
        // closed (scroll 0).
        open.scrollTo(open.getWidth(), 0);
        touch(open, MotionEvent.ACTION_UP, 0, 0);
        says("第二句");
        assertEquals(0, rows.getChildAt(0).getScrollX());
        assertEquals(0, rows.getChildAt(1).getScrollX());
        // After the rebind, a tap on a row opens the chat again rather than acting on a swiped
        // state.
        rows.getChildAt(0).findViewById(R.id.viewContent).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());

        // The list's own message listener, read by reflection, is called from a separate thread,
        // as the chat service would call it.
        com.hyphenate.EMMessageListener listener = (com.hyphenate.EMMessageListener) field(contacts, "messageListener");
        List<EMMessage> got = new ArrayList<>();
        got.add(DBHelper.getInstance().getLastMessage(friend.getHx_username()));
        // 小兰's conversation is deleted from the database first, so the refreshed list must show
        // only the one left.
        DBHelper.getInstance().delete(s(other, "hx_username"));
        // The array lets the thread hand back anything it throws, so the test fails on an error
        // raised off the main thread.
        Throwable[] failed = {null};
        Thread sdk = new Thread(() -> {
            try {
                listener.onMessageReceived(got);
            } catch (Throwable t) {
                failed[0] = t;
            }
        });
        sdk.start();
        sdk.join();
        assertNull(failed[0]);
        // The list is updated on the main looper, so it is drained before the row count is
        // checked.
        idle();
        assertEquals(1, rows.getAdapter().getItemCount());
    }
}
