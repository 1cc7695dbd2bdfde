package com.rendador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.music.BasicLaunch;
import com.rendador.music.ExplorerActivity;
import com.rendador.music.MediaPlaybackActivity;
import com.rendador.music.MediaPlaybackService;
import com.rendador.music.MusicListActivity;
import com.rendador.music.MusicUtils;
import com.rendador.music.VideoBrowserActivity;
import com.rendador.radio.StationListActivity;
import com.rendador.ui.RendaDorHome;
import com.rendador.ui.data.Item;
import com.rendador.util.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher opens the home screen through HomeActivity, the home gallery fills from the
 * server, PlayerApp starts the manager and the playback service, and polls the library status until
 * the library is loaded, also when the card went away and came back first; the home_activity pref
 * sends the launch elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Application app;
    private SystemServices services;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        services = SystemServices.program(app);
    }

    @After
    public void tearDown() {
        services.stopProgram(app);
    }

    /** Opens the launcher as the home screen does; it finishes at once and names the next screen. */
    private Intent launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, BasicLaunch.class);
        ActivityController<BasicLaunch> launcher = Robolectric.buildActivity(BasicLaunch.class, main).create();
        assertTrue(launcher.get().isFinishing());
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        launcher.destroy();
        return next;
    }

    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void launcherOpensHomeWithTheFeaturedGalleryAndStartsTheServices() throws Exception {
        Intent next = launch();
        assertEquals(RendaDorHome.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        Activity home = Robolectric.buildActivity(RendaDorHome.class, next).setup().get();
        final AdapterView<?> gallery = (AdapterView<?>) home.findViewById(R.id.gallery);
        idleUntil(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() > 0);

        // no recents yet: the featured gallery, filled with what the server features
        IcsSpinner spinner = (IcsSpinner) home.findViewById(R.id.gallerySpinner);
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("Recently played", spinner.getAdapter().getItem(0));
        assertEquals("Recommended stations", spinner.getAdapter().getItem(1));
        assertEquals("Featured stations", ((TextView) spinner.getSelectedView()).getText().toString());
        List<String> shown = new ArrayList<String>();
        Adapter adapter = gallery.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add(((Item) adapter.getItem(i)).getName());
        }
        List<String> featured = new ArrayList<String>();
        for (Item item : Server.getInstance().getFeaturedItems(0, 20)) {
            featured.add(item.getName());
        }
        assertEquals(featured, shown);
        assertTrue(home.findViewById(R.id.galleryHeader).isShown());
        assertTrue(!home.findViewById(R.id.galleryProgress).isShown());

        // the playback service was started and is bound; the client is bound to the running manager
        boolean playStarted = false;
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            playStarted |= MediaPlaybackService.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(playStarted);
        assertNotNull(MusicUtils.getService());
        idleUntil(() -> RendaDorClient.getInstance(app).isManagerStarted());
        assertTrue(RendaDorClient.getInstance(app).isManagerStarted());

        // the card goes and comes back before the first poll: polling starts again and finds the
        // (empty) library loaded
        final PlayerApp player = (PlayerApp) app;
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        for (int i = 0; i < 4 && !player.isLibLoaded(); i++) {
            idleUntil(() -> player.isLibLoaded());
        }
        assertTrue(player.isLibLoaded());
    }

    private String forwardedTo(String pref) {
        AndroidUtil.setStringPref(null, "home_activity", pref);
        return launch().getComponent().getClassName();
    }

    @Test
    public void homeActivityPrefSendsTheLaunchElsewhere() throws Exception {
        assertEquals(MusicListActivity.class.getName(), forwardedTo("MUSIC"));
        assertEquals(ExplorerActivity.class.getName(), forwardedTo("EXPLORER"));
        assertEquals(VideoBrowserActivity.class.getName(), forwardedTo("VIDEOS"));
        assertEquals(StationListActivity.class.getName(), forwardedTo("RADIO"));
        assertEquals(RendaDorHome.class.getName(), forwardedTo("PEOPLE"));
        // now playing only with something queued in the player: none is bound yet (asking binds it)
        assertEquals(RendaDorHome.class.getName(), forwardedTo("NOW_PLAYING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(MusicUtils.getService());
        File song = new File(app.getFilesDir(), "t101.mp3");
        InputStream in = getClass().getResourceAsStream("/server/data/audio/t101.mp3");
        FileOutputStream out = new FileOutputStream(song);
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
        ContentValues v = new ContentValues();
        v.put("_id", 1);
        v.put("title", "Song");
        v.put("artist", "Artist");
        v.put("album", "Album");
        v.put("duration", 1000L);
        v.put("_data", song.getPath());
        v.put("is_music", 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        MusicUtils.getService().addToLocalQueue(new int[] { 1 }, 3, (byte) 0, -1, false);
        assertEquals(MediaPlaybackActivity.class.getName(), forwardedTo("NOW_PLAYING"));
        // an unknown value goes home and is dropped
        assertEquals(RendaDorHome.class.getName(), forwardedTo("NOWHERE"));
        assertNull(AndroidUtil.getStringPref(null, "home_activity", null));
    }
}
