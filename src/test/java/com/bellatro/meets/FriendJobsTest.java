/*
 * Drives the friend screens end to end under Robolectric against TestServer. Each test first seeds
 * users, requests and friendships through TestServer.post calls, then builds the screens, taps
 * their views, and checks both what they show and what the server reports through seen. Screens
 * are chained with open and next, which read the intent the parent started last and build the
 * child from it. back hands the child's result to the parent using the intent kept in the shared
 * started field, so it must follow the open of that same child. Asynchronous loads are awaited by
 * polling with TestServer.waitFor.
 */
package com.bellatro.meets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bellatro.meets.activity.BlackListActivity;
import com.bellatro.meets.activity.ChatActivity;
import com.bellatro.meets.activity.EditUserNameActivity;
import com.bellatro.meets.activity.FriendActivity;
import com.bellatro.meets.activity.FriendAddActivity;
import com.bellatro.meets.activity.FriendInfoActivity;
import com.bellatro.meets.activity.FriendInfoSettingActivity;
import com.bellatro.meets.activity.FriendRepuestActivity;
import com.bellatro.meets.activity.UserStyleFragment;
import com.bellatro.meets.adapter.FriendAddAdapter;
import com.bellatro.meets.db.DBHelper;
import com.bellatro.meets.modle.FriendList;
import com.bellatro.meets.modle.User;
import com.bellatro.meets.sortlist.SideBar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(AppTestRunner.class)
public class FriendJobsTest {
    /**
     * The logged-in user every test acts as, replaced before each test; its userid and token are
     * what the helpers send as the viewer or the one acting.
     */
    private User me;
    /**
     * Intent of the screen opened last by open; back reuses it as the request intent, so it only
     * ever refers to the most recent child.
     */
    private Intent started;

    @Before
    public void setUp() {
        TestServer.get();
        me = TestServer.loggedIn("我", "1");
    }

    @After
    public void tearDown() {
        // Runs after every test, whatever its outcome, so whatever the test left with the server
        // is settled before the next setUp.
        TestServer.settle();
    }

    /** A new user with that nickname. */
    private static JsonObject user(String nickname) {
        JsonObject u = TestServer.newUser();
        // Sets the profile with the new user's own token; sex "2" is what the profile test later
        // sees drawn as the girl icon.
        TestServer.post("api/user/upt_ziliao", token(u), "nickname", nickname, "sex", "2");
        return u;
    }

    private static String id(JsonObject u) {
        // Both readers fail with an exception if the server's JSON lacks the key.
        return u.get("userid").getAsString();
    }

    private static String token(JsonObject u) {
        return u.get("token").getAsString();
    }

    /** A new user with that nickname who asked me to be friends. */
    private JsonObject asker(String nickname) {
        JsonObject u = user(nickname);
        // Sent with the new user's token toward me, so it arrives as an incoming request on my
        // side.
        TestServer.post("api/friend/signup", token(u), "friend_id", me.userid);
        return u;
    }

    /** A new friend of mine with that nickname. */
    private JsonObject friend(String nickname) {
        JsonObject u = asker(nickname);
        // Accepting with action pass from my side uses up the request, so a friend no longer
        // counts toward the request badge; six friends and one asker show a badge of 1.
        TestServer.post("api/friend/operate", me.token, "friend_id", id(u), "action", "pass");
        return u;
    }

    /** That user as the server shows it to me. */
    private JsonObject seen(JsonObject u) {
        // Asked with my token, so alias, shield_status and friend_status describe the user as they
        // relate to me; it takes the first entry of data.users.
        return TestServer.post("api/user/user_info", me.token, "friend_id", id(u)).getAsJsonObject("data")
                .getAsJsonArray("users").get(0).getAsJsonObject();
    }

    /** Builds the screen that the given one started last, with that intent. */
    private <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen can be opened once, and a null intent makes the next line throw.
        started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // setup runs the screen through create, start, resume and visible, with the intent the app
        // built, extras included.
        return Robolectric.buildActivity(type, started).setup();
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        return open(from, type).get();
    }

    /** Hands the result of the screen started last back to the one that started it. */
    private void back(Activity from, Activity child) {
        // The child must have called finish itself before its result is read.
        assertTrue(child.isFinishing());
        // receiveResult calls onActivityResult on the parent with the request code recorded for
        // that intent, which is why it needs the intent from the matching open.
        shadowOf(from).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The friend list, through the home page's friends entry. */
    private ActivityController<FriendActivity> friendList(int friends) {
        // A bare FragmentActivity hosts the home fragment so its friends entry can be clicked the
        // way the real home page would.
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views exist for findViewById on
        // the next line.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new UserStyleFragment()).commitNow();
        home.findViewById(R.id.userstyle_friend).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Only the intent the host produced is needed, so the host is finished at once.
        home.finish();
        ActivityController<FriendActivity> controller = Robolectric.buildActivity(FriendActivity.class, intent).setup();
        ListView list = controller.get().findViewById(R.id.country_lvcountry);
        View bar = controller.get().findViewById(R.id.sidrbar);
        // The list has one row above the friends, hence friends + 1; with no friends the wait also
        // needs the side bar hidden. friendList(6) waits for 7 rows.
        TestServer.waitFor(() -> list.getCount() == friends + 1 && (friends > 0 || bar.getVisibility() == View.GONE));
        return controller;
    }

    /** A row of a list, bound as the list binds it. */
    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate and bind a fresh row, so rows that are not
        // laid out can be read too, and taps on it reach the adapter's listeners.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String name(FriendList.Friend f) {
        // An empty alias falls back to the nickname; any other alias is used.
        return "".equals(f.getAlias()) ? f.getNickname() : f.getAlias();
    }

    /** The profile of the first friend in the list, loaded. */
    private FriendInfoActivity profile(FriendActivity screen, String name) {
        ListView list = screen.findViewById(R.id.country_lvcountry);
        // Position 1 is the first friend because position 0 is the row above the friends; the id
        // argument is not checked.
        list.performItemClick(row(list, 1), 1, 1);
        FriendInfoActivity info = next(screen, FriendInfoActivity.class);
        // The profile loads from the server; the username view shows the alias when one is set.
        TestServer.waitFor(() -> text(info, R.id.username).equals(name));
        return info;
    }

    @Test
    public void friendListShowsRequestsJumpsToALetterAndRefreshes() {
        // Six friends whose pinyin initials run A, B, C, D, F, G, so each letter has one friend.
        for (String n : new String[]{"安娜", "白雪", "陈静", "杜鹃", "方圆", "高山"}) {
            friend(n);
        }
        // One request left pending; it is the single request the badge counts.
        asker("路人");
        ActivityController<FriendActivity> controller = friendList(6);
        FriendActivity screen = controller.get();
        assertEquals("1", text(screen, R.id.requestCount_tv));

        ListView list = screen.findViewById(R.id.country_lvcountry);
        SideBar bar = screen.findViewById(R.id.sidrbar);
        long t = SystemClock.uptimeMillis();
        // A touch at y = 1.5 letter heights is the middle of the second slot of SideBar.letters,
        // which the dialog then shows as B.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 1.5f / SideBar.letters.length, 0));
        assertEquals("B", text(screen, R.id.dialog));
        // Measures and lays out the list again at its current size, so the jump the letter asked
        // for takes effect before getFirstVisiblePosition is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(0, list.getTop(), list.getWidth(), list.getBottom());
        assertEquals("白雪", name((FriendList.Friend) list.getItemAtPosition(list.getFirstVisiblePosition())));

        // A friend added while the screen is open appears only after the stop and restart below: 6
        // friends, 1 new friend and the row above them make 8.
        friend("周洋");
        controller.pause().stop().restart().start().resume();
        TestServer.waitFor(() -> list.getCount() == 8);
        screen.finish();
    }

    @Test
    public void friendsSortByThePinyinOfAliasOrNicknameUnderLetterHeadings() {
        // Latin names in both cases, Chinese names, and one starting with a digit; one friend also
        // gets an alias.
        for (String n : new String[]{"张伟", "alice", "王芳", "9号", "Bob", "李娜", "刘洋"}) {
            JsonObject f = friend(n);
            if (n.equals("王芳")) {
                // The alias, not the nickname, decides where this friend sorts.
                TestServer.post("api/friend/set_alias", me.token, "friend_id", id(f), "alias", "阿芳");
            }
        }
        FriendActivity screen = friendList(7).get();
        ListView list = screen.findViewById(R.id.country_lvcountry);
        List<String> rows = new ArrayList<>();
        // Starts at 1 to skip the row above the friends.
        for (int i = 1; i < list.getCount(); i++) {
            View row = row(list, i);
            TextView heading = row.findViewById(R.id.sort_catalog);
            // A heading is visible only on the first row of each letter group, so rows record the
            // letter just there.
            rows.add((heading.getVisibility() == View.VISIBLE ? heading.getText() + ":" : "") + text(row, R.id.sort_name));
        }
        // Lower and upper case Latin names head their letters like Chinese ones, and the name
        // starting with a digit falls under # at the end.
        assertEquals(Arrays.asList("A:alice", "阿芳", "B:Bob", "L:李娜", "刘洋", "Z:张伟", "#:9号"), rows);
        screen.finish();
    }

    @Test
    public void friendProfileShowsTheCardAndOpensTheChat() {
        JsonObject f = friend("王芳");
        Calendar birthday = Calendar.getInstance();
        // January 1, twenty years back, at noon, so the shown age is 20 and the sign is the one
        // for January 1, which the age text is expected to end with.
        birthday.set(birthday.get(Calendar.YEAR) - 20, Calendar.JANUARY, 1, 12, 0);
        // The server takes the birthday in seconds, hence the division by 1000.
        TestServer.post("api/user/upt_birthday", token(f), "birthday", String.valueOf(birthday.getTimeInMillis() / 1000));
        TestServer.post("api/user/upt_signature", token(f), "signature", "你好");
        TestServer.post("api/friend/set_alias", me.token, "friend_id", id(f), "alias", "芳芳");
        FriendActivity screen = friendList(1).get();
        // The profile title shows the alias, while the nickname appears in its own field with a
        // prefix.
        FriendInfoActivity info = profile(screen, "芳芳");
        assertEquals("昵称:王芳", text(info, R.id.or_nick_name));
        assertEquals("你好", text(info, R.id.signature));
        assertTrue(text(info, R.id.age).startsWith("20岁 ♑"));
        ImageView sex = info.findViewById(R.id.sex);
        assertEquals(R.drawable.girl_btn, shadowOf(sex.getDrawable()).getCreatedFromResId());

        info.findViewById(R.id.ui_chat).performClick();
        // Opening the chat finishes the profile screen.
        assertTrue(info.isFinishing());
        Intent chat = shadowOf(info).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat receives the friend as a parcelable extra, matched by the chat username the
        // server gave the friend.
        assertEquals(f.get("hx_username").getAsString(), ((FriendList.Friend) chat.getParcelableExtra("friend")).getHx_username());
        screen.finish();
    }

    @Test
    public void friendSettingsSetTheRemarkShieldBlacklistReportAndDelete() throws Exception {
        JsonObject f = friend("赵敏");
        String hx = f.get("hx_username").getAsString();
        // Gives the friend a stored chat message before anything else, so the delete step below
        // can show the local history being emptied.
        EMClient.getInstance().chatManager().importMessages(Collections.singletonList(EMMessage.createTxtSendMessage("你好", hx)));
        FriendActivity screen = friendList(1).get();
        FriendInfoActivity info = profile(screen, "赵敏");
        info.findViewById(R.id.setting).performClick();
        // Opening the settings finishes the profile screen.
        assertTrue(info.isFinishing());
        FriendInfoSettingActivity settings = next(info, FriendInfoSettingActivity.class);

        settings.findViewById(R.id.linear_remark).performClick();
        EditUserNameActivity edit = next(settings, EditUserNameActivity.class);
        ((EditText) edit.findViewById(R.id.username)).setText("敏敏");
        edit.findViewById(R.id.finish).performClick();
        // Saving the remark goes through the server; the editor finishes only once it has a reply,
        // which the poll waits for.
        TestServer.waitFor(edit::isFinishing);
        back(settings, edit);
        // Settings show the remark it got back as a result, and the server holds it as the alias.
        assertEquals("敏敏", text(settings, R.id.tv_remark));
        assertEquals("敏敏", seen(f).get("alias").getAsString());

        View shield = settings.findViewById(R.id.shieldSwitch);
        shield.performClick();
        // The switch is unclickable while its request is in flight, so clickable again marks the
        // server's reply.
        TestServer.waitFor(shield::isClickable);
        assertEquals("1", seen(f).get("shield_status").getAsString());

        View black = settings.findViewById(R.id.blackListSwitch);
        black.performClick();
        TestServer.waitFor(black::isClickable);
        // Turning the blacklist switch on sets friend_status to 2; turning it off brings it back
        // to 1.
        assertEquals("2", seen(f).get("friend_status").getAsString());
        black.performClick();
        TestServer.waitFor(black::isClickable);
        assertEquals("1", seen(f).get("friend_status").getAsString());

        settings.findViewById(R.id.report).performClick();
        // Picks the item at index 2 of the report list; that index is what the server records as
        // the reason.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("举报成功！", ShadowToast.getTextOfLatestToast());
        // The server's reports list is private, so it is read by reflection; each entry is a
        // String array of reporter id, reported id and reason index.
        Field reports = TestServer.get().getClass().getDeclaredField("reports");
        reports.setAccessible(true);
        List<?> sent = (List<?>) reports.get(TestServer.get());
        // The toast is checked at once, but the report entry has to be polled for.
        TestServer.waitFor(() -> sent.stream().anyMatch(r -> Arrays.equals((String[]) r, new String[]{me.userid, id(f), "2"})));

        settings.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestServer.waitFor(settings::isFinishing);
        // Deletion finishes settings with RESULT_OK, the server then reports friend_status -1, and
        // the friend's local messages are gone.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("-1", seen(f).get("friend_status").getAsString());
        assertTrue(DBHelper.getInstance().getAllMessage(hx).isEmpty());
        screen.finish();
    }

    @Test
    public void searchSendsRequestsFromARowAndFromAProfile() {
        JsonObject a = user("搜索甲");
        JsonObject b = user("搜索乙");
        // With no friends, friendList(0) waits for the single row above the friends and for the
        // side bar to be hidden.
        FriendActivity screen = friendList(0).get();
        screen.findViewById(R.id.friendadd).performClick();
        ActivityController<FriendAddActivity> adding = open(screen, FriendAddActivity.class);
        FriendAddActivity add = adding.get();
        ListView results = add.findViewById(R.id.addfriend_listview);
        EditText search = add.findViewById(R.id.search_user_edit);
        // Searching with an empty box only shows a toast.
        add.findViewById(R.id.search_btn).performClick();
        assertEquals("搜索字段不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("我的APPID:" + me.username, text(add, R.id.textview_uid));

        // Typing alone starts the search, with no button press; both new users share the prefix,
        // so two results come back.
        search.setText("搜索");
        TestServer.waitFor(() -> results.getCount() == 2);
        TextView button = row(results, 0).findViewById(R.id.tv_remove);
        assertEquals("添加", button.getText().toString());
        button.performClick();
        TestServer.waitFor(() -> button.getText().toString().equals("已发送"));
        // The row button changes once the request is sent, and the server reports the pending
        // request as friend_status 0.
        assertEquals("0", seen(a).get("friend_status").getAsString());
        // The request also reaches the other user as a message: polling that user's chat messages,
        // with no token, comes to show my id.
        TestServer.waitFor(() -> TestServer.post("chat/poll?user=" + a.get("hx_username").getAsString(), null)
                .getAsJsonArray("data").toString().contains(me.userid));

        row(results, 1).findViewById(R.id.linear_item).performClick();
        FriendInfoActivity info = next(add, FriendInfoActivity.class);
        TestServer.waitFor(() -> text(info, R.id.username).equals("搜索乙"));
        assertEquals("添加", text(info, R.id.bt_stranger_add));
        info.findViewById(R.id.bt_stranger_add).performClick();
        TestServer.waitFor(() -> text(info, R.id.bt_stranger_add).equals("已发送"));
        // A request sent from the profile also shows on the results row it came from when the row
        // is bound again.
        assertEquals("已发送", text(row(results, 1), R.id.tv_remove));
        assertEquals("0", seen(b).get("friend_status").getAsString());

        // Clearing the search box hides and empties the results at once, with no wait.
        search.setText("");
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(0, results.getCount());
        info.finish();
        adding.pause().stop().destroy();
        screen.finish();
    }

    @Test
    public void requestsAreAcceptedFromTheListAndAProfileOrIgnored() {
        JsonObject a = asker("请求甲");
        asker("请求乙");
        asker("请求丙");
        FriendActivity screen = friendList(0).get();
        // Three pending requests give a badge of 3.
        assertEquals("3", text(screen, R.id.requestCount_tv));
        screen.findViewById(R.id.friendrequest).performClick();
        ActivityController<FriendRepuestActivity> controller = open(screen, FriendRepuestActivity.class);
        FriendRepuestActivity requests = controller.get();
        RecyclerView rows = requests.findViewById(R.id.recycleview);
        // A RecyclerView's children are only the rows laid out, so the wait is for three children.
        TestServer.waitFor(() -> rows.getChildCount() == 3);

        rows.getChildAt(0).findViewById(R.id.requestPass).performClick();
        // The adapter count drops as soon as the request is accepted, but the children follow only
        // after layout, so each is waited for separately.
        TestServer.waitFor(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals("好友添加成功", ShadowToast.getTextOfLatestToast());
        TestServer.waitFor(() -> rows.getChildCount() == 2);
        // After the first request is gone, child 1 is the third request; it is ignored, which
        // leaves the second request.
        rows.getChildAt(1).findViewById(R.id.requestDelete).performClick();
        TestServer.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals("成功忽略请求", ShadowToast.getTextOfLatestToast());

        TestServer.waitFor(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).findViewById(R.id.viewContent).performClick();
        FriendInfoActivity info = next(requests, FriendInfoActivity.class);
        TestServer.waitFor(() -> text(info, R.id.username).equals("请求乙"));
        // A profile opened from a request offers accept and changes to accepted once the server
        // agrees.
        assertEquals("接受", text(info, R.id.bt_stranger_add));
        info.findViewById(R.id.bt_stranger_add).performClick();
        TestServer.waitFor(() -> text(info, R.id.bt_stranger_add).equals("已接受"));
        info.finish();
        // Pausing and resuming the request screen reloads it, now empty because the last request
        // was accepted from the profile.
        controller.pause().resume();
        TestServer.waitFor(() -> rows.getAdapter().getItemCount() == 0);

        // The back press finishes the request screen, and its result makes the friend list reload:
        // two accepted friends plus the row above make 3.
        requests.onBackPressed();
        back(screen, requests);
        ListView list = screen.findViewById(R.id.country_lvcountry);
        TestServer.waitFor(() -> list.getCount() == 3);
        assertEquals(View.GONE, screen.findViewById(R.id.requestCount_tv).getVisibility());
        // The request accepted from the row earlier leaves that user with friend_status 1.
        assertEquals("1", seen(a).get("friend_status").getAsString());
        screen.finish();
    }

    @Test
    public void blacklistTakesAUserOffAndTheFriendComesBack() {
        JsonObject f = friend("黑名单甲");
        // defriend puts the friend on the blacklist, so the friend list opens with no friends.
        TestServer.post("api/friend/operate", me.token, "friend_id", id(f), "action", "defriend");
        FriendActivity screen = friendList(0).get();
        screen.findViewById(R.id.linear_blacklist).performClick();
        ActivityController<BlackListActivity> blacklist = open(screen, BlackListActivity.class);
        BlackListActivity black = blacklist.get();
        ListView rows = black.findViewById(R.id.black_listview);
        TestServer.waitFor(() -> rows.getCount() == 1);
        assertEquals("黑名单甲", text(row(rows, 0), R.id.tv_nickname));

        // Removing the user from the blacklist empties it; back on the friend list the user is a
        // friend again, and one friend plus the row above makes 2.
        row(rows, 0).findViewById(R.id.tv_remove).performClick();
        TestServer.waitFor(() -> rows.getCount() == 0);
        black.onBackPressed();
        back(screen, black);
        blacklist.pause().stop().destroy();
        ListView list = screen.findViewById(R.id.country_lvcountry);
        TestServer.waitFor(() -> list.getCount() == 2);
        screen.finish();
    }

    @Test
    public void searchRowsShowTheFriendState() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<User.UsersBean> users = new ArrayList<>();
        for (String s : new String[]{"-1", "3", "4", "1", "2", "0"}) {
            // Gson's lenient parsing accepts the unquoted keys and single quotes; the beans differ
            // only in friend_status.
            users.add(new Gson().fromJson("{nickname:'某人',img:'',friend_status:'" + s + "'}", User.UsersBean.class));
        }
        ListAdapter adapter = new FriendAddAdapter(host, users);
        List<String> states = new ArrayList<>();
        for (int i = 0; i < users.size(); i++) {
            TextView button = adapter.getView(i, null, null).findViewById(R.id.tv_remove);
            // A trailing + marks a button that is still clickable.
            states.add(button.getText() + (button.isClickable() ? "+" : ""));
        }
        // Statuses -1, 3 and 4 offer add and stay clickable, 1 and 2 show already friends, and 0
        // shows sent.
        assertEquals(Arrays.asList("添加+", "添加+", "添加+", "已为好友", "已为好友", "已发送"), states);
        host.finish();
    }

    @Test
    public void theServersRefusalsAreShown() {
        JsonObject stranger = user("失败甲");
        ActivityController<FriendAddActivity> adding = Robolectric.buildActivity(FriendAddActivity.class).setup();
        FriendAddActivity add = adding.get();
        ListView results = add.findViewById(R.id.addfriend_listview);
        ((EditText) add.findViewById(R.id.search_user_edit)).setText(id(stranger));
        TestServer.waitFor(() -> results.getCount() == 1);
        // The two become friends on the server after the result is shown, so the row still offers
        // add.
        TestServer.post("api/friend/signup", token(stranger), "friend_id", me.userid);
        TestServer.post("api/friend/operate", me.token, "friend_id", id(stranger), "action", "pass");
        TextView button = row(results, 0).findViewById(R.id.tv_remove);
        button.performClick();
        // The server refuses with an already-friends toast; the button goes back to add and stays
        // clickable.
        TestServer.waitFor(() -> "你们已经是好友了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("添加", button.getText().toString());
        assertTrue(button.isClickable());
        adding.pause().stop().destroy();

        JsonObject asker = asker("失败乙");
        FriendRepuestActivity requests = Robolectric.buildActivity(FriendRepuestActivity.class).setup().get();
        RecyclerView rows = requests.findViewById(R.id.recycleview);
        TestServer.waitFor(() -> rows.getChildCount() == 1);
        // Opened directly with the extras a request row passes: the friendRequest type and the
        // asker's id.
        Intent intent = new Intent().putExtra("type", "friendRequest").putExtra("currentId", id(asker));
        FriendInfoActivity info = Robolectric.buildActivity(FriendInfoActivity.class, intent).setup().get();
        TestServer.waitFor(() -> text(info, R.id.username).equals("失败乙"));
        // The request is ignored on the server before accept is tapped, so accept fails and the
        // button keeps its label.
        TestServer.post("api/friend/operate", me.token, "friend_id", id(asker), "action", "ignore");
        info.findViewById(R.id.bt_stranger_add).performClick();
        TestServer.waitFor(() -> "好友请求不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("接受", text(info, R.id.bt_stranger_add));
        info.finish();

        // The list still shows the ignored request; accepting it fails and the row stays.
        rows.getChildAt(0).findViewById(R.id.requestPass).performClick();
        TestServer.waitFor(() -> "好友添加失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, rows.getAdapter().getItemCount());
        requests.finish();
    }

    @Test
    public void aProfileNotYetLoadedIgnoresAddAcceptAndSettings() throws Exception {
        // Each pair is a screen type extra and the view tapped on the profile it opens.
        String[][] taps = {{"searchList", "bt_stranger_add"}, {"friendRequest", "bt_stranger_add"}, {"friendsList", "setting"}};
        for (String[] tap : taps) {
            // currentId "0" matches no user, so the profile never finishes loading.
            Intent intent = new Intent().putExtra("type", tap[0]).putExtra("currentId", "0").putExtra("Friend_statusX", "-1");
            FriendInfoActivity info = Robolectric.buildActivity(FriendInfoActivity.class, intent).setup().get();
            // The sleep and the idle let any reply arrive and be handled before the tap.
            Thread.sleep(200);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            info.findViewById(tap[1].equals("setting") ? R.id.setting : R.id.bt_stranger_add).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The tap neither finishes the profile nor starts another screen.
            assertTrue(!info.isFinishing() && shadowOf(info).getNextStartedActivity() == null);
            info.finish();
        }
    }

    @Test
    public void anAddAnsweredAfterTheResultsWereClearedUpdatesTheTappedUser() {
        JsonObject a = user("清空甲");
        ActivityController<FriendAddActivity> adding = Robolectric.buildActivity(FriendAddActivity.class).setup();
        FriendAddActivity add = adding.get();
        ListView results = add.findViewById(R.id.addfriend_listview);
        EditText search = add.findViewById(R.id.search_user_edit);
        search.setText("清空");
        TestServer.waitFor(() -> results.getCount() == 1);
        TextView button = row(results, 0).findViewById(R.id.tv_remove);
        // The results are cleared before the add's reply arrives.
        button.performClick();
        search.setText("");
        // The button held from the earlier binding still changes to sent, and the server reports
        // the pending request.
        TestServer.waitFor(() -> button.getText().toString().equals("已发送"));
        assertEquals(0, results.getCount());
        assertEquals("0", seen(a).get("friend_status").getAsString());
        adding.pause().stop().destroy();
    }
}
