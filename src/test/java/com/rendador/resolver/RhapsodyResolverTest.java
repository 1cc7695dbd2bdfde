package com.rendador.resolver;

import static com.rendador.rhapsody.ui.RhapsodyHomeTest.logIn;
import static com.rendador.rhapsody.ui.RhapsodyHomeTest.onStation;
import static com.rendador.rhapsody.ui.RhapsodyHomeTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import com.rendador.RendadorAppProperties;
import com.rendador.basic.R;
import com.rendador.music.IRendadorPlaybackService;
import com.rendador.music.MusicUtils;
import com.rendador.rhapsody.data.Station;
import com.rendador.rhapsody.ui.LoginPrompt;
import com.rendador.rhapsody.ui.RadioActivity;
import com.rendador.rhapsody.ui.RhapsodyHomeTest;
import com.rendador.widget.Gallery;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A Rhapsody track's stream comes from the member's playback session. When the server answers
 * with an exception (the session ended because the account started playing elsewhere), playback
 * stops with the invalid-session prompt; its OK drops the session, and the next track plays in
 * a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class RhapsodyResolverTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RhapsodyHomeTest.start(app);
    }

    @After
    public void tearDown() {
        RhapsodyHomeTest.stop();
    }

    @Test
    public void anEndedSessionStopsPlaybackUntilANewOne() throws Exception {
        LoginPrompt login = logIn(app, "twice@example.com", "secret1", false);
        waitFor(login::isFinishing);
        RadioActivity radio = Robolectric.buildActivity(RadioActivity.class).setup().get();
        Gallery stations = (Gallery) radio.findViewById(R.id.stations);
        waitFor(() -> stations.getAdapter() != null && stations.getAdapter().getCount() > 0);
        Station station = (Station) stations.getAdapter().getItem(0);
        stations.performItemClick(null, 0, 0);
        IRendadorPlaybackService svc = MusicUtils.getService();
        waitFor(() -> onStation(svc, station));

        // the same account starts playing on another device
        String url = RendadorAppProperties.getProperties().getProperty("RhapsodyHttpsUrl")
                + "playback/data/startPlaybackSession.js?logon=twice%40example.com&password=secret1";
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).has("value"));
        }

        svc.next();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(svc.isPlaying());
        assertFalse(svc.isBuffering());
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.radio_invalid_title), shadowOf(prompt).getTitle().toString());

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        svc.next();
        waitFor(() -> onStation(svc, station));
    }
}
