package com.rendador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.rendador.android.AndroidUtil;
import com.rendador.android.FakeMediaProvider;
import com.rendador.android.RendaDorAndroidService;
import com.rendador.music.MediaPlaybackService;
import com.rendador.music.MusicUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the part of the Android system that runs an app's services, which Robolectric
 * leaves out: each hosted service is created up front (the system would create it at the app's
 * first bind), and its binder is what a bindService of
 * {@code new Intent(context, ServiceClass)} connects to (the intents the app's own code binds
 * with). Robolectric records the startService calls; they are read with
 * {@code shadowOf(app).getNextStartedService()}.
 */
public final class SystemServices {
    private final List<ServiceController<? extends Service>> controllers =
            new ArrayList<ServiceController<? extends Service>>();

    @SafeVarargs
    public static SystemServices host(Application app, Class<? extends Service>... classes) {
        SystemServices s = new SystemServices();
        for (Class<? extends Service> c : classes) {
            Intent intent = new Intent(app, c);
            ServiceController<? extends Service> controller = Robolectric.buildService(c, intent).create();
            IBinder binder = controller.get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, c), binder);
            s.controllers.add(controller);
        }
        return s;
    }

    /**
     * The program as a device starts it: the server stand-in up, the media store double, the
     * manager and the playback service, and the library id the manager would store after its first
     * poll (BaseServer waits for it).
     */
    public static SystemServices program(Application app) throws Exception {
        server.LocalServer.start();
        Robolectric.buildContentProvider(FakeMediaProvider.class).create("media");
        SystemServices s = host(app, RendaDorAndroidService.class, MediaPlaybackService.class);
        AndroidUtil.setStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), "L1");
        return s;
    }

    /**
     * Shuts the program down. Robolectric keeps static state between tests: a bind still pending
     * completes and is dropped, so the next test starts unbound as a new process would.
     */
    public void stopProgram(Application app) {
        ((PlayerApp) app).shutdown();
        shadowOf(Looper.getMainLooper()).idle();
        MusicUtils.unbindService();
        shutdown();
    }

    /** Destroys the services, last created first. */
    public void shutdown() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).destroy();
            } catch (RuntimeException e) {
                // already stopped by the app
            }
        }
        controllers.clear();
    }
}
