package com.rendador.android;

import android.content.Context;

import com.rendador.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The deleted playlists that can be restored: name -> the files of its tracks, kept as JSON in
 * the app's files folder. Saving one sets pref "plsDeleted" (the time), which makes the app offer
 * the restore.
 */
public class DeletedPlaylistHandler {

    private static final Logger log = Logger.getRootLogger();
    private static final String FILE = "deleted_playlists.json";

    private final Context context;
    private boolean written;

    DeletedPlaylistHandler(Context context) {
        this.context = context;
    }

    public synchronized void put(String name, ArrayList<String> files) {
        JSONObject all = read();
        try {
            all.put(name, new JSONArray(files));
        } catch (JSONException e) {
            log.error("DeletedPlaylistHandler.put: " + name, e);
            return;
        }
        write(all);
        if (!written) {
            return;
        }
        AndroidUtil.setLongPref(null, "plsDeleted", System.currentTimeMillis());
    }

    /** The names of the saved playlists. */
    public synchronized String[] getNames() {
        JSONObject all = read();
        ArrayList<String> names = new ArrayList<String>();
        for (Iterator<String> it = all.keys(); it.hasNext();) {
            names.add(it.next());
        }
        return names.toArray(new String[names.size()]);
    }

    /** The files of a saved playlist, or null. */
    public synchronized ArrayList<String> get(String name) {
        JSONArray a = read().optJSONArray(name);
        if (a == null) {
            return null;
        }
        ArrayList<String> files = new ArrayList<String>(a.length());
        for (int i = 0; i < a.length(); i++) {
            files.add(a.optString(i));
        }
        return files;
    }

    /** Forgets a saved playlist (restored or given up). */
    public synchronized void remove(String name) {
        JSONObject all = read();
        if (all.remove(name) != null) {
            write(all);
        }
    }

    private JSONObject read() {
        FileInputStream in = null;
        try {
            in = context.openFileInput(FILE);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            return new JSONObject(buf.toString("UTF-8"));
        } catch (IOException e) {
            return new JSONObject();
        } catch (JSONException e) {
            log.error("DeletedPlaylistHandler.read:", e);
            return new JSONObject();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void write(JSONObject all) {
        FileOutputStream out = null;
        written = false;
        try {
            out = context.openFileOutput(FILE, Context.MODE_PRIVATE);
            out.write(all.toString().getBytes("UTF-8"));
            written = true;
        } catch (IOException e) {
            log.error("DeletedPlaylistHandler.write:", e);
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
