// Stand-in for the Millennial Media Android SDK (com.millennialmedia.android), which no registry
// serves. Only what com.rendador.ads.MillennialAdapter calls. There is no ad service: a fetch
// caches nothing and fails through the listener, so no ad is ever available or displayed.
package com.millennialmedia.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MMInterstitial implements MMAd {

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String apid;
    private RequestListener listener;
    private MMRequest request;

    public MMInterstitial(Activity activity) {
        this.activity = activity;
    }

    public void setApid(String apid) {
        this.apid = apid;
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    public void setMMRequest(MMRequest request) {
        this.request = request;
    }

    /** Whether a fetch has cached an ad: never, without an ad service. */
    public boolean isAdAvailable() {
        return false;
    }

    /** Shows the cached ad; false as nothing is ever cached. */
    public boolean display() {
        return false;
    }

    /** Asks for an ad to cache. The answer (always a failure here) arrives through the listener. */
    public void fetch() {
        final MMException error = new MMException(apid == null ? "No apid set" : "No ad available");
        handler.post(new Runnable() {
            public void run() {
                RequestListener l = listener;
                if (l != null) {
                    l.requestFailed(MMInterstitial.this, error);
                }
            }
        });
    }
}
