/*
 * Process-wide singleton that delivers media events to the app's widget providers on one
 * background thread named widget. Providers are keyed by class name: they are found at start-up
 * among the package's receivers that have placed widgets, or added later through addProvider or
 * performUpdate. notifyChange and performUpdate only queue a Request. The thread takes requests
 * oldest first and calls notifyChange on one provider with the given ids, or on every provider
 * with null ids.
 */
package com.rendador.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.rendador.RendaDorApp;
import com.rendador.android.AndroidUtil;
import com.rendador.data.MetaData;
import com.rendador.log.Logger;
import com.rendador.music.MediaPlaybackService;
import com.rendador.music.MusicUtils.MediaEvent;
import com.rendador.util.LowPriThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class WidgetManager {

    private static final Logger log = Logger.getRootLogger();

    private static WidgetManager instance;

    /**
     * Every read or write holds this map's lock, except the emptiness check in notifyChange.
     */
    private final HashMap<String, WidgetProvider> providers =
        new HashMap<String, WidgetProvider>(6);

    private Thread mgrThread;

    /**
     * Guarded by its own monitor, which also carries the wait/notify handshake between callers and
     * the worker thread.
     */
    private ArrayList<Request> queue;

    private static final int MAX_QUEUE_SIZE = 40;

    private static class Request {
        MediaPlaybackService service;
        MediaEvent event;
        MetaData meta;
        WidgetProvider provider;
        int[] ids;
    };

    private Runnable mgr = new Runnable() {
        public void run()  {
            // Loops for the life of the process. Each request is removed under the queue lock but
            // handled outside it, so callers are not blocked while providers render.
            while (true) {
                Request req;
                synchronized (queue) {
                    if (queue.size() <= 0) {
                        try {
                            queue.wait();
                        } catch (InterruptedException e) {
                            // ignore
                        }
                        // Checks the queue again after waking, so an interrupt or spurious wakeup
                        // just returns to waiting.
                        continue;
                    }
                    req = queue.remove(0);
                }

                MediaPlaybackService service = req.service;
                MediaEvent event = req.event;
                MetaData meta = req.meta;
                int[] ids = req.ids;

                WidgetProvider provider = req.provider;
                // A targeted request goes only to its provider with its ids. A broadcast request
                // goes to every registered provider with ids forced to null, and it holds the
                // providers lock so the map cannot change mid-loop.
                if (provider != null) {
                    provider.notifyChange(service, event, meta, ids);
                    if (ids == null) {
                        log.error("WidgetManager.run: null ids with provider = " + provider);
                    }
                } else {
                    if (ids != null) {
                        log.error("WidgetManager.run: non-null ids = " + Arrays.toString(ids));
                        ids = null;
                    }

                    synchronized (providers) {
                        for (WidgetProvider wprovider : providers.values()) {
                            wprovider.notifyChange(service, event, meta, ids);
                        }
                    }
                }
            }
        }
    };

    private WidgetManager() {
        initProviders();

        queue = new ArrayList<Request>(MAX_QUEUE_SIZE+1);
        mgrThread = new LowPriThread(mgr, "widget");
        mgrThread.start();
    }

    /**
     * Synchronized so the constructor, and the worker thread it starts, run at most once.
     */
    public static synchronized WidgetManager getInstance() {
        if (instance == null) {
            instance = new WidgetManager();
        }
        return instance;
    }

    private void initProviders() {
        Context app = RendaDorApp.getInstance();
        PackageInfo pinfo = AndroidUtil.getPackageInfo(app, app.getPackageName(),
                PackageManager.GET_RECEIVERS);
        if (pinfo != null) {
            final Class<WidgetProvider> wpclass = WidgetProvider.class;

            final AppWidgetManager mgr = AppWidgetManager.getInstance(app);

            synchronized (providers) {
                // Each receiver is handled on its own, so a class that fails to load or
                // instantiate is logged and skipped. Only WidgetProvider subclasses with at least
                // one placed widget are created, through their no-argument constructor.
                for (ActivityInfo ainfo : pinfo.receivers) {
                    try {
                        Class<?> cls = Class.forName(ainfo.name);
                        if (wpclass.isAssignableFrom(cls)) {
                            // we have to have at least one active instance of the widget
                            int[] ids = mgr.getAppWidgetIds(new ComponentName(app, cls));
                            if (ids != null && ids.length != 0) {
                                providers.put(cls.getName(), (WidgetProvider) cls.newInstance());
                            }
                        }
                    } catch (Exception e) {
                        log.error(e);
                    }
                }
            }
        } else {
            log.error("WidgetManager.initProviders: failure getting pkginfo");
        }
    }

    public String getProviderKey(WidgetProvider provider) {
        return provider.getClass().getName();
    }

    /**
     * Registers a fresh instance of the given provider's class rather than the object passed in,
     * and only if that class has no entry yet.
     */
    public void addProvider(WidgetProvider provider) {
        String key = getProviderKey(provider);
        synchronized (providers) {
            if (! providers.containsKey(key)) {
                try {
                    providers.put(key, (WidgetProvider) provider.getClass().newInstance());
                } catch (Exception e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * Removes by class name, so any instance of the same class removes the registered one.
     */
    public void removeProvider(WidgetProvider provider) {
        String key = getProviderKey(provider);
        synchronized (providers) {
            if (providers.remove(key) == null) {
                log.error("WidgetManager.removeProvider: no provider for " + key);
            }
        }
    }

    public void notifyChange(MediaPlaybackService service, MediaEvent event, MetaData meta) {
        notifyChange(service, event, meta, null, null);
    }

    private void notifyChange(MediaPlaybackService service, MediaEvent event, MetaData meta,
            WidgetProvider provider, int[] ids) {
        // With no providers registered, the event is dropped instead of queued.
        if (providers.size() <= 0) {
            // no widgets
            return;
        }
        Request req = new Request();
        req.service = service;
        req.event = event;
        req.meta = meta;
        req.provider = provider;
        req.ids = ids;

        synchronized (queue) {
            // Drops the oldest requests while the queue is over 40, so it holds at most 41 after
            // this add. At 41 entries, over is 1, one request is removed, and the new one brings
            // the size back to 41.
            int over = queue.size() - MAX_QUEUE_SIZE;
            while (over-- > 0) {
                queue.remove(0);
            }
            queue.add(req);
            queue.notify();
        }
    }

    /**
     * type is a fully qualified class name. An unknown one is loaded, instantiated and cached, and
     * if that fails the error is logged and nothing is queued.
     */
    public void performUpdate(MediaPlaybackService service, String type, int[] ids,
            MediaEvent event, MetaData meta) {
        WidgetProvider provider;
        synchronized (providers) {
            provider = providers.get(type);
            if (provider == null) {
                try {
                    Class<?> cls = Class.forName(type);
                    provider = (WidgetProvider) cls.newInstance();
                    providers.put(type, provider);
                } catch (Exception e) {
                    log.error("WidgetManager.performUpdate: type = " + type, e);
                }
            }
        }
        if (provider != null) {
            notifyChange(service, event, meta, provider, ids);
        }
    }
}
