package com.rendador.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rendador.log.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Receives the system's "application not responding" broadcast and keeps the thread traces the
 * system wrote, so support mail can carry them (MusicUtils.emailTraces).
 */
public class AnrCatcher extends BroadcastReceiver {

    private static final Logger log = Logger.getRootLogger();
    private static final String TRACES = "/data/anr/traces.txt";
    private static final int MAX_CHARS = 256 * 1024;

    private static String anr;

    @Override
    public void onReceive(Context context, Intent intent) {
        String traces = readTraces();
        synchronized (AnrCatcher.class) {
            anr = traces;
        }
        log.error("AnrCatcher: application not responding" + (traces == null ? " (no traces)" : ""));
    }

    /**
     * The traces of the last ANR seen in this process, or null.
     */
    public static synchronized String getAnr() {
        return anr;
    }

    private static String readTraces() {
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(TRACES));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null && sb.length() < MAX_CHARS) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (IOException e) {
            return null;
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
