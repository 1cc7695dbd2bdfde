// Stand-in for the Google AdMob SDK (com.google.ads), which no registry serves.
// Only what com.rendador.ads.AdMobAdapter implements.
package com.google.ads;

/**
 * Receives the outcome of {@link AdView#loadAd(AdRequest)} and the screen events of an ad.
 */
public interface AdListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

    void onPresentScreen(Ad ad);

    void onDismissScreen(Ad ad);

    void onLeaveApplication(Ad ad);
}
