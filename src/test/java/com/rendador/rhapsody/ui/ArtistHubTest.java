package com.rendador.rhapsody.ui;

import static com.rendador.rhapsody.ui.RhapsodyHomeTest.click;
import static com.rendador.rhapsody.ui.RhapsodyHomeTest.next;
import static com.rendador.rhapsody.ui.RhapsodyHomeTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.rendador.Jobs;
import com.rendador.basic.R;
import com.rendador.music.IRendadorPlaybackService;
import com.rendador.music.MusicUtils;
import com.rendador.rhapsody.data.RhapsodyTrack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Artist radio: the artist hub's radio button asks the app server for the artist's station
 * (createStation, vendor RHAPSODY); its Rhapsody tracks play through the playback API, and the
 * app's own metering agent reports the play (addPlayData) to the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtistHubTest {

    @After
    public void tearDown() {
        RhapsodyHomeTest.stop();
    }

    /** The plays the stand-in keeps for library "1": "gsid sourceType sourceId". */
    @SuppressWarnings("unchecked")
    private static List<String> serverPlays() throws Exception {
        Class<?> state = Class.forName("server.State");
        Field libs = state.getDeclaredField("libraries");
        libs.setAccessible(true);
        List<String> l = new ArrayList<String>();
        synchronized (state) {
            Object lib = ((Map<String, ?>) libs.get(null)).get("1");
            if (lib != null) {
                Field plays = lib.getClass().getDeclaredField("plays");
                plays.setAccessible(true);
                for (JSONObject p : (List<JSONObject>) plays.get(lib)) {
                    l.add(p.getLong("gsid") + " " + p.getString("sourceType") + " " + p.getString("sourceId"));
                }
            }
        }
        return l;
    }

    @Test
    public void artistRadioPlaysAndIsMetered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RhapsodyHomeTest.start(app);
        LoginPrompt login = RhapsodyHomeTest.logIn(app, "artist@example.com", "secret1", false);
        waitFor(login::isFinishing);

        // the artist found by the home screen's search opens its hub
        RhapsodyHome home = Robolectric.buildActivity(RhapsodyHome.class,
                new Intent().setClassName(app, RhapsodyHome.class.getName())).setup().get();
        home.findViewById(R.id.search).performClick();
        ((EditText) home.findViewById(R.id.searchSearchBar).findViewById(R.id.searchText)).setText("Sine");
        RhapsodyHomeTest.rows(home);
        click(home, 0);
        ArtistHub hub = next(home, ArtistHub.class);

        hub.findViewById(R.id.artistRadioPlay).performClick();
        IRendadorPlaybackService svc = MusicUtils.getService();
        Jobs.waitFor(() -> svc.isPlaying() && svc.getTrack() instanceof RhapsodyTrack);
        RhapsodyTrack track = (RhapsodyTrack) svc.getTrack();
        assertEquals("Tra.101", track.getId());
        assertEquals("art.1", track.getStation().getStationId());
        // the stream came from the Rhapsody playback API (AAC PLUS 64 for a non-subscriber)
        assertEquals("AAC PLUS", track.getFormat());
        Jobs.waitFor(() -> serverPlays().contains("101 ARTIST_STATION art.1"));
    }
}
