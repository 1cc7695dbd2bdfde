package com.rendador.android;

import android.content.Context;

import com.rendador.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The analytics events kept on the device until the manager's stop service posts them to the
 * analytics server. Events are appended, one JSON object a line, to a file in the app's files
 * folder. For a post the file is moved aside ("<name>.1") and sent; it is deleted once the post
 * went through and sent again next time otherwise, while new events go to a fresh file.
 */
public class LocalAnalytics {

    private static final Logger log = Logger.getRootLogger();
    private static final String FILE = "analytics.log";
    private static final String SENDING = FILE + ".1";
    /** Past this size new events are dropped until the file has been sent. */
    private static final long MAX_SIZE = 256 * 1024;

    private static Context context;
    private static String user;

    static synchronized void init(Context ctx) {
        context = ctx;
    }

    /**
     * Who the events are about (device id, version, demographics), sent with every post.
     */
    static synchronized void setUser(JSONObject u) {
        user = u.toString();
    }

    static synchronized void add(JSONObject event) {
        if (context == null) {
            return;
        }
        File f = context.getFileStreamPath(FILE);
        if (f.length() > MAX_SIZE) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = context.openFileOutput(FILE, Context.MODE_APPEND);
            out.write((event.toString() + "\n").getBytes("UTF-8"));
        } catch (IOException e) {
            log.error("LocalAnalytics.add:", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The events to post, as JSON {"user":{...},"events":[...]}, or null when there are none.
     * take moves the events aside for the post (releaseData then settles them); without it the
     * data is only looked at.
     */
    public static synchronized String getPostData(boolean take) {
        if (context == null) {
            return null;
        }
        File sending = context.getFileStreamPath(SENDING);
        File live = context.getFileStreamPath(FILE);
        File src = sending.isFile() ? sending : live;
        if (take && src == live && live.isFile()) {
            if (!live.renameTo(sending)) {
                return null;
            }
            src = sending;
        }
        if (!src.isFile()) {
            return null;
        }
        JSONArray events = new JSONArray();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(new FileInputStream(src), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.length() > 0) {
                    try {
                        events.put(new JSONObject(line));
                    } catch (JSONException e) {
                        // a line cut short by a crash is skipped
                    }
                }
            }
        } catch (IOException e) {
            log.error("LocalAnalytics.getPostData:", e);
            return null;
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                }
            }
        }
        if (events.length() == 0) {
            if (take) {
                sending.delete();
            }
            return null;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("user", user != null ? new JSONObject(user) : new JSONObject());
            data.put("events", events);
            return data.toString();
        } catch (JSONException e) {
            log.error("LocalAnalytics.getPostData:", e);
            return null;
        }
    }

    /**
     * After a post: sent events are dropped; unsent ones stay aside and go with the next post.
     */
    public static synchronized void releaseData(boolean sent) {
        if (context != null && sent) {
            context.getFileStreamPath(SENDING).delete();
        }
    }
}
