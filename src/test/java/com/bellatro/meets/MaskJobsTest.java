/*
 * Exercises the video-call home screen: opening it with its two mask tabs and the notice,
 * recreating it from saved state, and using the mask panel to download, apply and remove stickers
 * and masks. open logs in, builds the screen, and waits until both tab grids have adapters. grid
 * finds each grid's adapter through the pager's tab fragments, and cell binds a fresh cell from
 * that adapter for taps and checks. waitClock advances the main looper's fake clock while polling,
 * so the app's delayed posts run. close tears down whatever screen open built.
 */
package com.bellatro.meets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.bellatro.meets.activity.ChatActivity;
import com.bellatro.meets.activity.VideoCallActivity;
import com.bellatro.meets.adapter.FragmentTabAdapter;
import com.bellatro.meets.adapter.MaskGridAdapter;
import com.bellatro.meets.modle.FriendList;
import com.bellatro.meets.uitls.Contacts;
import com.bellatro.meets.uitls.ZipUtils;
import com.beltelor.UlsFaceAR;
import com.beltelor.gl.UlsRenderer;
import com.beltelor.renderer.AnimationObject;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Jobs 1 and 2 of the video-call screen: opening it, and the mask panel. */
@RunWith(AppTestRunner.class)
public class MaskJobsTest {
    /**
     * Set by open and left null when a test never opens the screen, which close checks.
     */
    private ActivityController<VideoCallActivity> controller;

    private VideoCallActivity open() {
        TestServer.get();
        TestServer.loggedIn("小红", "2");
        controller = Robolectric.buildActivity(VideoCallActivity.class).setup();
        VideoCallActivity home = controller.get();
        TestServer.waitFor(() -> grid(home, 0) != null && grid(home, 1) != null);
        return home;
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static MaskGridAdapter grid(VideoCallActivity home, int tab) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.tab_viewpager);
        // The pager has no adapter until the tabs are set up; returning null lets callers keep
        // polling.
        if (pager.getAdapter() == null) {
            return null;
        }
        // getItem gives the tab's fragment; its view is null until created, which is also reported
        // as null.
        View page = ((Fragment) ((FragmentTabAdapter) pager.getAdapter()).getItem(tab)).getView();
        return page == null ? null : (MaskGridAdapter) ((GridView) page.findViewById(R.id.mask_gridview)).getAdapter();
    }

    private static View cell(VideoCallActivity home, int tab, int position, int id) {
        return grid(home, tab).getView(position, null, null).findViewById(id);
    }

    /** Waits with the main looper's clock running, for the app's delayed posts. */
    private static void waitClock(Callable<Boolean> condition) {
        TestServer.waitFor(() -> {
            // Each poll moves the looper 40 ms of fake time forward, so postDelayed work runs
            // while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            return condition.call();
        });
    }

    /** Taps a mask that is not on the device and waits until its pack is unpacked. */
    private static void download(VideoCallActivity home, int tab, int position) {
        cell(home, tab, position, R.id.rela_bg).performClick();
        // The download is done once the download marker is hidden and the item is clickable again.
        waitClock(() -> cell(home, tab, position, R.id.mask_item_down).getVisibility() == View.GONE
                && grid(home, tab).getAl_mask().get(position).isCan_click());
        assertEquals("100%", ((TextView) cell(home, tab, position, R.id.maskname_textview)).getText().toString());
    }

    @Test
    public void openingShowsTheHomePageOverThePreviewWithMaskTabsAndTheNotice() {
        TestServer.get().setNotice("今日公告", "晚上八点开放匹配");
        VideoCallActivity home = open();
        // The fragments are looked up by their tags: the style page is shown and the matching page
        // is hidden.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("frag_style").isVisible());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("frag_matching").isHidden());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ulsee_container).getVisibility());
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("面具", tabs.getTabAt(0).getText().toString());
        assertEquals("贴纸", tabs.getTabAt(1).getText().toString());
        // the remove button, then the category's masks
        assertEquals(3, grid(home, 0).getCount());
        // The sticker tab holds the remove button and one sticker.
        assertEquals(2, grid(home, 1).getCount());
        // Index 1 is the first real entry after the remove button, keyed by its zip name.
        assertEquals("stick_star.zip", grid(home, 1).getAl_mask().get(1).face_key);
        TextView notice = (TextView) home.findViewById(R.id.userstyle_notice);
        // The notice shows its title and body on two lines.
        TestServer.waitFor(() -> notice.getText().toString().equals("今日公告\n晚上八点开放匹配"));

        // recreated from saved state, the screen works with the fragments the manager restored
        controller.recreate();
        // After recreate, controller.get returns the new instance; views of the old one no longer
        // count.
        VideoCallActivity again = controller.get();
        TestServer.waitFor(() -> grid(again, 0) != null && grid(again, 1) != null);
        // Private fields, read by reflection, must point at the restored fragments, in the same
        // states as before.
        assertTrue(ReflectionHelpers.<Fragment>getField(again, "frag_style").isVisible());
        assertTrue(ReflectionHelpers.<Fragment>getField(again, "frag_matching").isHidden());
        assertTrue(ReflectionHelpers.<Fragment>getField(again, "mTrackerFragment").isAdded());
        TextView shown = (TextView) again.findViewById(R.id.userstyle_notice);
        TestServer.waitFor(() -> shown.getText().toString().equals("今日公告\n晚上八点开放匹配"));
    }

    @Test
    public void maskPanelDownloadsAppliesAndRemovesMasks() {
        VideoCallActivity home = open();
        View panel = home.findViewById(R.id.tab_layout);
        assertFalse(panel.isShown());
        home.findViewById(R.id.userstyle_mask).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        // an open chat screen gets none of the download's progress events
        FriendList.Friend friend = new FriendList.Friend();
        // A chat screen for a new user stays open while the download runs.
        friend.hx_username = TestServer.newUser().get("hx_username").getAsString();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(home, ChatActivity.class).putExtra("friend", friend)).setup();
        download(home, 1, 1);
        chat.pause().stop().destroy();
        // Scans EventBus's log for any line naming the chat screen.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(EventBus.TAG)) {
            assertFalse(item.msg, item.msg.contains("ChatActivity"));
        }
        // The unpacked pack nests as name/name/..., and each frame file adds a number and .png to
        // this base.
        String sticker = Contacts.getZipDir() + "/stick_star/stick_star/star/star";

        cell(home, 1, 1, R.id.rela_bg).performClick();
        // Applying the sticker gives two animation objects: star frames tied to a face point, and
        // a second placed by coordinates.
        waitClock(() -> UlsFaceAR.animationObjects.size() == 2 && UlsFaceAR.animationObjects.get(1).alive
                && (sticker + "2.png").equals(UlsFaceAR.animationObjects.get(0).animObjPath));
        AnimationObject star = UlsFaceAR.animationObjects.get(0);
        AnimationObject badge = UlsFaceAR.animationObjects.get(1);
        assertTrue(star.alive && !star.useCoordinate && star.pointIndex == 43 && star.imgScale == 1.0f);
        assertTrue(badge.useCoordinate && badge.animateAtXcoord == 0.5f && badge.animateAtYcoord == 0.2f);
        assertTrue(cell(home, 1, 1, R.id.image_mask_select).isSelected());

        download(home, 0, 2);
        cell(home, 0, 2, R.id.rela_bg).performClick();
        // The mask base follows the same nesting, one level deeper.
        String mask = Contacts.getZipDir() + "/mask_blink/mask_blink/mask_blink/mask_blink";
        waitClock(() -> (mask + "2.png").equals(UlsRenderer.getMaskFile()));
        assertTrue(UlsRenderer.mbShowMask && new File(mask + "2.png").exists());
        // Applying a mask retires both sticker objects and deselects the sticker cell.
        assertFalse(star.alive || badge.alive);
        assertFalse(cell(home, 1, 1, R.id.image_mask_select).isSelected());

        // Cell 0 of the mask tab is the remove button.
        cell(home, 0, 0, R.id.rela_bg).performClick();
        // A condition that is already true just runs the clock once, so the removal's posted work
        // is done.
        waitClock(() -> true);
        assertNull(UlsRenderer.getMaskFile());
        assertFalse(UlsRenderer.mbShowMask);

        home.findViewById(R.id.view_gone).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void maskPackLayoutRules() throws Exception {
        VideoCallActivity home = open();
        MaskGridAdapter masks = grid(home, 0);
        // a failed download leaves the mask to be downloaded again
        String server = Contacts.base_qiniu_Url;
        // The port is bound and then closed, so nothing listens on it and the download fails at
        // connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            Contacts.base_qiniu_Url = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        try {
            cell(home, 0, 1, R.id.rela_bg).performClick();
            waitClock(() -> masks.getAl_mask().get(1).isCan_click());
        } finally {
            Contacts.base_qiniu_Url = server;
        }
        // After the failure the download marker stays and the progress label is hidden.
        assertEquals(View.VISIBLE, cell(home, 0, 1, R.id.mask_item_down).getVisibility());
        assertEquals(View.GONE, cell(home, 0, 1, R.id.maskname_textview).getVisibility());
        // so does an error page in place of the pack
        View item = masks.getView(1, null, null);
        // A path the server lacks, so the reply is an error page rather than a zip.
        Contacts.base_qiniu_Url = server + "missing/";
        try {
            item.findViewById(R.id.rela_bg).performClick();
            waitClock(() -> masks.getAl_mask().get(1).isCan_click());
        } finally {
            Contacts.base_qiniu_Url = server;
        }
        assertEquals(View.VISIBLE, item.findViewById(R.id.mask_item_down).getVisibility());

        // the pack's folder without its json is neither applied nor downloaded
        File dir = new File(Contacts.getZipDir() + "/mask_red/mask_red");
        // The folder is created with no json inside.
        assertTrue(dir.mkdirs());
        cell(home, 0, 1, R.id.rela_bg).performClick();
        waitClock(() -> true);
        // The mask stays clickable and no mask file is set.
        assertTrue(masks.getAl_mask().get(1).isCan_click());
        assertNull(UlsRenderer.getMaskFile());

        // the server's pack (name/name/...) unpacked into the zip folder is where the adapter looks
        File zip = new File(Contacts.getZipDir(), "mask_red.zip");
        // Fetches the pack by hand from the real server.
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write(new OkHttpClient().newCall(new Request.Builder().url(server + "mask_red.zip").build())
                    .execute().body().bytes());
        }
        ZipUtils.upZipFile(zip, Contacts.getZipDir());
        cell(home, 0, 1, R.id.rela_bg).performClick();
        waitClock(() -> UlsRenderer.getMaskFile() != null);
        // The first frame is name1.png three levels below the pack's folder.
        assertEquals(dir + "/mask_red/mask_red1.png", UlsRenderer.getMaskFile());
        assertTrue(new File(UlsRenderer.getMaskFile()).exists());
    }
}
