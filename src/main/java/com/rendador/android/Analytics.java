package com.rendador.android;

import android.content.Context;

import com.rendador.ads.RendaDorAdInterface.Gender;
import com.rendador.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Usage analytics: sessions (an activity in front), named events with parameters and the
 * user's demographics. Everything is kept by LocalAnalytics and posted from there by the
 * manager.
 */
public class Analytics {

    private static final Logger log = Logger.getRootLogger();

    private static int sessions;
    private static long sessionStart;
    private static int age;
    private static String gender;

    public static synchronized void init(Context context) {
        LocalAnalytics.init(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        age = AndroidUtil.getIntPref(null, "analyticsAge", 0);
        gender = AndroidUtil.getStringPref(null, "analyticsGender", null);
        updateUser();
    }

    /**
     * An activity came to the front; the first one starts a session.
     */
    public static synchronized void startSession(Context context) {
        if (sessions++ == 0) {
            sessionStart = System.currentTimeMillis();
            event("sessionStart", "activity", context.getClass().getSimpleName());
        }
    }

    /**
     * An activity left the front; the last one ends the session, recording its length.
     */
    public static synchronized void endSession(Context context) {
        if (sessions > 0 && --sessions == 0) {
            event("sessionEnd", "activity", context.getClass().getSimpleName(),
                "length", Long.toString(System.currentTimeMillis() - sessionStart));
        }
    }

    public static synchronized void setAge(int a) {
        age = a;
        AndroidUtil.setIntPref(null, "analyticsAge", a);
        updateUser();
    }

    public static synchronized void setGender(Gender g) {
        gender = g.name();
        AndroidUtil.setStringPref(null, "analyticsGender", gender);
        updateUser();
    }

    /**
     * An event with parameters given as name, value, name, value...
     */
    public static void event(String name, Object... params) {
        JSONObject p = new JSONObject();
        try {
            for (int i = 0; i + 1 < params.length; i += 2) {
                p.put(String.valueOf(params[i]), String.valueOf(params[i + 1]));
            }
        } catch (JSONException e) {
            log.error("Analytics.event: " + name, e);
        }
        record(name, p);
    }

    public static void event(String name, Map<String, String> params) {
        record(name, params != null ? new JSONObject(params) : new JSONObject());
    }

    private static void record(String name, JSONObject params) {
        try {
            JSONObject ev = new JSONObject();
            ev.put("name", name);
            ev.put("time", System.currentTimeMillis());
            if (params.length() > 0) {
                ev.put("params", params);
            }
            LocalAnalytics.add(ev);
        } catch (JSONException e) {
            log.error("Analytics.record: " + name, e);
        }
    }

    private static void updateUser() {
        try {
            JSONObject u = new JSONObject();
            u.put("device", AndroidUtil.getAdUserId());
            u.put("version", AndroidUtil.getVersionCode());
            if (age != 0) {
                u.put("age", age);
            }
            if (gender != null) {
                u.put("gender", gender);
            }
            LocalAnalytics.setUser(u);
        } catch (JSONException e) {
            log.error("Analytics.updateUser:", e);
        }
    }
}
