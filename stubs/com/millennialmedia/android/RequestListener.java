// Stand-in for the Millennial Media Android SDK (com.millennialmedia.android), which no registry
// serves. Only what com.rendador.ads.MillennialAdapter implements.
package com.millennialmedia.android;

/**
 * Receives the outcome of a banner or interstitial request.
 */
public interface RequestListener {
    void MMAdOverlayLaunched(MMAd ad);

    void MMAdRequestIsCaching(MMAd ad);

    void requestCompleted(MMAd ad);

    void requestFailed(MMAd ad, MMException exception);
}
