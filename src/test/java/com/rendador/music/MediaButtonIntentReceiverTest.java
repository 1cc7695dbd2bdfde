package com.rendador.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.TextView;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/**
 * Media buttons and the headset drive the playback service through MediaButtonIntentReceiver
 * (keys it does not map do nothing); while a song plays the service shows it in a notification,
 * and when the screen goes off the lock-screen player comes up with the song.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class MediaButtonIntentReceiverTest {
    private TestLibrary lib;
    private IRendadorPlaybackService svc;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary().hostServices();
        MusicUtils.startService();
        shadowOf(Looper.getMainLooper()).idle();
        svc = MusicUtils.getService();
        svc.setShuffleEnabled(false);
        // repeat all, so the tiny songs keep playing
        svc.setRepeatMode(2);
        svc.openLocal(new int[] { 1, 2, 3 }, 0, (byte) 0);
        assertTrue(svc.isPlaying());
    }

    @After
    public void tearDown() {
        lib.shutdown();
    }

    /**
     * The system's broadcast (media buttons go to the one receiver the service registered, as
     * MediaHandler does), then the service starts the receivers asked for.
     */
    private void broadcast(Intent intent) {
        while (shadowOf(lib.app).getNextStartedService() != null) {
            // earlier starts are not part of this
        }
        if (intent.getComponent() != null) {
            new MediaButtonIntentReceiver().onReceive(lib.app, intent);
        } else {
            lib.app.sendOrderedBroadcast(intent, null);
        }
        runStarts(0);
    }

    /** Lets the given time pass on the main thread, then runs the service starts asked for. */
    private void runStarts(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Intent start;
        while ((start = shadowOf(lib.app).getNextStartedService()) != null) {
            if (MediaPlaybackService.class.getName().equals(start.getComponent().getClassName())) {
                lib.playbackService().onStartCommand(start, 0, 1);
            }
        }
    }

    private void press(int keyCode) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            // the system sends media buttons to the receiver the service registered (MediaHandler)
            broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setClassName(lib.app, MediaButtonIntentReceiver.class.getName())
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, action, keyCode, 0)));
        }
    }

    @Test
    public void mediaButtonsAndHeadsetDriveThePlayer() throws Exception {
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(svc.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(svc.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(2, svc.getAudioId());
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(1, svc.getAudioId());
        // a key the receiver does not map changes nothing
        press(KeyEvent.KEYCODE_A);
        assertEquals(1, svc.getAudioId());
        assertTrue(svc.isPlaying());

        // headset pulled out
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertFalse(svc.isPlaying());
    }

    @Test
    public void oneNextPressThroughTheManifestsReceiversMovesOneSong() throws Exception {
        // the system's ordered broadcast to the receivers the manifest declares, in the package
        // manager's order (highest priority first), until one aborts it; default key map on. Key event times are the device's
        // uptime, long past the key map's click window.
        List<ResolveInfo> receivers = lib.app.getPackageManager()
                .queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_BUTTON), 0);
        // the key map's receiver comes first by its priority (equal priorities have no set order)
        assertEquals(MappedKeysIntentReceiver.class.getName(), receivers.get(0).activityInfo.name);
        assertTrue(receivers.get(0).priority > receivers.get(1).priority);
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            for (ResolveInfo info : receivers) {
                BroadcastReceiver r = (BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance();
                r.onReceive(lib.app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(1000000, 1000000, action, KeyEvent.KEYCODE_MEDIA_NEXT, 0)));
                if (shadowOf(r).isBroadcastAborted()) {
                    break;
                }
            }
        }
        runStarts(MapKeys.NEXT_DELAY + 100);
        assertEquals(2, svc.getAudioId());
    }

    @Test
    public void playingSongShowsInTheNotificationAndOnTheLockScreen() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(lib.playbackService()).getLastForegroundNotification();
        assertNotNull(n);
        assertTrue(shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText(),
                (shadowOf(n).getContentTitle() + " " + shadowOf(n).getContentText()).contains("Alpha Song"));

        // the lock-screen player is off unless chosen
        lib.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(lib.app).getNextStartedActivity());

        AndroidUtil.setBooleanPref(null, "lock_widget", true);
        lib.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent lock = shadowOf(lib.app).getNextStartedActivity();
        assertEquals(LockWidget.class.getName(), lock.getComponent().getClassName());
        Activity screen = lib.start(LockWidget.class, lock);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alpha Song", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        screen.findViewById(R.id.play).performClick();
        assertFalse(svc.isPlaying());
    }
}
