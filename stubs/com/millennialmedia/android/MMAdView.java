// Stand-in for the Millennial Media Android SDK (com.millennialmedia.android), which no registry
// serves. Only what com.rendador.ads.MillennialAdapter calls. A plain, empty banner view: there
// is no ad service, so every request fails ("no ad") through the listener on the main thread.
package com.millennialmedia.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MMAdView extends View implements MMAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String apid;
    private RequestListener listener;
    private MMRequest request;
    private int transitionType;

    public MMAdView(Activity activity) {
        super(activity);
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

    public void setTransitionType(int type) {
        transitionType = type;
    }

    /**
     * Requests a banner. Without an ad service the answer is always a failure.
     */
    public void getAd() {
        final MMException error = new MMException(apid == null ? "No apid set" : "No ad available");
        handler.post(new Runnable() {
            public void run() {
                RequestListener l = listener;
                if (l != null) {
                    l.requestFailed(MMAdView.this, error);
                }
            }
        });
    }
}
