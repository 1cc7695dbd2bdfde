package com.rendador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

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
