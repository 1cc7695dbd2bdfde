package com.rendador.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.view.View;

import com.rendador.basic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Browsing the library: the music tabs list the media store's artists, a click drills down to
 * the artist's albums and an album's songs; the search filter narrows the songs; the song list
 * has an alphabet index.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicListActivityTest {
    private TestLibrary lib;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary().hostServices();
    }

    @After
    public void tearDown() {
        lib.shutdown();
    }

    /** Runs the list's query thread and the posted binding until the list shows rows. */
    static ListView waitForList(Activity a) throws Exception {
        ListView lv = null;
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            android.support.v4.app.Fragment f = ((android.support.v4.app.FragmentActivity) a)
                    .getSupportFragmentManager().findFragmentById(R.id.listContent);
            lv = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(android.R.id.list);
            if (lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() > lv.getHeaderViewsCount()
                    && a.findViewById(R.id.progress).getVisibility() != View.VISIBLE) {
                break;
            }
            Thread.sleep(10);
        }
        assertNotNull(lv);
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 4000);
        return lv;
    }

    /** The first line of every row. */
    static List<String> rows(ListView lv) {
        ArrayList<String> out = new ArrayList<String>();
        ListAdapter a = lv.getAdapter();
        for (int i = lv.getHeaderViewsCount(); i < a.getCount(); i++) {
            View v = a.getView(i, null, lv);
            out.add(((TextView) v.findViewById(R.id.line1)).getText().toString());
        }
        return out;
    }

    static Intent click(Activity a, ListView lv, int row) {
        int pos = row + lv.getHeaderViewsCount();
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void drillsDownFromArtistsToAlbumsToSongs() throws Exception {
        Activity tabs = lib.start(MusicListActivity.class);
        ListView lv = waitForList(tabs);
        assertEquals(List.of("Abba", "Zappa"), rows(lv));

        Intent albumsIntent = click(tabs, lv, 0);
        assertEquals(AlbumBrowserActivity.class.getName(), albumsIntent.getComponent().getClassName());
        Activity albums = lib.start(AlbumBrowserActivity.class, albumsIntent);
        lv = waitForList(albums);
        assertEquals(List.of("Arrival", "Voulez-Vous"), rows(lv));

        Intent songsIntent = click(albums, lv, 0);
        assertEquals(TrackBrowserActivity.class.getName(), songsIntent.getComponent().getClassName());
        Activity songs = lib.start(TrackBrowserActivity.class, songsIntent);
        lv = waitForList(songs);
        assertEquals(List.of("Alpha Song", "Beta Song"), rows(lv));
    }

    @Test
    public void drillsDownFromAGenreToItsArtistsAndAllItsSongs() throws Exception {
        com.rendador.android.AndroidUtil.setStringPref(null, "activeMusicTab", "GENRES");
        Activity tabs = lib.start(MusicListActivity.class);
        ListView lv = waitForList(tabs);
        assertEquals(List.of("Jazz", "Rock"), rows(lv));

        Intent artistsIntent = click(tabs, lv, 0);
        Activity artists = lib.start(ArtistBrowserActivity.class, artistsIntent);
        lv = waitForList(artists);
        assertEquals(List.of("Abba", "Zappa"), rows(lv));
        // the "view all songs" heading lists the genre's songs
        Intent songsIntent = click(artists, lv, -1);
        Activity songs = lib.start(TrackBrowserActivity.class, songsIntent);
        lv = waitForList(songs);
        assertEquals(List.of("Gamma Song", "Delta Song"), rows(lv));
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    public void searchFromHomeNarrowsTheSongsAndTheIndexFindsALetter() throws Exception {
        // what the home screen's search sends
        Intent intent = new Intent(lib.app, MusicListActivity.class).putExtra("startSearch", true);
        Activity screen = lib.start(MusicListActivity.class, intent);
        ListView lv = waitForList(screen);
        assertEquals(List.of("Alpha Song", "Beta Song", "Delta Song", "Gamma Song"), rows(lv));
        // while nothing plays a song row shows its texts and Menu, not the row's hidden areas
        View row = lv.getChildAt(lv.getHeaderViewsCount());
        for (int id : new int[] {R.id.icon, R.id.passive_play_indicator, R.id.passive_paused_indicator, R.id.rateDislike}) {
            assertFalse(row.findViewById(id).isShown());
        }
        assertTrue(row.findViewById(R.id.menuButton).isShown());

        // alphabet index: the section of a letter starts at its first song
        SectionIndexer index = (SectionIndexer) lv.getAdapter();
        int g = java.util.Arrays.asList(index.getSections()).indexOf("G");
        assertEquals(3, index.getPositionForSection(g));

        // the search box is open; typed words must all match artist, album or title
        com.actionbarsherlock.widget.SearchView box = find(screen.getWindow().getDecorView(),
                com.actionbarsherlock.widget.SearchView.class);
        assertNotNull(box);
        box.setQuery("abba song", false);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        lv = waitForList(screen);
        assertEquals(List.of("Alpha Song", "Beta Song", "Gamma Song"), rows(lv));
        box.setQuery("vous", false);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        lv = waitForList(screen);
        assertEquals(List.of("Gamma Song"), rows(lv));
    }
}
