package com.rendador.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * Folders: the explorer lists the card's folders, opens one, plays a folder's songs from its
 * "play all" row (the progress shows while the songs are queued), queues another folder from its
 * menu, and indexes the rows by letter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class ExplorerActivityTest {
    private TestLibrary lib;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary().hostServices();
        MusicUtils.startService();
        shadowOf(Looper.getMainLooper()).idle();
        MusicUtils.getService().setShuffleEnabled(false);
    }

    @After
    public void tearDown() {
        lib.shutdown();
    }

    /** Waits for the list to show the rows. */
    private ListView waitForRows(Activity a, List<String> rows) throws Exception {
        ListView lv = MusicListActivityTest.waitForList(a);
        for (int i = 0; i < 200 && !MusicListActivityTest.rows(lv).equals(rows); i++) {
            Thread.sleep(10);
            lv = MusicListActivityTest.waitForList(a);
        }
        assertEquals(rows, MusicListActivityTest.rows(lv));
        return lv;
    }

    private static int[] waitForQueue(IRendadorPlaybackService svc, int[] expected) throws Exception {
        for (int i = 0; i < 300 && !Arrays.equals(svc.getLocalQueue(), expected); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return svc.getLocalQueue();
    }

    @Test
    public void browseFoldersPlayOneAndQueueAnother() throws Exception {
        // the folder the explorer was last left in: the card
        AndroidUtil.setStringPref(null, "foldersCurDir", Environment.getExternalStorageDirectory().getPath());
        // sorted by name (1), the order that has a letter index
        AndroidUtil.setIntPref(null, "foldersSortOrder", 1);
        Activity screen = lib.start(ExplorerActivity.class);
        ListView lv = waitForRows(screen, Arrays.asList("Music"));

        MusicListActivityTest.click(screen, lv, 0);
        lv = waitForRows(screen, Arrays.asList("Abba", "Zappa"));
        SectionIndexer index = (SectionIndexer) ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        int z = Arrays.asList(index.getSections()).indexOf("Z");
        assertEquals(1, index.getPositionForSection(z));

        MusicListActivityTest.click(screen, lv, 0);
        lv = waitForRows(screen, Arrays.asList("1. Alpha Song", "2. Beta Song", "3. Gamma Song"));

        // the "play all" heading plays the folder's songs
        View playAll = lv.getAdapter().getView(0, null, lv);
        lv.performItemClick(playAll, 0, 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress).getVisibility());
        IRendadorPlaybackService svc = MusicUtils.getService();
        assertArrayEquals(new int[] { 1, 2, 3 }, waitForQueue(svc, new int[] { 1, 2, 3 }));
        // it plays on the playback screen
        for (int i = 0; i < 200 && !svc.isPlaying(); i++) {
            Thread.sleep(10);
        }
        assertTrue(svc.isPlaying());
        android.content.Intent launched = null;
        for (int i = 0; i < 200 && launched == null; i++) {
            Thread.sleep(10);
            launched = shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(MediaPlaybackActivity.class.getName(), launched.getComponent().getClassName());

        // back up, and queue the other folder from its menu
        screen.findViewById(R.id.up).performClick();
        lv = waitForRows(screen, Arrays.asList("Abba", "Zappa"));
        TrackBrowserActivityTest.contextItem(lv, 1, "Queue");
        assertArrayEquals(new int[] { 1, 2, 3, 4 }, waitForQueue(svc, new int[] { 1, 2, 3, 4 }));
        for (int i = 0; i < 200 && screen.findViewById(R.id.progress).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());

        // deleting the folder: the prompt names it
        TrackBrowserActivityTest.contextItem(lv, 1, screen.getString(R.string.delete_item));
        android.content.Intent delete;
        do {
            delete = shadowOf(screen).getNextStartedActivity();
        } while (!DeleteItems.class.getName().equals(delete.getComponent().getClassName()));
        assertEquals("The folder Zappa", delete.getStringExtra("description"));
    }

    @Test
    public void aSongClickedInAFolderPlaysFirstAndTakesItsPlaceInTheFolderOrder() throws Exception {
        AndroidUtil.setStringPref(null, "foldersCurDir", lib.dir.getPath() + "/Abba");
        Activity screen = lib.start(ExplorerActivity.class);
        ListView lv = waitForRows(screen, Arrays.asList("1. Alpha Song", "2. Beta Song", "3. Gamma Song"));
        // the folder's last song
        MusicListActivityTest.click(screen, lv, 2);
        IRendadorPlaybackService svc = MusicUtils.getService();
        // the clicked song is queued and started first, then moved to its place among the rest
        assertArrayEquals(new int[] { 1, 2, 3 }, waitForQueue(svc, new int[] { 1, 2, 3 }));
        assertEquals(2, svc.getQueuePosition());
        String first = null;
        for (android.content.Intent b : shadowOf(lib.app).getBroadcastIntents()) {
            if (first == null && "com.rendador.music.metachanged".equals(b.getAction())) {
                first = b.getStringExtra("track");
            }
        }
        assertEquals("Gamma Song", first);
    }
}
