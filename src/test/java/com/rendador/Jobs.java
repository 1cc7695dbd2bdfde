package com.rendador;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.rendador.android.AndroidUtil;
import com.rendador.android.FakeMediaProvider;
import com.rendador.android.RendaDorAndroidService;
import com.rendador.music.MediaPlaybackService;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the server-backed job tests share: the server stand-in up, a library id stored where
 * BaseServer reads it, the media store test double, and the program's two services handed out
 * when the program binds them (Robolectric binds nothing by itself).
 */
public final class Jobs {
    private Jobs() {
    }

    public static void start(String libId) throws Exception {
        server.LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(FakeMediaProvider.class).create("media");
        if (libId != null) {
            AndroidUtil.setStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), libId);
        }
        Intent mgr = new Intent(app, RendaDorAndroidService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mgr,
                new ComponentName(app, RendaDorAndroidService.class),
                Robolectric.buildService(RendaDorAndroidService.class, mgr).create().get().onBind(mgr));
        Intent play = new Intent(app, MediaPlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(play,
                new ComponentName(app, MediaPlaybackService.class),
                Robolectric.buildService(MediaPlaybackService.class, play).create().get().onBind(play));
    }

    /** Runs the main looper (and lets worker threads go on) until the condition holds. */
    public static void waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 800 && !cond.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cond.call());
    }
}
