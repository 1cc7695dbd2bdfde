package com.rendador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.rendador.SystemServices;
import com.rendador.android.SdCardHandler;
import com.rendador.basic.R;
import com.rendador.music.AppSettings;
import com.rendador.music.IRendadorPlaybackService;
import com.rendador.music.MediaPlaybackActivity;
import com.rendador.music.MusicListActivity;
import com.rendador.music.MusicUtils;
import com.rendador.music.SleepTimer;
import com.rendador.ui.data.Item;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * The home screen's gallery and its "more" lists, one-tap play of a gallery item, the menu
 * and the now-playing bar.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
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

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** One song on the storage and in the media store. */
    private File addSong() throws Exception {
        File dir = new File(SdCardHandler.getRootDir(), "Music");
        dir.mkdirs();
        File song = new File(dir, "t101.mp3");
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
        v.put("title", "Local Song");
        v.put("artist", "Local Artist");
        v.put("album", "Local Album");
        v.put("duration", 3000L);
        v.put("track", 1);
        v.put("year", 2001);
        v.put("_data", song.getPath());
        v.put("is_music", 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        // and under its own uri, which the player reads
        app.getContentResolver().insert(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), v);
        return song;
    }

    /** The list screen the intent opens, once its rows are in. */
    private static Activity openList(Intent intent, Class<? extends Activity> c) throws Exception {
        final Activity list = Robolectric.buildActivity(c, intent).setup().get();
        idleUntil(() -> ((AdapterView<?>) list.findViewById(R.id.list_view)).getCount() > 0);
        return list;
    }

    private static String firstRow(Activity list) {
        AdapterView<?> rows = (AdapterView<?>) list.findViewById(R.id.list_view);
        return ((TextView) rows.getChildAt(0).findViewById(R.id.image_list_item_primary)).getText().toString();
    }

    private static String menu(Activity a, int id) throws Exception {
        a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void galleryListsPlayMenuAndNowPlayingBar() throws Exception {
        File song = addSong();
        final Activity home = Robolectric.buildActivity(RendaDorHome.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        final AdapterView<?> gallery = (AdapterView<?>) home.findViewById(R.id.gallery);
        idleUntil(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() > 0);
        String station = ((Item) gallery.getAdapter().getItem(0)).getName();
        shadowOf(home).getNextStartedActivity(); // the welcome wizard of a first start

        // "more" on the featured gallery: the whole list under the gallery's name
        home.findViewById(R.id.moreLabel).performClick();
        Intent more = shadowOf(home).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), more.getComponent().getClassName());
        Activity featured = openList(more, ItemActivity.class);
        assertEquals("Featured stations", ((SherlockActivity) featured).getSupportActionBar().getTitle());
        assertEquals(station, firstRow(featured));

        // one tap on a gallery item plays it and opens now playing; the bar shows what plays
        gallery.performItemClick(gallery.getChildAt(0), 0, gallery.getAdapter().getItemId(0));
        final IRendadorPlaybackService svc = MusicUtils.getService();
        idleUntil(() -> svc.isPlaying());
        assertTrue(svc.isPlaying());
        assertEquals(MediaPlaybackActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(home.findViewById(R.id.mainProgress).isShown());
        final TextView barTitle = (TextView) home.findViewById(R.id.now_playing_title);
        idleUntil(() -> svc.getTrackName().equals(barTitle.getText().toString()));
        assertTrue(home.findViewById(R.id.now_playing).isShown());
        assertEquals(svc.getTrackName(), barTitle.getText().toString());

        // the played station is recent: the recents gallery and its "more" list hold it
        ((IcsSpinner) home.findViewById(R.id.gallerySpinner)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(station, ((Item) gallery.getAdapter().getItem(0)).getName());
        home.findViewById(R.id.moreButton).performClick();
        more = shadowOf(home).getNextStartedActivity();
        assertEquals(RecentItemActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(station, firstRow(openList(more, RecentItemActivity.class)));

        // the menu: shuffle all plays the local songs, search, rescan, sleep timer, settings
        menu(home, 9);
        idleUntil(() -> "Local Song".equals(barTitle.getText().toString()));
        assertEquals("Local Song", svc.getTrackName());
        assertEquals("Local Song", barTitle.getText().toString());
        assertEquals(MusicListActivity.class.getName(), menu(home, 14));
        menu(home, 23);
        idleUntil(() -> ShadowMediaScannerConnection.getSavedPaths().contains(song.getPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(song.getPath()));
        assertEquals(SleepTimer.class.getName(), menu(home, 58));
        assertEquals(AppSettings.class.getName(), menu(home, 17));

        // the bar's button pauses
        home.findViewById(R.id.now_playing_button).performClick();
        assertFalse(svc.isPlaying());
    }
}
