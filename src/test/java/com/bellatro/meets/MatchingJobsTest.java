/*
 * Drives the video-call home screen through random and topic matching against the local test
 * server. Each test calls open(), makes peer users whose server-side match requests give them a
 * channel, then clicks through the screen and uses TestServer.waitFor until the app's user is in
 * that channel or has left it. Peers go into a shared list so close() can take them out of their
 * channels after each test, once dialogs and the screen are gone. Private state of the activity,
 * its matching fragment and its engine is read by reflection to check timers and mute flags. After
 * each click the main looper is idled so posted UI work runs before the assertions.
 */
package com.bellatro.meets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltelor.glassestryon.TrackerFragment;
import com.bellatro.meets.activity.LauncherActivity;
import com.bellatro.meets.activity.SettingActivity;
import com.bellatro.meets.activity.VideoCallActivity;
import com.bellatro.meets.modle.User;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.EventBusManager;
import com.bellatro.meets.uitls.MySharedPreferencesTools;
import com.bellatro.meets.uitls.TimerMeter;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Random and topic matching, the match itself and the actions on the matched person (video-call jobs 3-11). */
@RunWith(AppTestRunner.class)
public class MatchingJobsTest {
    /**
     * Every peer made by peer(), as the six-slot array it describes; close() uses slots 0 and 1 to
     * make each one leave its channel.
     */
    private final List<String[]> peers = new ArrayList<>();
    /**
     * Set only by open(), so close() can tell a test that never opened the screen by the null and
     * skip tearing it down.
     */
    private ActivityController<VideoCallActivity> controller;
    private VideoCallActivity home;
    /**
     * The logged-in app user; its chat name and token are used where a peer talks to the app or
     * the server is asked about it.
     */
    private User me;

    private void open() {
        // Called first so the server is up before any request below.
        TestServer.get();
        // A screen another test left open would still take this test's bus events and match along with it.
        Map<Object, ?> subscribers = ReflectionHelpers.getField(EventBusManager.getInstance().getGlobalEventBus(), "typesBySubscriber");
        // The keys are copied first because destroying a screen may unregister it from the bus,
        // which would change the map while it is being walked.
        for (Object left : new ArrayList<>(subscribers.keySet())) {
            if (left instanceof VideoCallActivity) {
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy((Activity) left);
            }
        }
        // Both values are reset so the wait at the end of open() sees what this screen's own
        // startup sets, not what an earlier test left behind.
        Contacts.canUse = false;
        Contacts.info = "";
        me = TestServer.loggedIn("小明", "1");
        controller = Robolectric.buildActivity(VideoCallActivity.class).setup();
        home = controller.get();
        TestServer.waitFor(() -> Contacts.canUse || !Contacts.info.isEmpty());
    }

    @After
    public void close() {
        // Reopens the matching time window, so a test that closed it does not block matching in
        // later tests.
        TestServer.get().setTimeWindow(true, "");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        // Only a live screen is torn down; the logout test has already destroyed its own.
        if (controller != null && !home.isDestroyed()) {
            leave();
        }
        // Peers leave with no token, by channel and uid.
        for (String[] p : peers) {
            TestServer.post("rtc/leave", null, "channel", p[1], "uid", p[0]);
        }
        TestServer.settle();
    }

    /** Pause and destroy are separate steps on a device: the clear that pausing queues runs in between. */
    private void leave() {
        controller.pause();
        // Running the queued work here lets the clear finish before stop and destroy tear the
        // screen down.
        shadowOf(Looper.getMainLooper()).idle();
        controller.stop().destroy();
    }

    /** A new user with a profile: {userid, channel, token, sex, chat name, nickname}. */
    private String[] peer(String nickname, String sex) {
        JsonObject d = TestServer.newUser();
        // Slot 1, the channel, stays empty until waiting() fills it in.
        String[] p = {d.get("userid").getAsString(), "", d.get("token").getAsString(), sex,
                d.get("hx_username").getAsString(), nickname};
        // The profile is written with the peer's own token from slot 2.
        TestServer.post("api/user/upt_ziliao", p[2], "user_id", p[0], "nickname", nickname, "sex", sex);
        peers.add(p);
        return p;
    }

    /** The peer asks for a match (plain, or on a topic) and waits in the channel it gets. */
    private String[] waiting(String[] p, String topic) {
        // A plain request sends the peer's own sex and "0" as the wanted sex; a topic request
        // sends the topic instead of any sex.
        JsonObject m = topic == null
                ? TestServer.post("api/user/pipei", p[2], "user_id", p[0], "ownsex", p[3], "sex", "0", "cid", "")
                : TestServer.post("api/user/htpipei", p[2], "user_id", p[0], "cid", "", "huati", topic);
        // The same array is changed in place, so callers holding it see the new channel.
        p[1] = m.getAsJsonObject("data").get("channerid").getAsString();
        return p;
    }

    private boolean inChannel(String channel) {
        // Works by a substring search of the member list's JSON text for the app user's id.
        return TestServer.post("rtc/members?channel=" + channel, null).getAsJsonArray("data").toString()
                .contains(MySharedPreferencesTools.getInstance().getUserid());
    }

    /** Starts a random match from the home page and waits until the app is in the peer's channel. */
    private void startMatch(String[] p) {
        click(R.id.userstyle_match);
        animate();
        // Waits on the server's member list rather than on the screen, because joining happens
        // asynchronously.
        TestServer.waitFor(() -> inChannel(p[1]));
    }

    /** The peer joins the channel too; waits for the intro with its name. */
    private void matched(String[] p) {
        TestServer.post("rtc/join", null, "channel", p[1], "uid", p[0]);
        // The intro's name field shows slot 5, the nickname the peer was given.
        TestServer.waitFor(() -> text(R.id.text_nickname02).equals(p[5]));
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the circle animation (scale 800 ms, then fade 350 ms) that precedes each match request. Robolectric drops
     * a view animation whose start time changes after setAnimation (the code calls startNow after it), so each
     * stage is handed to the view again.
     */
    private void animate() {
        View circle = home.findViewById(R.id.iv_circle_animation);
        // At most two rounds, one per stage; it stops early once no animation is set, and 900 ms
        // per round covers the 800 ms scale or the 350 ms fade.
        for (int i = 0; i < 2 && circle.getAnimation() != null; i++) {
            circle.setAnimation(circle.getAnimation());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        }
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return home.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean styleShown() {
        // True while the home page fragment, rather than the matching one, is on show.
        return home.getSupportFragmentManager().findFragmentByTag("frag_style").isVisible();
    }

    private <T> T matching(String field) {
        // Reads a private field of the matching fragment; the type is whatever the caller asks
        // for, unchecked.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(home, "frag_matching"), field);
    }

    private boolean engine(String flag) {
        // Reads a boolean flag of the engine returned by the activity's private getEngine.
        return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(home, "getEngine"), flag);
    }

    private JsonObject userSeenBy(String[] viewer, String id) {
        // The first user in the data's users array of user_info, as the viewer sees the given id.
        return TestServer.post("api/user/user_info", viewer[2], "user_id", viewer[0], "friend_id", id)
                .getAsJsonObject("data").getAsJsonArray("users").get(0).getAsJsonObject();
    }

    private String chatInbox(String[] p) {
        // Messages waiting for the peer's chat name in slot 4, as JSON text for substring checks.
        return TestServer.post("chat/poll?user=" + p[4], null).get("data").toString();
    }

    private void chatContact(String[] p, String type, String reason) {
        // the app's own chat requests have answered before the match's reply comes in
        try {
            ReflectionHelpers.<java.util.concurrent.ExecutorService>getField(com.hyphenate.chat.EMClient.getInstance(), "worker").submit(() -> { }).get();
        } catch (Exception e) {
            // Any failure while waiting fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
        // Sends a contact message of the given type from the peer's chat name to the app user's.
        TestServer.post("chat/contact", null, "from", p[4], "to", me.hx_username, "type", type, "reason", reason);
    }

    private void dialogButton(int which) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    @Test
    public void randomMatchFromTheHomePageJoinsTheChannel() {
        open();
        String[] p = waiting(peer("小红", "2"), null);
        click(R.id.userstyle_match);
        // The first click swaps the home page for the circle animation at once, before any server
        // reply.
        assertTrue(shown(R.id.iv_circle_animation));
        assertFalse(styleShown());
        animate();
        assertFalse(shown(R.id.iv_circle_animation));
        // After both animation stages the circle is hidden and the waiting animation shows in its
        // place.
        assertTrue(shown(R.id.rela_gif));
        TestServer.waitFor(() -> inChannel(p[1]));
    }

    @Test
    public void closedTimeWindowShowsItsMessageInsteadOfMatching() {
        // The window is closed before the screen opens, and close() opens it again.
        TestServer.get().setTimeWindow(false, "匹配时间为每晚8点到12点");
        open();
        click(R.id.userstyle_match);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog carries the server's own message text, and the screen stays on the home page
        // with no animation.
        assertEquals("匹配时间为每晚8点到12点", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(styleShown());
        assertFalse(shown(R.id.iv_circle_animation));
    }

    @Test
    public void topicMatchJoinsAPeerOnTheSameTopic() {
        open();
        // A plain-match waiter is queued as well, so joining the topic waiter shows the topic
        // request is not matched to it.
        waiting(peer("小蓝", "2"), null);
        String[] p = waiting(peer("小红", "2"), "旅行");
        ((EditText) home.findViewById(R.id.userstyle_topic_edit)).setText("旅行");
        click(R.id.userstyle_topic_match);
        animate();
        TestServer.waitFor(() -> inChannel(p[1]));
        matched(p);
    }

    @Test
    public void beingMatchedShowsTheIntroThenTheRemoteVideo() throws InterruptedException {
        open();
        String[] p = waiting(peer("小红", "2"), null);
        startMatch(p);
        matched(p);
        // During the intro the peer's card shows its sex icon and nickname while both audio
        // directions stay muted and no video view exists yet.
        assertTrue(shown(R.id.other_user_rela));
        assertEquals(R.drawable.girl_btn, shadowOf(((ImageView) home.findViewById(R.id.other_user_sex)).getDrawable()).getCreatedFromResId());
        assertEquals("小红", text(R.id.nick_name));
        assertTrue(engine("localAudioMuted") && engine("remoteAudioMuted"));
        ViewGroup videos = home.findViewById(R.id.linear_video_sw);
        assertEquals(0, videos.getChildCount());
        // the intro's ticks run on past its end while the main thread is busy
        Thread.sleep(4500);
        // Once the intro is over, one remote video view appears and the card hides.
        TestServer.waitFor(() -> videos.getChildCount() == 1);
        assertFalse(shown(R.id.other_user_rela));
        // The video view is tagged with the peer's uid as an Integer, parsed from slot 0.
        assertEquals(Integer.valueOf(p[0]), videos.getChildAt(0).getTag());
        assertFalse(engine("localAudioMuted") || engine("remoteAudioMuted"));
    }

    @Test
    public void aJoinAsTheScreenGoesAwayLeavesNoTimerRunning() {
        open();
        String[] p = waiting(peer("小红", "2"), null);
        startMatch(p);
        // Pausing first means the join below arrives while the screen is on its way out.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        home.onUserJoined(Integer.parseInt(p[0]), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The timer is read after the join so it is the one the join started.
        TimerMeter intro = matching("timerMeter_three");
        assertTrue(intro.isRun());
        controller.stop().destroy();
        // Destroying the screen must stop a timer started while it was paused.
        assertFalse(intro.isRun());
    }

    @Test
    public void timeLimitMovesOnExceptWithAFriend() {
        open();
        String[] friend = peer("老朋友", "2");
        // The friend sends a request and the app user accepts it on the server, so the two are
        // friends before the match.
        TestServer.post("api/friend/signup", friend[2], "friend_id", me.userid);
        TestServer.post("api/friend/operate", me.token, "friend_id", friend[0], "action", "pass");
        waiting(friend, null);
        startMatch(friend);
        matched(friend);
        // A friend match sets no time-limit timer, and the buttons show the next-person and
        // already-friends texts.
        assertEquals(null, matching("timerMeter"));
        assertEquals(home.getString(R.string.matching_change), text(R.id.change_people));
        assertEquals(home.getString(R.string.matching_already), text(R.id.text_addfriends_status));

        click(R.id.image_exit);
        String[] p = waiting(peer("小红", "2"), null);
        startMatch(p);
        matched(p);
        // Stopping the limit timer by hand plays out its expiry: the screen returns to the circle
        // and the connecting text, and the app leaves the channel.
        this.<TimerMeter>matching("timerMeter").stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(R.id.iv_circle_animation));
        assertEquals(home.getString(R.string.matching_connect), text(R.id.nick_name));
        TestServer.waitFor(() -> !inChannel(p[1]));
    }

    @Test
    public void nextAndThePeerLeavingStartANewMatch() {
        open();
        String[] p = waiting(peer("小红", "2"), null);
        startMatch(p);
        matched(p);
        // The next peer is queued before the click so the new match request finds it.
        String[] q = waiting(peer("小芳", "2"), null);
        click(R.id.change_people);
        assertEquals(home.getString(R.string.matching_connect), text(R.id.nick_name));
        animate();
        TestServer.waitFor(() -> inChannel(q[1]));
        assertFalse(inChannel(p[1]));
        matched(q);

        String[] r = waiting(peer("小美", "2"), null);
        // When the matched peer leaves, the app starts a new match without any click and lands in
        // the waiting peer's channel.
        TestServer.post("rtc/leave", null, "channel", q[1], "uid", q[0]);
        TestServer.waitFor(() -> inChannel(r[1]));
        assertEquals(home.getString(R.string.matching_connect), text(R.id.nick_name));
    }

    @Test
    public void leavingMatchingReturnsToTheHomePageAndLeavesTheChannel() {
        open();
        String[] p = waiting(peer("小红", "2"), null);
        startMatch(p);
        click(R.id.image_exit);
        assertTrue(styleShown());
        TestServer.waitFor(() -> !inChannel(p[1]));

        // The same peer asks again, which writes a new channel into slot 1 before each round.
        waiting(p, null);
        startMatch(p);
        // The second way out is the back key, the third at 325 is pausing and resuming the screen;
        // each one returns to the home page and leaves the channel.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(styleShown());
        TestServer.waitFor(() -> !inChannel(p[1]));

        waiting(p, null);
        startMatch(p);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(styleShown());
        TestServer.waitFor(() -> !inChannel(p[1]));

        // Back on the home page itself finishes the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aMatchAnsweredAfterLeavingJoinsNothing() {
        open();
        String[] r = waiting(peer("小兰", "2"), null);
        startMatch(r);
        matched(r);
        click(R.id.image_exit);
        // Leaving a finished match leaves both audio directions muted.
        assertTrue(engine("localAudioMuted") && engine("remoteAudioMuted"));
        String[] p = waiting(peer("小红", "2"), null);
        // the server holds the matching request until the user has left
        synchronized (TestServer.get()) {
            click(R.id.userstyle_match);
            animate();
            click(R.id.image_exit);
        }
        assertTrue(styleShown());
        TestServer.post("rtc/join", null, "channel", p[1], "uid", p[0]);
        // After the peer joins, waiting 3500 ms lets any intro that join could have started run
        // out before the checks.
        long introOver = System.currentTimeMillis() + 3500;
        TestServer.waitFor(() -> System.currentTimeMillis() > introOver);
        // The server's status for the peer's channel is read with the peer's own token.
        assertEquals(1, TestServer.post("api/user/hqxx", p[2], "channerid", p[1], "user_id", p[0]).get("status").getAsInt());
        assertFalse(inChannel(p[1]));
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.linear_video_sw)).getChildCount());
        assertTrue(engine("localAudioMuted") && engine("remoteAudioMuted"));
        String[] q = waiting(peer("小芳", "2"), null);
        // A later match must still work after the abandoned one.
        startMatch(q);
    }

    @Test
    public void windowsSwapCameraSwitchesAndTheSexFilterPicksThePeer() {
        open();
        String[] boy = peer("小刚", "1");
        // This peer asks for wanted sex "1" rather than "0", unlike waiting().
        boy[1] = TestServer.post("api/user/pipei", boy[2], "user_id", boy[0], "ownsex", "1", "sex", "1", "cid", "")
                .getAsJsonObject("data").get("channerid").getAsString();
        String[] girl = waiting(peer("小红", "2"), null);
        click(R.id.userstyle_match);
        // Picking the female filter before the animation ends must send the app to the girl's
        // channel and not the boy's.
        click(R.id.image_girl);
        animate();
        TestServer.waitFor(() -> inChannel(girl[1]));
        assertFalse(inChannel(boy[1]));

        View small = home.findViewById(R.id.frame_video_sw);
        ViewGroup parent = (ViewGroup) small.getParent();
        int index = parent.indexOfChild(small);
        // The first click moves the small video frame to child index 5 and shows the tracking
        // container; a second click puts the frame back where it was.
        click(R.id.small_windowclick);
        assertTrue(shown(R.id.ulsee_container));
        assertEquals(5, parent.indexOfChild(small));
        click(R.id.small_windowclick);
        assertFalse(shown(R.id.ulsee_container));
        assertEquals(index, parent.indexOfChild(small));

        TrackerFragment tracker = ReflectionHelpers.getField(home, "mTrackerFragment");
        // The camera switch is checked on the tracker fragment's front flag, which must flip.
        boolean front = tracker.isFront;
        click(R.id.image_switch_camera);
        assertEquals(!front, tracker.isFront);
    }

    @Test
    public void addingTheMatchAsAFriendShowsTheAnswer() {
        open();
        String[] p = waiting(peer("小红", "2"), null);
        startMatch(p);
        matched(p);
        // The top add button shows the adding text until the peer's reply arrives through the chat
        // message below.
        click(R.id.linear_add_friends_top);
        assertEquals(home.getString(R.string.matching_adding), text(R.id.text_addfriends_status));
        TestServer.waitFor(() -> chatInbox(p).contains("invite"));
        // A refusal returns the status to the add-friends text.
        chatContact(p, "refuse", "");
        TestServer.waitFor(() -> text(R.id.text_addfriends_status).equals(home.getString(R.string.matching_add_friends)));

        // The bottom button sends a request that carries the app user's id in the peer's inbox.
        click(R.id.linear_add_friends_bottom);
        TestServer.waitFor(() -> chatInbox(p).contains(me.userid));
        // The peer accepts on the server before sending the agree message, so the relation check
        // at 407 can see it.
        TestServer.post("api/friend/operate", p[2], "friend_id", me.userid, "action", "pass");
        chatContact(p, "agree", "");
        TestServer.waitFor(() -> text(R.id.text_addfriends_status).equals(home.getString(R.string.matching_already)));
        assertEquals("1", userSeenBy(p, me.userid).get("relation").getAsString());
        assertFalse(shown(R.id.linear_add_friends_bottom));
    }

    @Test
    public void anInvitationFromTheMatchIsAnsweredOnTheButtons() {
        open();
        String[] p = waiting(peer("小红", "2"), null);
        String[] other = peer("路人", "2");
        startMatch(p);
        matched(p);
        // The intro must be over before the invitation buttons can show.
        TestServer.waitFor(() -> !shown(R.id.other_user_rela));
        TestServer.post("api/friend/signup", p[2], "friend_id", me.userid);
        chatContact(p, "invite", p[0]);
        // An invitation from a user who is not the match is sent too.
        chatContact(other, "invite", other[0]);
        TestServer.waitFor(() -> home.findViewById(R.id.linear_argreed).isShown());
        // Ignoring sends a refusal back to the peer and shows the top add button again.
        click(R.id.text_ignore);
        TestServer.waitFor(() -> !shown(R.id.linear_argreed) && chatInbox(p).contains("refuse"));
        assertTrue(shown(R.id.linear_add_friends_top));

        // A second request and invitation from the same peer are then accepted on the buttons.
        TestServer.post("api/friend/signup", p[2], "friend_id", me.userid);
        chatContact(p, "invite", p[0]);
        TestServer.waitFor(() -> home.findViewById(R.id.linear_argreed).isShown());
        click(R.id.text_argreed);
        TestServer.waitFor(() -> text(R.id.text_addfriends_status).equals(home.getString(R.string.matching_already)));
        TestServer.waitFor(() -> chatInbox(p).contains("agree"));
        assertEquals("1", userSeenBy(p, me.userid).get("relation").getAsString());
    }

    @Test
    public void inCallActionsReachTheServerAndLikesStartAfreshWithTheNextMatch() {
        open();
        String[] p = waiting(peer("小红", "2"), null);
        startMatch(p);
        matched(p);
        // One like and two dislikes leave the like selected and the dislike unselected, and the
        // like reaches the server.
        click(R.id.iv_good);
        click(R.id.iv_bad);
        click(R.id.iv_bad);
        TestServer.waitFor(() -> userSeenBy(p, p[0]).get("dianzan_push").getAsString().equals("1"));
        assertTrue(home.findViewById(R.id.iv_good).isSelected());
        assertFalse(home.findViewById(R.id.iv_bad).isSelected());

        // Tapping the avatar opens the person panel in place of the controls; the view_gone click
        // brings the controls back.
        click(R.id.userimage_circle);
        assertTrue(shown(R.id.rela_person));
        assertFalse(shown(R.id.rela_control));
        click(R.id.view_gone);
        assertTrue(shown(R.id.rela_control));

        click(R.id.gift_ctrl);
        assertEquals("此功能暂未开放！", ShadowToast.getTextOfLatestToast());

        click(R.id.linear_report);
        ListView reasons = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the third reason in the report list.
        reasons.performItemClick(null, 2, 2);
        assertEquals("举报成功！", ShadowToast.getTextOfLatestToast());

        // Queued before shielding, since shielding starts a new match.
        String[] q = waiting(peer("小芳", "2"), null);
        click(R.id.linear_shield);
        // The negative button is the one that confirms here, and the shield is then recorded on
        // the server for the app user.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        TestServer.waitFor(() -> shown(R.id.iv_circle_animation));
        assertEquals("1", userSeenBy(me(), p[0]).get("shield_status").getAsString());
        animate();
        TestServer.waitFor(() -> inChannel(q[1]));
        matched(q);
        // The like state starts afresh for the new match, so one like is enough to reach the
        // server.
        click(R.id.iv_good);
        TestServer.waitFor(() -> userSeenBy(q, q[0]).get("dianzan_push").getAsString().equals("1"));
    }

    private String[] me() {
        // Only slots 0 and 2 are filled, which is all userSeenBy reads.
        return new String[]{me.userid, "", me.token};
    }

    @Test
    public void aRepeatedJoinKeepsTheMatchAndItsIntro() {
        open();
        String[] p = waiting(peer("小红", "2"), null);
        startMatch(p);
        matched(p);
        TimerMeter limit = matching("timerMeter");
        // A second join event for the peer already matched.
        home.onUserJoined(Integer.parseInt(p[0]), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The intro stays on show with no video, and the time limit is set again as a new timer
        // while the match goes on.
        assertTrue(shown(R.id.other_user_rela));
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.linear_video_sw)).getChildCount());
        TestServer.waitFor(() -> matching("timerMeter") != limit);
        assertFalse(shown(R.id.iv_circle_animation));
        assertEquals("小红", text(R.id.nick_name));
        assertTrue(inChannel(p[1]));
    }

    @Test
    public void logoutInSettingsClosesTheHomePageAndLeavingTearsDown() {
        open();
        // Settings opens on top of the still-live home screen.
        ActivityController<SettingActivity> settingPage = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = settingPage.get();
        settings.findViewById(R.id.logout).performClick();
        // The negative button confirms the logout.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        TestServer.waitFor(home::isFinishing);
        // Logging out finishes the home screen and starts the launcher.
        assertEquals(LauncherActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Leaving the screen must unregister both the activity and its matching fragment from the
        // bus.
        leave();
        assertFalse(EventBusManager.getInstance().getGlobalEventBus().isRegistered(home));
        assertFalse(EventBusManager.getInstance().getGlobalEventBus().isRegistered(ReflectionHelpers.getField(home, "frag_matching")));
        assertTrue(settings.isFinishing());
        // Open dialogs are closed before the settings screen is destroyed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        settingPage.pause().stop().destroy();
    }
}
