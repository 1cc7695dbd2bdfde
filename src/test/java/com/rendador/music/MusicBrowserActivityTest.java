package com.rendador.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.rendador.android.AndroidUtil;
import com.rendador.android.RendaDorAndroidService;
import com.rendador.basic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The old home screen: its buttons open the browsers, and a launch goes straight to the screen
 * stored as the home activity.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicBrowserActivityTest {

    private ServiceController<RendaDorAndroidService> manager;
    private ServiceController<MediaPlaybackService> player;

    @After
    public void stop() {
        MusicUtils.unbindService();
        if (player != null) {
            player.destroy();
        }
        if (manager != null) {
            manager.destroy();
        }
    }

    @Test
    public void buttonsOpenTheBrowsersAndALaunchGoesToTheStoredHome() {
        Application app = RuntimeEnvironment.getApplication();
        // the manager the screens bind
        Intent mgr = new Intent(app, RendaDorAndroidService.class);
        manager = Robolectric.buildService(RendaDorAndroidService.class, mgr).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mgr, new ComponentName(app, RendaDorAndroidService.class),
                manager.get().onBind(mgr));
        // and the player
        player = Robolectric.buildService(MediaPlaybackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                player.get().onBind(new Intent(app, MediaPlaybackService.class)));

        MusicBrowserActivity home = Robolectric.buildActivity(MusicBrowserActivity.class,
                new Intent(app, MusicBrowserActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_screen).getVisibility());
        // nothing queued: no now-playing button
        assertEquals(View.GONE, home.findViewById(R.id.nowplaying).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.people_button).getVisibility());
        shadowOf(home).clearNextStartedActivities();

        home.findViewById(R.id.music_button).performClick();
        Intent music = shadowOf(home).getNextStartedActivity();
        assertEquals(ArtistBrowserActivity.class.getName(), music.getComponent().getClassName());
        assertEquals(Intent.ACTION_PICK, music.getAction());
        assertEquals(32, AndroidUtil.getIntPref(app, "lastHomeSelection", 0));
        home.findViewById(R.id.explorer_button).performClick();
        assertEquals(ExplorerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(home.isFinishing());

        // launched with a stored home activity: straight there
        AndroidUtil.setStringPref(app, "home_activity", "EXPLORER");
        Intent launch = new Intent(app, MusicBrowserActivity.class).setAction(Intent.ACTION_MAIN);
        MusicBrowserActivity again = Robolectric.buildActivity(MusicBrowserActivity.class, launch).create().get();
        assertTrue(again.isFinishing());
        Intent explorer = shadowOf(again).getNextStartedActivity();
        assertEquals(ExplorerActivity.class.getName(), explorer.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, explorer.getAction());
    }
}
