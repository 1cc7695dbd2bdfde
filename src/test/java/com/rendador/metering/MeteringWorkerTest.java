package com.rendador.metering;

import static com.rendador.rhapsody.ui.RhapsodyHomeTest.onStation;
import static com.rendador.rhapsody.ui.RhapsodyHomeTest.waitFor;

import android.app.Application;
import android.content.Intent;

import com.rendador.Jobs;
import com.rendador.basic.R;
import com.rendador.music.IRendadorPlaybackService;
import com.rendador.music.MusicUtils;
import com.rendador.rhapsody.data.Station;
import com.rendador.rhapsody.ui.LoginPrompt;
import com.rendador.rhapsody.ui.RadioActivity;
import com.rendador.rhapsody.ui.RhapsodyHomeTest;
import com.rendador.widget.Gallery;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Station metering: playing a Rhapsody station goes through the playback service's
 * events to MeteringWorker, whose Rhapsody agent (started with the app) posts the start and, once
 * the next station opens, the stop of the play to the metering host of the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MeteringWorkerTest {

    @After
    public void tearDown() {
        RhapsodyHomeTest.stop();
    }

    /** The metering POSTs the stand-in kept: "call trackId". */
    @SuppressWarnings("unchecked")
    private static List<String> meters() throws Exception {
        Class<?> state = Class.forName("server.State");
        Field f = state.getDeclaredField("rhapsodyEvents");
        f.setAccessible(true);
        List<String> l = new ArrayList<String>();
        synchronized (state) {
            for (JSONObject e : (List<JSONObject>) f.get(null)) {
                l.add(e.getString("call") + " " + e.getJSONObject("playback").getString("trackId"));
            }
        }
        return l;
    }

    @Test
    public void stationPlayIsMetered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RhapsodyHomeTest.start(app);
        LoginPrompt login = RhapsodyHomeTest.logIn(app, "meter@example.com", "secret1", false);
        waitFor(login::isFinishing);
        RadioActivity radio = Robolectric.buildActivity(RadioActivity.class, new Intent(app, RadioActivity.class))
                .setup().get();
        Gallery stations = (Gallery) radio.findViewById(R.id.stations);
        waitFor(() -> stations.getAdapter() != null && stations.getAdapter().getCount() == 3);

        stations.performItemClick(null, 0, 0);
        IRendadorPlaybackService svc = MusicUtils.getService();
        waitFor(() -> onStation(svc, (Station) stations.getAdapter().getItem(0)));
        String first = svc.getTrack().getId();
        Jobs.waitFor(() -> meters().contains("playbackStart " + first));

        // the next station ends the first play: its stop is sent
        stations.performItemClick(null, 1, 1);
        waitFor(() -> onStation(svc, (Station) stations.getAdapter().getItem(1)));
        Jobs.waitFor(() -> meters().contains("playbackStop " + first));
    }
}
