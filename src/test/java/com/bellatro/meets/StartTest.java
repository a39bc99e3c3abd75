/*
 * Robolectric tests that open the launcher and the video call screen against the in-process test
 * server; the second first makes a logged-in user, then takes the screen through pause, stop and
 * destroy.
 */
package com.bellatro.meets;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bellatro.meets.activity.LauncherActivity;
import com.bellatro.meets.activity.VideoCallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensWithItsViews() {
        TestServer.get();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertNotNull(launcher.findViewById(R.id.launcher_tv_policy));
    }

    @Test
    public void videoCallScreenOpensForALoggedInUser() {
        TestServer.get();
        TestServer.loggedIn("小明", "1");
        ActivityController<VideoCallActivity> home = Robolectric.buildActivity(VideoCallActivity.class).setup();
        // The container is checked inside waitFor, which runs the main looper until it appears,
        // failing after 15 s.
        TestServer.waitFor(() -> home.get().findViewById(R.id.ulsee_container) != null);
        home.pause();
        // Runs the work posted during pause before stop and destroy.
        shadowOf(Looper.getMainLooper()).idle();
        home.stop().destroy();
    }
}
