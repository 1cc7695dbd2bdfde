// Stand-in for the Smaato SOMA Android SDK (com.smaato.SOMA), which no registry serves.
// Only what com.rendador.ads.SmaatoAdapter implements.
package com.smaato.SOMA;

/**
 * Receives the outcome of a banner load.
 */
public interface AdListener {
    void onFailedToReceiveAd(AdDownloader downloader, ErrorCode error);

    void onReceiveAd(AdDownloader downloader, SOMAReceivedBanner banner);
}
