package com.rendador.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.rendador.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters the server sends with its replies (errdel, locdel, ad and splash settings,
 * licence state, version limits...). They are merged into what is kept and stored in their own
 * preferences file, so they outlive the process. Numeric values are read with getLongValue; the
 * few that the code needs before the server has spoken have defaults.
 */
public class ServerParamHandler {

    private static final Logger log = Logger.getRootLogger();
    private static final String PREFS_NAME = "serverParams";

    private static final Map<String, String> DEFAULTS = new HashMap<String, String>();
    static {
        // error log / analytics upload and location updates at most hourly
        DEFAULTS.put("errdel", "3600000");
        DEFAULTS.put("locdel", "3600000");
    }

    private final Context context;
    private final HashMap<String, String> params = new HashMap<String, String>();

    public ServerParamHandler(Context context) {
        this.context = context;
        SharedPreferences sp = getStore();
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            if (e.getValue() != null) {
                params.put(e.getKey(), e.getValue().toString());
            }
        }
    }

    private SharedPreferences getStore() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Merges the given values into the kept ones (a null value removes the key) and stores them.
     */
    public void updateServerParams(Map<String, String> merges) {
        if (merges == null || merges.isEmpty()) {
            return;
        }
        SharedPreferences.Editor ed = getStore().edit();
        synchronized (params) {
            for (Map.Entry<String, String> e : merges.entrySet()) {
                if (e.getValue() == null) {
                    params.remove(e.getKey());
                    ed.remove(e.getKey());
                } else {
                    params.put(e.getKey(), e.getValue());
                    ed.putString(e.getKey(), e.getValue());
                }
            }
        }
        ed.commit();
    }

    /**
     * A copy of the kept parameters.
     */
    public Map<String, String> getServerParameters() {
        synchronized (params) {
            return new HashMap<String, String>(params);
        }
    }

    public String getServerParam(String name) {
        synchronized (params) {
            String v = params.get(name);
            return v != null ? v : DEFAULTS.get(name);
        }
    }

    public String getStringValue(String name) {
        return getServerParam(name);
    }

    /**
     * The value as a number; 0 when it is not set or not a number.
     */
    public long getLongValue(String name) {
        String v = getServerParam(name);
        if (v != null) {
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                log.error("ServerParamHandler.getLongValue: " + name + " = " + v, e);
            }
        }
        return 0;
    }
}
