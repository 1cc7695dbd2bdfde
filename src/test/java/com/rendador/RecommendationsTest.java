package com.rendador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.rendador.basic.R;
import com.rendador.music.MediaPlaybackActivity;
import com.rendador.music.MusicUtils;
import com.rendador.ui.data.RecTrack;
import com.rendador.ui.data.RecTrackList;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Recommendations the server ranks for the playing playlist reach the now-playing screen, which
 * plays them as "New music"; a like given there is sent to the server, whose next
 * recommendations follow it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendationsTest {

    @After
    public void tearDown() throws Exception {
        Jobs.stop();
    }

    private static List<String> titles(RecTrackList l) {
        List<String> t = new ArrayList<String>();
        for (RecTrack r : l) {
            t.add(r.getTitle());
        }
        return t;
    }

    @Test
    public void recommendationsShownInNowPlayingAndALikeChangesThem() throws Exception {
        Jobs.start("reco-test");
        Jobs.addSong(1, "First Light", "The Sine Waves", "Oscillations", "tone_a.mp3");
        Jobs.addSong(2, "Minor Seventh", "Square Root", "Odd Harmonics", "tone_b.mp3");
        final Application app = RuntimeEnvironment.getApplication();
        ContentValues pl = new ContentValues();
        pl.put("_id", 7);
        pl.put("name", "Mix");
        app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, pl);
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", 7);
        for (int id = 1; id <= 2; id++) {
            ContentValues m = new ContentValues();
            m.put("audio_id", id);
            m.put("play_order", id);
            app.getContentResolver().insert(members, m);
        }
        Jobs.services();
        Jobs.waitForGsid(1, 101);
        Jobs.waitForGsid(2, 201);

        // the playlist is played as its list does, and the now-playing screen opened
        MusicUtils.startService();
        Jobs.waitFor(() -> MusicUtils.getService() != null);
        Cursor c = app.getContentResolver().query(members, new String[] { "audio_id" }, null, null, "play_order");
        MusicUtils.playAll(app, c, 7, 0, false, 0, null, false);
        c.close();
        final MediaPlaybackActivity screen = Robolectric.buildActivity(MediaPlaybackActivity.class).setup().get();
        final RendaDorClient client = RendaDorClient.getInstance(app);

        // the server recommends the catalog songs of the library's artists
        Jobs.waitFor(() -> client.getExternalCount() == 2);
        assertEquals("[Major Scale, Falling Steps]", titles(client.getExternalRecs()).toString());
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        assertEquals(app.getString(R.string.new_music), menu.findItem(66).getTitle().toString());
        screen.onOptionsItemSelected(menu.findItem(66));
        Jobs.waitFor(() -> "Major Scale".equals(((TextView) screen.findViewById(R.id.trackname)).getText().toString()));
        assertTrue(MusicUtils.getService().isRec());

        // like: the server keeps it, and recommends by the liked song's artist only
        screen.findViewById(R.id.repeatOrLike).performClick();
        Jobs.waitFor(() -> client.getLocalCount() == 1);
        assertEquals("[First Light]", titles(client.getLocalRecs()).toString());
        assertEquals(0, client.getExternalCount());
    }
}
