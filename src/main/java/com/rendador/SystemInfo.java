package com.rendador;

import java.util.Locale;

/**
 * The operating system the code runs on.
 */
public class SystemInfo {

    private static SupportedOS os;

    public static synchronized SupportedOS OS() {
        if (os == null) {
            os = detect();
        }
        return os;
    }

    private static SupportedOS detect() {
        try {
            Class.forName("android.os.Build");
            return SupportedOS.Android;
        } catch (Throwable t) {
        }
        String name = System.getProperty("os.name", "").toLowerCase(Locale.US);
        if (name.startsWith("windows")) {
            return SupportedOS.Windows;
        }
        if (name.startsWith("mac")) {
            return SupportedOS.OSX;
        }
        return SupportedOS.Linux;
    }
}
