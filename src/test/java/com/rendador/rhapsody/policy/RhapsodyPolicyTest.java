package com.rendador.rhapsody.policy;

import static com.rendador.rhapsody.ui.RhapsodyHomeTest.logIn;
import static com.rendador.rhapsody.ui.RhapsodyHomeTest.onStation;
import static com.rendador.rhapsody.ui.RhapsodyHomeTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.rendador.basic.R;
import com.rendador.music.IRendadorPlaybackService;
import com.rendador.music.MusicUtils;
import com.rendador.rhapsody.data.RhapsodyUser;
import com.rendador.rhapsody.data.Station;
import com.rendador.rhapsody.ui.LoginPrompt;
import com.rendador.rhapsody.ui.RadioActivity;
import com.rendador.rhapsody.ui.RhapsodyHomeTest;
import com.rendador.rhapsody.ui.UpsellPrompt;
import com.rendador.widget.Gallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Skips on a Rhapsody station: a radio account has six an hour per station, then the skip is
 * refused with a prompt that leads to the upsell; a subscriber skips freely.
 */
@RunWith(RobolectricTestRunner.class)
public class RhapsodyPolicyTest {
    private Application app;
    private IRendadorPlaybackService svc;
    private Station station;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RhapsodyHomeTest.start(app);
    }

    @After
    public void tearDown() {
        RhapsodyHomeTest.stop();
    }

    /** Signs in, opens the stations screen and plays its first station. */
    private RadioActivity play(String email, String password, boolean signIn) throws Exception {
        LoginPrompt login = logIn(app, email, password, signIn);
        waitFor(login::isFinishing);
        RadioActivity radio = Robolectric.buildActivity(RadioActivity.class).setup().get();
        Gallery stations = (Gallery) radio.findViewById(R.id.stations);
        waitFor(() -> stations.getAdapter() != null && stations.getAdapter().getCount() > 0);
        station = (Station) stations.getAdapter().getItem(0);
        stations.performItemClick(null, 0, 0);
        // the spinner goes once the station plays: until then the last account's play of the same
        // station may still be on
        View progress = radio.findViewById(R.id.mainProgress);
        waitFor(() -> progress.getVisibility() == View.GONE);
        svc = MusicUtils.getService();
        waitFor(() -> onStation(svc, station));
        return radio;
    }

    /** Skips; a refused skip shows the policy's prompt, one let through plays the station's next track. */
    private boolean skip() throws Exception {
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        svc.next();
        if (ShadowAlertDialog.getLatestAlertDialog() != before) {
            return false;
        }
        waitFor(() -> onStation(svc, station));
        return true;
    }

    @Test
    public void skipsAreLimitedForRadioAccountsOnly() throws Exception {
        RadioActivity radio = play("skips@example.com", "secret1", false);
        assertFalse(RhapsodyUser.getInstance().isSubscriber());
        for (int i = 0; i < 6; i++) {
            assertTrue("skip " + i, skip());
        }
        String playing = svc.getTrack().getId();
        assertFalse(skip());
        assertEquals(playing, svc.getTrack().getId());
        assertTrue(svc.isPlaying());
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.radio_skip_prompt_title), shadowOf(prompt).getTitle().toString());
        while (shadowOf(radio).getNextStartedActivity() != null) {
            // the screens started so far
        }
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpsellPrompt.class.getName(),
                shadowOf(radio).getNextStartedActivity().getComponent().getClassName());

        // a subscriber: no limit, no prompt
        ShadowAlertDialog.reset();
        play("premier@example.com", "premier1", true);
        assertTrue(RhapsodyUser.getInstance().isSubscriber());
        for (int i = 0; i < 7; i++) {
            assertTrue(skip());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
