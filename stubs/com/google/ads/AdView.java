// Stand-in for the Google AdMob SDK (com.google.ads), which no registry serves.
// Only what com.rendador.ads.AdMobAdapter calls. A plain, empty view: there is no ad service here,
// so every load is answered "no fill" through the listener, on the main thread, as the SDK does.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {

    private final AdSize adSize;
    private final String adUnitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        this.adSize = adSize;
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a load. The answer arrives later through the listener: without an ad service it is
     * always {@link AdRequest.ErrorCode#NO_FILL}; a request without an ad unit id is invalid.
     */
    public void loadAd(AdRequest request) {
        final AdRequest.ErrorCode error = (request == null || adUnitId == null || adUnitId.length() == 0)
                ? AdRequest.ErrorCode.INVALID_REQUEST : AdRequest.ErrorCode.NO_FILL;
        handler.post(new Runnable() {
            public void run() {
                AdListener l = listener;
                if (l != null) {
                    l.onFailedToReceiveAd(AdView.this, error);
                }
            }
        });
    }
}
