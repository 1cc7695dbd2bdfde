/*
 * Runs a low-priority background thread that periodically posts the on-disk error log and the
 * pending local analytics data to their URLs, then sleeps. The interval comes from the "errdel"
 * server parameter and is halved while a send is still pending. The static wakeMeUp lets other
 * code wake the thread, with an exponentially growing minimum gap between wakes. init starts the
 * thread; stop and shutDown end it, and shutDown also schedules one last analytics post.
 */
package com.rendador.servicelayer.impl;

import android.content.Context;
import android.os.SystemClock;

import com.pelmevan.ClientProcessingStarter;
import com.rendador.android.AndroidUtil;
import com.rendador.android.LocalAnalytics;
import com.rendador.message.transport.impl.ErrorLogPost;
import com.rendador.servicelayer.LibraryService;
import com.rendador.servicelayer.StopService;
import com.rendador.util.LowPriThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class StopServiceImpl extends BaseServiceImpl implements StopService, Runnable {

    /**
     * 300 minutes, or 18,000,000 ms, which caps the wake back-off.
     */
    private static final int POLL_TIME_MS = 1000 * 60 * 300;
    /**
     * Points at the most recently constructed instance so the static wakeMeUp can reach it. stop
     * clears it.
     */
    private static StopServiceImpl staticRef;
    /**
     * With Long.MIN_VALUE, the sum in wakeMeUp is hugely negative, so the first call always wakes
     * the thread.
     */
    private static long lastWakeUp = Long.MIN_VALUE;
    /**
     * Doubles on every wakeMeUp call: 240,000, 480,000, 960,000 and so on, until it reaches
     * 18,000,000.
     */
    private static long lastWakeDelay = 120000;
    private boolean isShuttingDown = false;

    protected Thread stopThread = new LowPriThread(this,"LogThread");

    private String errorLogFile, errorLogCopyFile;
    private LibraryService library;
    private Context context;
    private String logUrl;
    private String analyticsUrl;

    public StopServiceImpl(ClientProcessingStarter clientProcessStarter, String errorLogFile, LibraryService lib, String url, Context context) {
        this.errorLogFile = errorLogFile;
        // Before sending, the live log is renamed to this ".1" copy. The copy persists until it is
        // posted, so later passes retry it first.
        this.errorLogCopyFile = errorLogFile + ".1";
        this.library = lib;
        this.logUrl = url;
        this.context = context;
        staticRef = this;
        Properties props = AndroidUtil.getProperties();
        this.analyticsUrl = props.getProperty("AnalyticsURL");
    }

    private static long getWakeBackOffDelay() {
        // The static state is shared by every instance and updated without synchronization.
        lastWakeDelay = Math.min(lastWakeDelay*2, POLL_TIME_MS);
        return lastWakeDelay;
    }
    
    public static void wakeMeUp() {
        long now = SystemClock.uptimeMillis();
        // getWakeBackOffDelay runs on every call, so the required gap grows even when the call
        // does not wake the thread.
        if (now > (lastWakeUp + getWakeBackOffDelay())) {
            if (staticRef != null) staticRef.wakeUpLogger();
            lastWakeUp = now;
        }
        
    }

    private void wakeUpLogger() {
        synchronized(this) { this.notifyAll(); }
    }
   
    public long getDelayBetweenLogs() {
        // Used directly as milliseconds for both the elapsed-time checks and wait().
        return library.getServerParameterLong("errdel");
    }

    public void run() {
        while (!this.isShuttingDown) {
            boolean isShuttingDown = false;
            try {
                // Stored preference timestamps survive restarts, so the interval is measured
                // across process lifetimes.
                long lastErrorSentAt = AndroidUtil.getLongPref(null, "lastErrorLogSentAt", 0L);
                long delayBetweenLogs = getDelayBetweenLogs();
                long now = System.currentTimeMillis();
                long waitForTime = delayBetweenLogs;

                
                if (lastErrorSentAt + delayBetweenLogs < now) {
                    boolean fileRemains = checkForErrorLog();
                    // If a log file could not be sent, the next pass comes at half the interval;
                    // for example, a delay of 3,600,000 becomes 1,800,000.
                    waitForTime = fileRemains ? delayBetweenLogs / 2 : delayBetweenLogs;
                }

                long lastLogSentAt = AndroidUtil.getLongPref(null, "lastAnalytics", 0L);

                if (lastLogSentAt + delayBetweenLogs < now) {
                    boolean fileRemains = sendAnalyticsLog() ;
                    // sendAnalyticsLog returns false only when data existed and the post failed.
                    // In that case the wait is cut to half the delay; otherwise it keeps the value
                    // chosen above.
                    waitForTime = fileRemains ? waitForTime : delayBetweenLogs/2;
                }

                synchronized(this) {
                    try {
                        // The flag is checked under the same lock stop() notifies on, so a stop
                        // that arrives just before wait() is not missed.
                        if (this.isShuttingDown) return;
                        this.wait(waitForTime);
                    } catch (InterruptedException ex) {}
                }
                isShuttingDown = this.isShuttingDown;
            } catch (Exception e) {
                // Stamping the error-log time after a failure defers the next error-log attempt by
                // a full delay. The continue then skips the wait and starts the next pass straight
                // away.
                AndroidUtil.setLongPref(null, "lastErrorLogSentAt", System.currentTimeMillis());
                lgr.error(e,e);
                continue;
            }
            if (isShuttingDown) break;
        }
    }

    /**
     * Prefers an existing ".1" copy. Otherwise it renames the live log to the copy and sends that.
     * Returns true only when a file existed and was not processed.
     */
    private boolean checkForErrorLog() {
        boolean processed = false;
        boolean fileExisted = false;
        File elcf = context.getFileStreamPath(errorLogCopyFile);
        if (! elcf.isFile() || ! elcf.canRead()) {
            File elf = context.getFileStreamPath(errorLogFile);
            if (elf.isFile() && elf.canRead()) {
                fileExisted = true;
                elf.renameTo(elcf);
                processed = sendErrorLog();
            }
        } else {
            fileExisted = true;
            processed = sendErrorLog();
        }
        return fileExisted && ! processed;
    }

    private boolean sendErrorLog() {
        boolean processed = false;
        File elcf = context.getFileStreamPath(errorLogCopyFile);
        String s = readFile(elcf);
        // An empty or unreadable copy (readFile returned null) is deleted and counted as
        // processed. It is not retried.
        if (s != null && s.length() > 0) {
            // Identifies the sender as library server id, device id and IMEI, joined by hyphens.
            String serverId = library.getLibrary().getServerId() + "-" + AndroidUtil.getDeviceId()+ "-" + AndroidUtil.getImei();
            boolean sent = ErrorLogPost.post(logUrl, serverId, "ERRORLOG", s);
            if (sent) {
                AndroidUtil.setLongPref(null, "lastErrorLogSentAt", System.currentTimeMillis());
                // The copy is deleted only after a successful post, and a failed post leaves it
                // for the next pass.
                elcf.delete();
                processed = true;
            }
        } else {
            elcf.delete();
            processed = true;
        }
        return processed;
    }

    private boolean sendAnalyticsLog() {
        boolean processed = true;
        boolean sent = false;
        String data = LocalAnalytics.getPostData(true);
        if (data != null) {
            sent = ErrorLogPost.post(analyticsUrl, data);
            if (sent) {
                AndroidUtil.setLongPref(null, "lastAnalytics", System.currentTimeMillis());
            }
        }
        // Called on every run, including when there was no data, with whether the post succeeded.
        LocalAnalytics.releaseData(sent);
        if (data != null && ! sent) {
            processed = false;
        }
        return processed;
    }

    
    /**
     * Returns the file's text with every line ending in the system line separator. Returns null on
     * any I/O error, including a missing file.
     */
    private String readFile(File elcf) {
        FileInputStream fis = null;
        try {
            StringBuffer contents = new StringBuffer();
            fis = new FileInputStream(elcf);
            InputStreamReader in = new InputStreamReader(fis,"UTF-8");
            BufferedReader buf = new BufferedReader(in);
            while (true) {
                String line = buf.readLine();
                if (line == null) break;
                contents.append(line).append(System.getProperty("line.separator"));
            }
            buf.close();

            // Closing the reader also closes fis, so clearing it stops the finally block from
            // closing the stream a second time.
            fis = null;
            return contents.toString();
        } catch (FileNotFoundException e) {
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        } finally {
            if (fis != null) {
                try { 
                    fis.close(); 
                } catch (IOException e) { }
            }
        }
        return null;
    }

    public boolean init() {
        // Thread.start throws if called twice, so init must run only once per instance.
        stopThread.start();
        return true;
    }

    public void stop() {
        isShuttingDown = true;
        // Clearing the static reference stops wakeMeUp from notifying a stopped instance.
        staticRef = null;
        synchronized (this) {
            this.notifyAll();
        }
        synchronized (stopThread) {
            // The interrupt also breaks the thread out of wait() or any blocking call in progress.
            stopThread.interrupt();
        }
    }
    
    public void shutDown() {
        stop();
        try { 
            // Waits for the run loop to exit, so no regular send overlaps the final one.
            stopThread.join();
        } catch (InterruptedException e) { }
        new LowPriThread() {
            @Override
            public void run() {
                try {
                    // Waits 70 seconds before a single last analytics post; an interrupt only ends
                    // the sleep early.
                    Thread.sleep(70000);
                } catch (Exception e) {
                    
                }
                sendAnalyticsLog();
            }
        }.start();
    }

}
