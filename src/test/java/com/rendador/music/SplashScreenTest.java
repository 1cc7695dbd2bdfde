package com.rendador.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import com.rendador.android.AndroidUtil;
import com.rendador.android.RendaDorAndroidService;
import com.rendador.basic.R;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The old splash screen: shown once per interval inside the server's splash window, its image
 * opens the stored link, and it closes itself after the display time.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private ServiceController<RendaDorAndroidService> manager;
    private ServiceController<MediaPlaybackService> player;

    @After
    public void stop() {
        MusicUtils.unbindService();
        if (player != null) {
            player.destroy();
        }
        if (manager != null) {
            manager.destroy();
        }
    }

    @Test
    public void showsInItsWindowOpensTheLinkAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent mgr = new Intent(app, RendaDorAndroidService.class);
        manager = Robolectric.buildService(RendaDorAndroidService.class, mgr).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mgr, new ComponentName(app, RendaDorAndroidService.class),
                manager.get().onBind(mgr));
        player = Robolectric.buildService(MediaPlaybackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                player.get().onBind(new Intent(app, MediaPlaybackService.class)));

        // the downloaded splash, and the window and interval the server set
        try (FileOutputStream out = app.openFileOutput("splash", Context.MODE_PRIVATE)) {
            out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
        }
        long now = System.currentTimeMillis();
        Map<String, String> params = new HashMap<String, String>();
        params.put("splstart", Long.toString(now - 60000));
        params.put("splstop", Long.toString(now + 60000));
        params.put("splint", "3600000");
        params.put("spltime", "4000");
        AndroidUtil.getParamHandler().updateServerParams(params);
        AndroidUtil.setStringPref(app, "splashLink", "http://127.0.0.1/share/t101");
        AndroidUtil.setIntPref(app, "splashBackground", 0xff203040);

        SplashScreen.showIfShould(app);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), shown.getComponent().getClassName());
        // once per interval
        SplashScreen.showIfShould(app);
        assertNull(shadowOf(app).getNextStartedActivity());

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, shown).setup().get();
        assertEquals(0xff203040, ((ColorDrawable) splash.findViewById(R.id.frame).getBackground()).getColor());
        assertEquals(0xffb0b0b0, ((TextView) splash.findViewById(R.id.text)).getCurrentTextColor());
        shadowOf(splash).clearNextStartedActivities();
        splash.findViewById(R.id.content).performClick();
        Intent link = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1/share/t101", link.getDataString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
    }
}
