package com.rendador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.rendador.basic.R;
import com.rendador.music.MediaPlaybackActivity;
import com.rendador.music.MusicUtils;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.ui.data.RecTrack;
import com.rendador.ui.data.RecTrackList;

import java.time.Duration;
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

    /**
     * A library (its own at the server) of songs (id, title, artist; an album per artist), the
     * first in playlist 7, mapped to the server's ids; the playlist is then played as its list
     * does.
     */
    private static Uri playPlaylist(String libId, Object... songs) throws Exception {
        Jobs.start(libId);
        for (int i = 0; i < songs.length; i += 3) {
            String artist = (String) songs[i + 2];
            Jobs.addSong((Integer) songs[i], (String) songs[i + 1], artist, artist, "tone_a.mp3");
        }
        Application app = RuntimeEnvironment.getApplication();
        ContentValues pl = new ContentValues();
        pl.put("_id", 7);
        pl.put("name", "Mix");
        app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, pl);
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", 7);
        ContentValues m = new ContentValues();
        m.put("audio_id", (Integer) songs[0]);
        m.put("play_order", 1);
        app.getContentResolver().insert(members, m);
        Jobs.services();
        RendaDorClient client = RendaDorClient.getInstance(app);
        for (int i = 0; i < songs.length; i += 3) {
            final int id = (Integer) songs[i];
            Jobs.waitFor(() -> Jobs.offMain(() -> client.getGsid(id)) > 0);
        }
        MusicUtils.startService();
        Jobs.waitFor(() -> MusicUtils.getService() != null);
        Cursor c = app.getContentResolver().query(members, new String[] { "audio_id" }, null, null, "play_order");
        MusicUtils.playAll(app, c, 7, 0, false, 0, null, false);
        c.close();
        return members;
    }

    @Test
    public void recommendationsShownInNowPlayingAndALikeChangesThem() throws Exception {
        playPlaylist("reco-shown", 1, "First Light", "The Sine Waves", 2, "Minor Seventh", "Square Root");
        final Application app = RuntimeEnvironment.getApplication();
        final MediaPlaybackActivity screen = Robolectric.buildActivity(MediaPlaybackActivity.class).setup().get();
        final RendaDorClient client = RendaDorClient.getInstance(app);

        // the server recommends the catalog songs of the library's artists; the screen asks for
        // them a second after it connects and offers them as "New music"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Jobs.waitFor(() -> client.getExternalCount() == 2);
        assertEquals("[Major Scale, Falling Steps]", titles(client.getExternalRecs()).toString());
        final MenuBuilder menu = new MenuBuilder(screen);
        Jobs.waitFor(() -> {
            menu.clear();
            screen.onCreateOptionsMenu(menu);
            return menu.findItem(66) != null;
        });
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

    /**
     * A like of a local recommendation puts the song in the playlist it was recommended for, and
     * the rated song leaves the recommendations at once.
     */
    @Test
    public void aLikedLocalRecommendationJoinsItsPlaylist() throws Exception {
        Uri members = playPlaylist("reco-local", 1, "First Light", "The Sine Waves",
                2, "Major Scale", "The Sine Waves");
        final RendaDorClient client = RendaDorClient.getInstance(RuntimeEnvironment.getApplication());
        client.getRecs(RuntimeEnvironment.getApplication(), false);
        Jobs.waitFor(() -> client.getLocalCount() == 2);
        RecTrack rec = client.getRecBySourceId(2);
        client.rateLocalTrack(2, client.getCurrentRecSet().getPlaylistId(), rec.getRecId(), rec.getAltId(),
                EnumRatingValue.LIKE, false);
        assertEquals("[First Light]", titles(client.getLocalRecs()).toString());
        Jobs.waitFor(() -> {
            Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(members,
                    new String[] { "audio_id" }, "audio_id = 2", null, null);
            boolean in = c.getCount() == 1;
            c.close();
            return in;
        });
    }
}
