// Stand-in for the Millennial Media Android SDK (com.millennialmedia.android), which no registry
// serves. Only what com.rendador.ads.MillennialAdapter calls. No ad network is contacted.
package com.millennialmedia.android;

import android.content.Context;

/**
 * SDK-wide set-up: initialisation, log level and the view id used for banners.
 */
public final class MMSDK {

    /** The id given to banner views (MMAdView) by default. */
    private static final int DEFAULT_AD_ID = 1897808289;

    private static Context appContext;
    private static int logLevel;

    private MMSDK() {
    }

    public static void initialize(Context context) {
        appContext = context != null ? context.getApplicationContext() : null;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static int getDefaultAdId() {
        return DEFAULT_AD_ID;
    }
}
