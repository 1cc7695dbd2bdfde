// Stand-in for the Smaato SOMA Android SDK (com.smaato.SOMA), which no registry serves.
// Only what com.rendador.ads.SmaatoAdapter uses.
package com.smaato.SOMA;

/**
 * Loads banners for an ad space. The SOMABanner view is one; its listener gets it back.
 */
public interface AdDownloader {

    /** The kinds of ad an ad space accepts. */
    enum MediaType {
        ALL, VIDEO, MEDRECT
    }
}
