package com.rendador.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;

import com.rendador.android.AndroidUtil;
import com.rendador.android.SdCardHandler;
import com.rendador.util.RendaDorPrefs;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Key-map dispatch: a press of a mapped key sends the mapped action to the playback service and
 * keeps the key from other receivers; an unmapped key is left alone.
 */
@RunWith(RobolectricTestRunner.class)
public class MappedKeysIntentReceiverTest {

    @Test
    public void mappedKeySendsItsActionAndUnmappedKeyIsLeftAlone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The mapping MapKeys saves: a single click of the camera button plays the next song.
        JSONObject map = new JSONObject().put(Integer.toString(KeyEvent.KEYCODE_CAMERA),
                new JSONArray().put(1, new JSONArray().put(MapKeys.Action.NEXT).put(MapKeys.ENABLE)));
        RendaDorPrefs.writeToFile(map, SdCardHandler.getDataDir() + MapKeys.MAP_FILE);
        AndroidUtil.setBooleanPref(null, "add_default_mapping", false);
        MappedKeysIntentReceiver.reloadMapping();

        // A receiver after the app's: it sees only what the app leaves alone.
        final int[] passedOn = new int[1];
        IntentFilter after = new IntentFilter("android.intent.action.CAMERA_BUTTON");
        after.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn[0]++;
            }
        }, after);

        press(app, KeyEvent.KEYCODE_CAMERA, 100000);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("com.rendador.basic.mps.next", sent.getAction());
        assertEquals(MediaPlaybackService.class.getName(), sent.getComponent().getClassName());
        assertTrue(sent.getBooleanExtra("valid", false));
        assertEquals(0, passedOn[0]);

        press(app, KeyEvent.KEYCODE_FOCUS, 200000);
        assertNull(shadowOf(app).getNextStartedService());
        // The press (key down) reaches the receivers after the app's.
        assertTrue(passedOn[0] > 0);
    }

    /** Down and up of a key as the system broadcasts them, then the click delay passes. */
    private static void press(Application app, int key, long time) {
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            Intent intent = new Intent("android.intent.action.CAMERA_BUTTON");
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(time, time, action, key, 0));
            app.sendOrderedBroadcast(intent, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MapKeys.NEXT_DELAY + 10));
    }
}
