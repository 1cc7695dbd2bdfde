package com.rendador.android;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.pelmevan.ClientProcessingStarter;
import com.rendador.osspecific.RendaDorIPC;

/**
 * The manager inside RendaDorAndroidService: one per process. It is the RendaDorService the UI
 * calls (through the in-process binder) and the RendaDorIPC the engine publishes events to.
 * startService starts the engine (a ClientProcessingStarter) the first time and passes on
 * whether a client is bound; stopService stops the event publisher and the engine, and a later
 * startService starts a new one.
 */
public class RendaDorServiceImpl extends AndroidPresentationService implements RendaDorIPC {
    private static RendaDorServiceImpl instance;

    private Context context;
    private ClientProcessingStarter cps;
    private IBinder binder;

    protected RendaDorServiceImpl() {
        super();
    }

    /**
     * The instance, made on first call; the context is the hosting service's.
     */
    public static synchronized RendaDorServiceImpl getInstance(Context ctx) {
        if (instance == null) {
            instance = new RendaDorServiceImpl();
        }
        instance.context = ctx;
        return instance;
    }

    /**
     * The instance, or null before the hosting service was created.
     */
    public static synchronized RendaDorIPC getInstance() {
        return instance;
    }

    /**
     * Called when the hosting service is created: makes the binder clients receive.
     */
    public void init() {
        binder = new LocalBinder();
    }

    public synchronized void startService(Intent intent, boolean bound) {
        if (cps == null) {
            cps = new ClientProcessingStarter(context);
            setStarter(cps);
            startQprocessor();
        }
        cps.startMZ(bound);
        cps.startBoundServices();
    }

    public IBinder getBinder() {
        return binder;
    }

    public synchronized void stopService() {
        if (cps != null) {
            stopWebService();
            stopQprocessor();
            cps.stop();
            cps = null;
        }
    }

    /**
     * The binder handed to clients in this process; it gives the service itself.
     */
    private class LocalBinder extends Binder implements RendaDorBinder {
        public RendaDorService getService() {
            return RendaDorServiceImpl.this;
        }
    }

    // Desktop IPC calls (a pipe to a separate UI process); on Android the UI is in-process.

    public void sendInitData(int widht, int height, String more) {
    }

    public void setHandle(int pid) {
    }

    public void resetHandle() {
    }

    public void open(String host) {
    }

    public int getBroadcastMessageId() {
        return 0;
    }

    public void write(String value) {
    }

    public void close() {
    }

    public String getFileName() {
        return null;
    }
}
