/*
 * Runs the background processing engine on its own low-priority thread that owns a Looper. startMZ
 * starts that thread once. run waits for a database name from SdCardHandler, opens and updates the
 * database, and calls startMZInternal, which builds a DatabaseDrivenStarter, cleans up if needed,
 * starts library, resolution, communication and sig services, and broadcasts STARTED before the
 * thread enters Looper.loop. The isShuttingDown flag is checked between steps, so stop or
 * startShutDown can cut startup short. _stop shuts down the starter and the database, broadcasts
 * STOPPING and STOPPED, clears the static instance and quits the Looper, which lets run finish.
 */
package com.pelmevan;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.pelmevan.util.XProperties;
import com.rendador.DatabaseDrivenStarter;
import com.rendador.ManagerStarter;
import com.rendador.ManagerStopper;
import com.rendador.SystemInfo;
import com.rendador.android.AndroidUtil;
import com.rendador.android.SdCardHandler;
import com.rendador.derby.DatabaseManager;
import com.rendador.derby.UncheckedSQLException;
import com.rendador.log.Logger;
import com.rendador.message.transport.ServerStateNotifier;
import com.rendador.osspecific.RendaDorIPC;
import com.rendador.source.impl.android.StoreUtilImpl;
import com.rendador.util.LowPriThread;

import java.sql.SQLException;
import java.util.Properties;

/**
 * This class manages the lifecycle of background processing threads.
 */

public class ClientProcessingStarter implements ManagerStarter, ManagerStopper,
        ServerStateNotifier, Runnable {

    protected static final Logger lgr = Logger.getRootLogger();

    /**
     * Static singleton set by every constructor call and cleared in _stop; getInstance() throws
     * until a constructor has run.
     */
    protected static ClientProcessingStarter instance;

    private XProperties props;

    protected final static long TEN_MEG = 10 * 1024 * 1024;

    /**
     * Name of the database opened by run; dbInvalid compares it with the name SdCardHandler
     * reports now.
     */
    protected static String dbName;

    /**
     * Guards isShuttingDown against the name lookup in getValidDbName, so a shutdown cannot begin
     * in the middle of one lookup.
     */
    private Object dbNameLock = new Object();

    public final static String SERVER_RELEASE_KEY = "com.rendador.server.release";

    public final static String APPDIR_KEY = "com.rendador.appdatadir";

    public final static String PROPERTYFILE_LOCATION_KEY = "com.rendador.mzpropfile";

    private Context context;

    protected Looper myLooper;

    protected Handler looperHandler;

    protected Thread myThread;

    private RendaDorIPC ipc;

    protected ManagerStartupStatus startupStatus = new ManagerStartupStatus();

    /**
     * Set by startShutDown and _stop and never cleared on this object; every startup step checks
     * it and returns early once it is true.
     */
    private boolean isShuttingDown = false;

    private boolean dbStarted;

    protected DatabaseDrivenStarter starter = null;

    private boolean isClientBound;

    /**
     * One week in milliseconds: 1000*60*60*24*7 = 604,800,000, which still fits in an int before
     * widening to long.
     */
    protected final static long MIN_TIME_BETWEEN_CLEANUP = 1000 * 60 * 60 * 24 * 7;

    protected final static long MIN_TIME_BETWEEN_CLEANUP_TEST = 1000 * 60 * 5;
    
    /**
     * Read once at construction; when true, the location listener is neither registered nor
     * unregistered.
     */
    private final boolean isAmazonDevice = AndroidUtil.isAmazonDevice();

    public ClientProcessingStarter(Context con) {

        context = con;
        instance = this;
    }

    /**
     * Used both as the status holder and as the lock and notify target for status changes.
     */
    protected class ManagerStartupStatus {

        protected ManagerStarter.Status status = Status.NOTSTARTED;
    }

    public static int getDatabaseVersion() {

        return 1;
    }

    /**
     * Throws rather than creating an instance, unlike the Context overload below.
     */
    private static ManagerStarter getInstance() {

        if (instance == null) {
            throw new RuntimeException("instance not initialized");
        }
        return instance;
    }

    private static ManagerStarter getInstance(Context con) {

        if (instance == null)
            instance = new ClientProcessingStarter(con);
        return instance;
    }

    /**
     * Loads the shipped properties, sets derby.system.home and the app-dir key to the same
     * directory value, and records the OS type. startMZ calls this before the worker thread
     * starts, so props is set before startMZInternal passes it to createStarter.
     */
    protected XProperties initProperties() {

        props = getShippedProperties();
        String mzdir = "";
        System.setProperty("derby.system.home", mzdir);
        props.setProperty(APPDIR_KEY, mzdir);

        props.put("com.rendador.ostype", SystemInfo.OS());

        return props;
    }

    /**
     * Returns the properties shipped with the app.
     * 
     * @return set of properties
     */
    protected XProperties getShippedProperties() {

        return AndroidUtil.getProperties();
    }

    /**
     * True when no database name is available now or when it differs from the one run opened; also
     * true before any name has been chosen, because equals(null) is false.
     */
    public static boolean dbInvalid() {

        String newName = SdCardHandler.getDbNameOrNull();
        return newName == null || !newName.equals(dbName);
    }

    /**
     * Overridable factory, so subclasses can supply a different DatabaseDrivenStarter.
     */
    protected DatabaseDrivenStarter createStarter(Properties props,
            ClientProcessingStarter cps, Context context2) {

        return new DatabaseDrivenStarter(props, cps, context2);
    }

    /**
     * Exceptions are swallowed, so this also completes when starter is still null, as in a _stop
     * that arrives before startup.
     */
    protected void unregisterLocationListener() {
        if (!isAmazonDevice) {
            try {
                starter.getLocationManager().unRegisterForLocationFromDevice();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    protected void registerLocationListener(Handler handler) {
        if (!isAmazonDevice) {
            try {
                starter.getLocationManager().registerForLocationFromDevice(
                        handler);
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Synchronized and guarded by myThread, so calls after the first only update isClientBound;
     * myThread is never cleared, so this object is not started twice.
     */
    public synchronized void startMZ(boolean isBound) {

        isClientBound = isBound;

        // if thread exists don't re-create it
        try {
            if (myThread == null) {
                // Status becomes STARTING before the thread exists, so getManagerStatus reports it
                // at once.
                startupStatus.status = ManagerStarter.Status.STARTING;
                initProperties();
                myThread = new LowPriThread(this, "RendaDorMain");
                myThread.start();
            }
        } catch (Exception e) {
            lgr.error(e, e);
        }

    }

    public void startBoundServices() {

        // Posted to the worker Looper so that services start on that thread. The post is skipped
        // before run has created the Looper, and after a failure or shutdown has cleared it.
        if (!isShuttingDown && myLooper != null)
            looperHandler.post(boundServicesStarter);

    }

    protected class StartBoundServices implements Runnable {

        public void run() {

            startServices();
        }
    }

    protected StartBoundServices boundServicesStarter = new StartBoundServices();

    /**
     * The flag is set under dbNameLock so that getValidDbName's polling loop sees it. stop then
     * runs on a separate thread, and that thread joins the worker, so this call returns only after
     * run has ended, unless it is interrupted.
     */
    protected void startShutDown() {

        synchronized (dbNameLock) {
            isShuttingDown = true;
        }
        Thread t = new LowPriThread(stopThread, "SHUTDOWN-THREAD");
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {

            // I'm going down anyway.
        }
    }

    /**
     * Polls SdCardHandler until a name appears or shutdown starts; on shutdown it returns with
     * dbName left null.
     */
    protected void getValidDbName() {

        dbName = null;
        while (dbName == null) {
            String dbNameTmp;
            synchronized (dbNameLock) {
                if (isShuttingDown)
                    return;
                dbNameTmp = SdCardHandler.getDbNameOrNull();
                if (dbNameTmp != null) {

                    dbName = dbNameTmp;
                }
            }
            if (dbNameTmp == null) {
                synchronized (this) {
                    try {// just bide time
                        // Waits on this object's monitor, so notifyAll in _stop ends the
                        // three-second wait early; interruption is ignored and the loop retries.
                        wait(3000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

    }

    /**
     * Body of the worker thread: it prepares a Looper for itself, then gets a database name,
     * initializes and updates the database, runs startMZInternal, and blocks in Looper.loop until
     * _stop quits the Looper.
     */
    public void run() {

        try {
            android.os.Looper.prepare();
            myLooper = android.os.Looper.myLooper();
            looperHandler = new Handler(myLooper);

            getValidDbName();
            // A shutdown arrived during the name wait: clearing the Looper fields makes
            // startBoundServices and _stop leave them alone.
            if (isShuttingDown) {
                myLooper = null;
                looperHandler = null;
            } else {
                // start the db
                try {
                    DatabaseManager.initDatabase(dbName, context,
                            getDatabaseVersion());
                    DatabaseManager.performUpdates();
                    dbStarted = true;
                } catch (Exception e) {
                    lgr.error("Failed to init database: " + e);
                    // Any database init failure is reported with status FAILED and the
                    // out-of-space broadcast.
                    updateStartupStatus(ManagerStarter.Status.FAILED,
                            "com.rendador.android.MGR_OUTOFSPACE_ERROR");
                    // Clearing myLooper makes startBoundServices ignore later calls.
                    myLooper = null;
                    return;
                }
                // done starting database
                startMZInternal(context, dbName);
                android.os.Looper.loop();
                // _stop clears myLooper before quitting it, so this branch runs only when the loop
                // ended some other way.
                if (myLooper != null) {
                    myLooper.quit();
                    looperHandler = null;
                }
            }
        } catch (Exception e) {
            lgr.error(e, e);
            updateStartupStatus(ManagerStarter.Status.FAILED,
                    "com.rendador.android.MGR_UNKNOWN_FATAL_ERROR");
        }

    }

    /**
     * Sets the status and wakes threads waiting on startupStatus, then sends the given broadcast
     * action outside that lock.
     */
    public void updateStartupStatus(Status newStat, String broadcast) {

        synchronized (startupStatus) {

            startupStatus.status = newStat;
            startupStatus.notifyAll();

        }
        context.sendBroadcast(new Intent(broadcast));
    }

    public long getFreeSpaceBytes() {
        long space = 0;
        try {
            String dev = Environment.getDataDirectory().getAbsolutePath();
            StatFs s = new StatFs(dev);
            // The 1l factor makes the product long, so a large volume cannot overflow int.
            // Example: 3,000,000 blocks of 4096 bytes gives 12,288,000,000. If StatFs throws, the
            // method returns 0, which counts as below TEN_MEG in isDBCleanupNeeded.
            space = 1l * s.getAvailableBlocks() * s.getBlockSize();
        } catch (Exception e) {
            lgr.debug("Got exception computing freespace" + e);
        }
        return space;
    }

    public float getPercentSpaceUsed() {
        float percent = 100;
        try {
            String dev = Environment.getDataDirectory().getAbsolutePath();
            StatFs fs = new StatFs(dev);
            int avail = fs.getAvailableBlocks();
            int total = fs.getBlockCount();
            // Used blocks over total blocks. Example: 1000 total and 250 available gives 0.75. If
            // StatFs throws, the initial 100 is returned instead.
            percent = 1f * (total - avail) / total;

        } catch (Exception e) {
            lgr.debug("Got exception computing freespace" + e);
        }
        return percent;
    }
    
    /**
     * How often to cleanup.
     */
    protected long getCleanupInterval() {
    
        return MIN_TIME_BETWEEN_CLEANUP;
    }

    /**
     * Stores the last check time per card id. While AndroidUtil.isInstalled() is true, it only
     * stores the time. Otherwise it asks for cleanup when more than getCleanupInterval() has
     * passed since the stored time, which also resets that time, or when free space is under
     * TEN_MEG. Example: with no stored time the default of 0 makes the first check true.
     */
    private boolean isDBCleanupNeeded() {

        boolean ret = false;
        String key = "dbSpaceCleanup-time-" + SdCardHandler.getCardId();
        long now = System.currentTimeMillis();
        if (AndroidUtil.isInstalled()) {
            // remember the check time without cleaning up
            AndroidUtil.setLongPref(context, key, now);
        } else {
            long lastRun = AndroidUtil.getLongPref(context, key, 0);
            if (now - lastRun > getCleanupInterval()) {
                AndroidUtil.setLongPref(context, key, now);
                ret = true;
            } else if (getFreeSpaceBytes() < TEN_MEG) {
                ret = true;
            }

        }
        return ret;
    }

    /**
     * Order matters: library init comes first, then resolution services, which depend on
     * isLibResolved, then communication and sig services; shutdown is rechecked between the steps.
     * This runs on the worker thread both from startMZInternal and from startBoundServices.
     */
    private void startServices() {

        waitForLibrary();
        startResolutionServicesIfNeeded();
        if (!isShuttingDown) {
            startCommunicationServicesIfNeeded();
            if (!isShuttingDown)
                startSigsvcsIfNeeded();
        }

    }

    /**
     * Synchronized like _stop, so a stop cannot interleave with setup; any exception tears
     * everything down through stop().
     */
    private synchronized void startMZInternal(Context context, String name) {

        long startTime = System.currentTimeMillis();
        try {
            if (!isShuttingDown) {
                starter = createStarter(props, this, context);
                // When init returns false, no service starts and the status stays STARTING.
                if (starter.init()) {

                    // Handler() binds to the calling thread's Looper, which run prepared, so
                    // location callbacks arrive on the worker thread.
                    Handler handler = new Handler();

                    registerLocationListener(handler);

                    ipc = starter.getIPC();
                    if (!isShuttingDown) {

                        if (isDBCleanupNeeded()) {
                            long start = System.currentTimeMillis();
                            starter.getCleanupResourceService().cleanupResources();
                            long cleanupTime = System.currentTimeMillis() - start;
                        }

                        startServices();
                        if (!isShuttingDown) {
                            long startupTime = System.currentTimeMillis() - startTime;
                            updateStartupStatus(ManagerStarter.Status.STARTED,
                                    "com.rendador.android.STARTED");
                        }

                    }

                }
            }
        } catch (Exception e) {
            lgr.error(e, e);
            if (e instanceof SQLException) {
                SQLException e2 = (SQLException) e;
                lgr.error(e2.getSQLState());
            }
            if (e instanceof UncheckedSQLException) {
                UncheckedSQLException e2 = (UncheckedSQLException) e;
                lgr.error(e2.getMessage());
            }
            try {
                stop();
            } catch (Exception e1) {
                lgr.error(e1, e1);
            }
        }
    }

    /**
     * Runs the starter's library init under this object's lock, so a concurrent _stop waits until
     * it returns.
     */
    private synchronized void waitForLibrary() {

        if (!isShuttingDown) {
            starter.runLibraryInit();
        }
    }

    private synchronized void startCommunicationServicesIfNeeded() {

        if (!isShuttingDown) {
            // Communication starts only once the card-specific libResolved preference is true.
            boolean shouldStartCommo = isLibResolved();
            if (shouldStartCommo) {
                starter.startCommunicationThread();
            }
        }
    }

    private synchronized void startSigsvcsIfNeeded() {

        // Depends on isClientBound, which _stop clears, and on the shutdown check that
        // startServices makes before calling this.
        if (isClientBound) {
            starter.startSigSvc();
        }
    }

    private synchronized void startResolutionServicesIfNeeded() {

        // Starts resolution when a client is bound or the library is not yet resolved; for
        // example, an unbound start with libResolved already true skips it.
        if (!isShuttingDown
                && (isClientBound || !isLibResolved()))
            starter.initAndStartResolutionServices();

    }

    protected boolean isLibResolved() {

        // Reads a per-card preference key and defaults to false when it is unset.
        return AndroidUtil
                .getBooleanPref(null, AndroidUtil
                        .getCardSpecificPrefKey("libResolved"),
                        false);

    }

    /**
     * Shuts down the store utilities before taking the lock, then does the synchronized teardown
     * in _stop.
     */
    public void stop() {
        if (starter!=null){
            StoreUtilImpl utils = starter.getStoreUtils();
            if (utils!=null){
                utils.shutdown();
            }
        }
        
        _stop();
        
        
    }
    /**
     * Order: mark shutdown and wake getValidDbName, drop location updates, broadcast STOPPING,
     * shut down the starter and then the database, broadcast STOPPED, clear the singleton, and
     * quit the Looper so that run's Looper.loop returns.
     */
    private synchronized void _stop() {

        try {
            isClientBound = false;
            isShuttingDown = true;
            notifyAll();
            unregisterLocationListener();
            context.sendBroadcast(new Intent(
                    "com.rendador.android.STOPPING"));
            startupStatus.status = Status.NOTSTARTED;

            if (starter != null)
                starter.shutdown();
            try {
                // The database is shut down only if run opened it; failures are ignored so that
                // teardown continues.
                if (dbStarted)
                    DatabaseManager.shutdown();
            } catch (Exception e) {
                // oh well
            }
            notifyAll();
            context.sendBroadcast(new Intent(
                    "com.rendador.android.STOPPED"));
            ClientProcessingStarter.instance = null;
            if (myLooper != null) {
                Looper tmpLooper = myLooper;
                // Cleared before quit, so run's own quit branch is skipped once the loop returns.
                myLooper = null;
                tmpLooper.quit();
                looperHandler = null;

            }
        } catch (Exception e) {
            lgr.error(e, e);
        }
    }

    private Context getContext() {

        return context;
    }

    /**
     * Used by startShutDown: it stops everything, then waits for the worker thread to finish run.
     */
    protected Runnable stopThread = new Runnable() {

        public void run() {

            stop();
            try {
                myThread.join();
            } catch (InterruptedException e) {
                // oh well
            }
        }

    };
    /**
     * Event payloads for network changes: 1 when connected, 0 when not.
     */
    private static final Integer NETWORK_UP = new Integer(1);
    private static final Integer NETWORK_DOWN = new Integer(0);

    public void notifyAboutServerConnection(boolean isConnected) {

        // Does nothing until startMZInternal has obtained the IPC from the starter.
        if (ipc != null)
            ipc.publishEvent(RendaDorIPC.RendadorIPCEvent.NetworkChange, isConnected ? NETWORK_UP
                    : NETWORK_DOWN);
    }

    public Status getManagerStatus() {

        synchronized (startupStatus) {
            return startupStatus.status;
        }

    }

    public ManagerStopper getStopper() {

        // Returns itself, since this class also implements ManagerStopper.
        return this;
    }
}
