/*
 * Wraps the shared RendaDorServiceImpl in an Android Service: it fetches and initialises the
 * implementation in onCreate, starts it on bind or start, and stops it in onDestroy. A bind count,
 * guarded by the class lock, queues a delayed stop message on a Handler when it reaches zero. Any
 * bind, rebind, start or destroy removes that pending message.
 */
package com.rendador.android;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.rendador.log.Logger;
import com.rendador.musicobject.impl.GlobalSongWeakRefWrapper;

/**
 * Bound and started Android service wrapping RendaDorServiceImpl. It stops itself 60 seconds after
 * the last client unbinds, unless a bind, rebind or start arrives first.
 */
public class RendaDorAndroidService extends Service {
    public static final String START_ONLY_ACTION =
            "com.rendador.START_SERVICE";
    public static final String START_AND_BIND_ACTION =
            "com.rendador.START_AND_BIND_SERVICE";
    private static final Logger log = Logger.getRootLogger();
    protected RendaDorServiceImpl serviceInstance;
    private int bindCount = 0;
    private final int STOP_SVC = 100;
    private Handler handler;
    protected static int activeCount;

    public RendaDorAndroidService() {
        // The Handler is bound to the looper of the thread that constructs the service, so the
        // delayed stop runs there and not on a binder thread.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == STOP_SVC) {
                    killSelf();
                }
            }
        };
   }
    public IBinder onBind(Intent arg0) {
        synchronized (RendaDorAndroidService.class) {
            bindCount++;
            unqKillMsg();
        }
        // Binding always starts the implementation in full mode.
        serviceInstance.startService(arg0, true);
        return serviceInstance.getBinder();
    }
    public void onLowMemory() {
        GlobalSongWeakRefWrapper.emptyCache();
        super.onLowMemory();
    }
    public void onRebind(Intent intent) {
        synchronized (RendaDorAndroidService.class) {
            bindCount++;
            unqKillMsg();
        }
        super.onRebind(intent);
    }
    public void onStart(Intent intent, int startId) {
        // A null intent is ignored entirely, so it neither cancels a pending stop nor starts the
        // implementation.
        if(intent != null) {
            // Any action other than START_ONLY_ACTION, including a missing one, starts in full
            // mode.
            boolean full = true;
            String action = intent.getAction();
            if (START_ONLY_ACTION.equals(action)) {
                full = false;
            }
            synchronized (RendaDorAndroidService.class) {
                unqKillMsg();
            }
            serviceInstance.startService(intent, full);

            super.onStart(intent, startId);
        }
    }
    public boolean onUnbind(Intent intent) {
        synchronized (RendaDorAndroidService.class) {
            bindCount--;
            // Stop the service a while after the last client unbinds
            if (bindCount == 0) {
                qKillMsg();
            }
        }
        return super.onUnbind(intent);
    }
    public void onCreate() {
        serviceInstance = RendaDorServiceImpl.getInstance(this);
        synchronized (RendaDorAndroidService.class) {
            activeCount++;
            // Only one instance is expected to be alive at a time; this check runs only when
            // assertions are enabled.
            assert(activeCount==1);
        }

        serviceInstance.init();
    }
    public void onDestroy() {
        synchronized (RendaDorAndroidService.class) {
            activeCount--;
            assert(activeCount==0);
            unqKillMsg();
        }
        serviceInstance.stopService();
        synchronized (RendaDorAndroidService.class) {
            // Clearing the reference under the class lock lets killSelf tell that the service is
            // already destroyed if a stop message still arrives.
            serviceInstance = null;
            bindCount = 0;
        }
    }

    private void unqKillMsg() {
        handler.removeMessages(STOP_SVC);
    }

    private void qKillMsg() {
        // Each call posts another STOP_SVC message due in 60000 ms; unqKillMsg removes every
        // pending one at once.
        handler.sendMessageDelayed(handler.obtainMessage(STOP_SVC), 60000);
    }

    private void killSelf() {
        synchronized (RendaDorAndroidService.class) {
            // A null reference means onDestroy has already run, so a late message does not call
            // stopSelf.
            if (serviceInstance != null) {
                stopSelf();
            }
        }
    }
   

}
