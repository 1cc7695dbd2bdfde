package com.rendador.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Key-map dispatch: with the default mapping, one click of play/pause toggles, two go to the
 * next song, three to the previous one, and a long press stops; a key the mapping does not name
 * is left to other receivers (the broadcast is not aborted) and does nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class MappedKeysIntentReceiverTest {
    private TestLibrary lib;
    private IRendadorPlaybackService svc;
    private long clock;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary().hostServices();
        MusicUtils.startService();
        shadowOf(Looper.getMainLooper()).idle();
        svc = MusicUtils.getService();
        svc.setShuffleEnabled(false);
        svc.setRepeatMode(2);
        svc.openLocal(new int[] { 1, 2, 3 }, 1, (byte) 0);
        // key event times are the device's uptime, long past the click window
        clock = 1000000;
    }

    @After
    public void tearDown() {
        lib.shutdown();
    }

    /** The system's ordered delivery of one key event to the receiver; true if it aborted it. */
    private boolean deliver(int keyCode, int action) {
        BroadcastReceiver r = new MappedKeysIntentReceiver();
        r.onReceive(lib.app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(clock, clock, action, keyCode, 0)));
        return shadowOf(r).isBroadcastAborted();
    }

    /** Clicks the key, lets the click window pass, and runs the service starts asked for. */
    private void click(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            deliver(keyCode, KeyEvent.ACTION_DOWN);
            clock += 100;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            deliver(keyCode, KeyEvent.ACTION_UP);
            clock += 100;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        settle();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MapKeys.NEXT_DELAY + 100));
        clock += MapKeys.NEXT_DELAY + 100;
        Intent start;
        while ((start = shadowOf(lib.app).getNextStartedService()) != null) {
            if (MediaPlaybackService.class.getName().equals(start.getComponent().getClassName())) {
                lib.playbackService().onStartCommand(start, 0, 1);
            }
        }
    }

    @Test
    public void clicksOfAMappedKeyRunTheirActions() throws Exception {
        click(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1);
        assertFalse(svc.isPlaying());
        click(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1);
        assertTrue(svc.isPlaying());
        click(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2);
        assertEquals(3, svc.getAudioId());
        click(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 3);
        assertEquals(2, svc.getAudioId());

        // held down past the long-press time: stop
        deliver(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MapKeys.LONG_PRESS_DELAY + 100));
        clock += MapKeys.LONG_PRESS_DELAY + 100;
        deliver(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_UP);
        settle();
        assertFalse(svc.isPlaying());
    }

    @Test
    public void anUnmappedKeyIsLeftAlone() throws Exception {
        assertFalse(deliver(KeyEvent.KEYCODE_A, KeyEvent.ACTION_DOWN));
        settle();
        assertEquals(2, svc.getAudioId());
        assertTrue(svc.isPlaying());
        // a mapped key is taken
        assertTrue(deliver(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN));
    }
}
