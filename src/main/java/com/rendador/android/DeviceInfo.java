package com.rendador.android;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.util.DisplayMetrics;

import com.rendador.RendaDorApp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * Facts about the device: its build, its class of power, and whether the system runs this
 * process in the throttled background group.
 */
public class DeviceInfo {

    /** Device classes, from least to most capable. */
    public static final int CLASS_SMALL = 0;
    public static final int CLASS_MEDIUM = 1;
    public static final int CLASS_LARGE = 2;

    /**
     * True when the process is in the background scheduling group, where the system gives it
     * little CPU (audio effects then stutter while no activity is shown).
     */
    public static boolean isBackground() {
        String group = readFile("/proc/" + Process.myPid() + "/cgroup");
        return group != null && (group.contains("bg_non_interactive") || group.contains("background"));
    }

    /**
     * CLASS_SMALL, CLASS_MEDIUM or CLASS_LARGE, from the cores and the memory an app may use.
     */
    public static int getDeviceClass() {
        int cores = Runtime.getRuntime().availableProcessors();
        int memClass = getMemoryClass();
        if (cores <= 1 || memClass < 32) {
            return CLASS_SMALL;
        }
        if (cores < 4 || memClass < 64) {
            return CLASS_MEDIUM;
        }
        return CLASS_LARGE;
    }

    /**
     * The build facts; all adds the screen, memory, cores and device class.
     */
    public static Properties getDeviceProps(boolean all) {
        Properties p = new Properties();
        put(p, "build.manufacturer", Build.MANUFACTURER);
        put(p, "build.brand", Build.BRAND);
        put(p, "build.model", Build.MODEL);
        put(p, "build.device", Build.DEVICE);
        put(p, "build.product", Build.PRODUCT);
        put(p, "build.hardware", Build.HARDWARE);
        put(p, "build.id", Build.ID);
        put(p, "build.fingerprint", Build.FINGERPRINT);
        put(p, "version.release", Build.VERSION.RELEASE);
        put(p, "version.sdk", Integer.toString(Build.VERSION.SDK_INT));
        if (all) {
            Context app = RendaDorApp.getInstance();
            if (app != null) {
                DisplayMetrics dm = app.getResources().getDisplayMetrics();
                put(p, "display", dm.widthPixels + "x" + dm.heightPixels + " @" + dm.densityDpi + "dpi");
            }
            put(p, "memory.class", Integer.toString(getMemoryClass()));
            put(p, "memory.max", Long.toString(Runtime.getRuntime().maxMemory()));
            put(p, "cpu.cores", Integer.toString(Runtime.getRuntime().availableProcessors()));
            put(p, "device.class", Integer.toString(getDeviceClass()));
        }
        return p;
    }

    private static void put(Properties p, String key, String value) {
        p.setProperty(key, value != null ? value : "");
    }

    private static int getMemoryClass() {
        Context app = RendaDorApp.getInstance();
        if (app != null) {
            ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                return am.getMemoryClass();
            }
        }
        return (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024));
    }

    private static String readFile(String path) {
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(path));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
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
