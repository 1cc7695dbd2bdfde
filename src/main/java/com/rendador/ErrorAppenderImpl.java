package com.rendador;

import android.content.Context;

import org.apache.log4j.ErrorAppender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the error log: a file in the app's private files folder that the manager's stop service
 * uploads (renaming it to "<name>.1" while it is being sent). Each error is one entry: time, tag,
 * the source it concerns, the message (stack traces included).
 */
public class ErrorAppenderImpl implements ErrorAppender {

    /**
     * Past this size further errors are dropped until the file has been sent.
     */
    private static final long MAX_SIZE = 512 * 1024;

    private final String fileName;
    private final String tag;
    private final Context context;
    private final SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US);

    public ErrorAppenderImpl(String fileName, String tag, Context context) {
        this.fileName = fileName;
        this.tag = tag;
        this.context = context;
    }

    /**
     * Makes sure the folder of the log exists.
     */
    public void init() {
        File f = context.getFileStreamPath(fileName);
        File dir = f.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    public void logError(String file, String error) {
        String when;
        synchronized (stamp) {
            when = stamp.format(new Date());
        }
        doAppend(when + " " + tag + " [" + file + "] " + error + "\n");
    }

    /**
     * Drops the pending log (both the live file and a copy left by an unfinished send).
     */
    public synchronized void clear() {
        context.deleteFile(fileName);
        context.deleteFile(fileName + ".1");
    }

    /**
     * Appends one entry to the log file.
     */
    protected synchronized void doAppend(String s) {
        File f = context.getFileStreamPath(fileName);
        if (f.length() > MAX_SIZE) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = context.openFileOutput(fileName, Context.MODE_APPEND);
            out.write(s.getBytes("UTF-8"));
        } catch (IOException e) {
            android.util.Log.e(tag, "ErrorAppenderImpl.doAppend: " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
