package com.rendador.util;

import android.net.Uri;

import com.rendador.android.AndroidUtil;
import com.rendador.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * Base of the app server clients. It builds the two URL styles the server understands, each
 * carrying the library id in its "lib" parameter:
 * <ul>
 * <li>old style, answered with XML (&lt;result&gt;, &lt;error&gt;, &lt;data&gt;): getUrl("cmd-arg\u2063arg...")
 * gives base?cmd=&lt;encoded command&gt;&amp;lib=&lt;id&gt;. The id is the one known when the URL
 * is built (empty before there is one: that is how getLibraryId and newLibrary ask for one).</li>
 * <li>new style, answered with JSON: getNewUrl(method, {k, v, ...}) gives
 * base?method=&lt;method&gt;&amp;lib=&lt;id&gt;&amp;k=v... The values are put in as given (callers
 * encode them). While the id is not known yet the URL holds a mark in its place, which
 * Web.waitForLibId (getJSON, Web2) replaces once the id is known.</li>
 * </ul>
 * The library id is the one the manager got from the server, stored in the card-specific "libId"
 * pref; it is read from there whenever it is not known (at start, after clearLibId).
 */
public class BaseServer {
    private static final Logger log = Logger.getRootLogger();

    private static final int TIMEOUT = 30000;
    private static final int RETRIES = 2;
    /** How long a request waits for the library id before it goes without one. */
    private static final long LIB_WAIT = 30 * 1000;
    private static final String LIB_PARAM = "&lib=";
    static final String LIB_ID_MARK = "_libid_";

    private static final Object libLock = new Object();

    /**
     * The library id, or "" (this very literal, so callers may compare with ==) while unknown.
     */
    protected static String libId = "";

    private final String baseUrl;

    /**
     * A client of the app server (the QueryURL app property).
     */
    public BaseServer() {
        this(AndroidUtil.getProperties().getProperty("QueryURL"));
    }

    public BaseServer(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Old-style URL for a command such as "setDemographics-1970\u2063F": the method, then "-"
     * and the arguments separated by U+2063 when there are any.
     */
    public String getUrl(String cmd) {
        String id;
        synchronized (libLock) {
            id = libId;
        }
        return baseUrl + "?cmd=" + Uri.encode(cmd) + LIB_PARAM + Uri.encode(id);
    }

    /**
     * Old-style URL whose arguments are key=value pairs: {k1, v1, k2, v2} gives the command
     * "method-k1=v1\u2063k2=v2".
     */
    public String getOldUrl(String method, String[] params) {
        StringBuilder cmd = new StringBuilder(method);
        if (params != null && params.length > 0) {
            cmd.append('-');
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (i > 0) {
                    cmd.append('\u2063');
                }
                cmd.append(params[i]).append('=').append(params[i + 1]);
            }
        }
        return getUrl(cmd.toString());
    }

    /**
     * New-style URL. params holds key, value, key, value...; null or empty for none. A null value
     * is sent empty.
     */
    public String getNewUrl(String method, String[] params) {
        String id;
        synchronized (libLock) {
            id = libId;
        }
        StringBuilder sb = new StringBuilder(baseUrl);
        sb.append("?method=").append(method);
        sb.append(LIB_PARAM).append(id == "" ? LIB_ID_MARK : Uri.encode(id));
        if (params != null) {
            for (int i = 0; i + 1 < params.length; i += 2) {
                sb.append('&').append(params[i]).append('=');
                if (params[i + 1] != null) {
                    sb.append(params[i + 1]);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Fetches a new-style URL (after Web.waitForLibId) and parses the answer. Null when there is
     * no HTTP 200 answer or it is not a JSON object.
     */
    public JSONObject getJSON(String url) {
        url = Web.waitForLibId(url);
        Web.Response resp = Web.getWebContent(Uri.parse(url), TIMEOUT, RETRIES);
        JSONObject json = null;
        if (resp.status == 200 && resp.content != null) {
            try {
                json = new JSONObject(new String(resp.content, "UTF-8"));
            } catch (Exception e) {
                log.error("BaseServer.getJSON: not a JSON object from " + url + ":", e);
            }
        } else {
            log.warn("BaseServer.getJSON: status " + resp.status + " for " + url);
        }
        return json;
    }

    /**
     * The UTF-8 bytes of s, gzip-compressed, as posted to the server.
     */
    public byte[] compress(String s) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(bytes);
            gz.write(s.getBytes("UTF-8"));
            gz.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            // only memory streams are involved
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the library id from the card-specific "libId" pref; an absent or empty pref leaves it
     * unknown.
     */
    public static void setLibFromPrefs() {
        String id = AndroidUtil.getStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), null);
        synchronized (libLock) {
            libId = (id == null || id.length() == 0) ? "" : id;
            libLock.notifyAll();
        }
    }

    /**
     * True when the library id is known, reading the pref first if it is not.
     */
    public static boolean hasLibId() {
        synchronized (libLock) {
            if (libId != "") {
                return true;
            }
        }
        setLibFromPrefs();
        synchronized (libLock) {
            return libId != "";
        }
    }

    /**
     * Forgets the library id (the card went away or changed); it is read again on next use.
     */
    public static void clearLibId() {
        synchronized (libLock) {
            libId = "";
        }
    }

    /**
     * @param known true when the library is there: its id is taken from the pref at once, and
     *              requests waiting for it go on; false forgets it, as clearLibId
     */
    public static void setLibId(boolean known) {
        if (known) {
            setLibFromPrefs();
        } else {
            clearLibId();
        }
    }

    /**
     * Web.waitForLibId: replaces the mark of a new-style URL with the library id, waiting up to
     * LIB_WAIT for the id to become known; after that the id is sent empty.
     */
    static String fillLibId(String url) {
        if (url == null) {
            return null;
        }
        String mark = LIB_PARAM + LIB_ID_MARK;
        int pos = url.indexOf(mark);
        if (pos < 0) {
            return url;
        }
        long end = System.currentTimeMillis() + LIB_WAIT;
        String id;
        while (!hasLibId()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                log.warn("BaseServer: no library id for " + url);
                break;
            }
            synchronized (libLock) {
                if (libId == "") {
                    try {
                        // woken by setLibFromPrefs; the pref is read again at least every second
                        libLock.wait(Math.min(left, 1000));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        synchronized (libLock) {
            id = libId;
        }
        return url.substring(0, pos) + LIB_PARAM + Uri.encode(id) + url.substring(pos + mark.length());
    }
}
