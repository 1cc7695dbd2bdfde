// Stand-in for the Smaato SOMA Android SDK (com.smaato.SOMA), which no registry serves.
// Only the type that com.rendador.ads.SmaatoAdapter's listener receives.
package com.smaato.SOMA;

/**
 * A banner that arrived. Without an ad service none is ever made.
 */
public class SOMAReceivedBanner {
}
