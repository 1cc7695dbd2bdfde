// Stand-in for the Smaato SOMA Android SDK (com.smaato.SOMA), which no registry serves.
// Only what com.rendador.ads.SmaatoAdapter uses.
package com.smaato.SOMA;

/**
 * Why a banner request brought no ad; SmaatoAdapter reports the constant's name.
 */
public enum ErrorCode {
    NO_ERROR, NO_AD_AVAILABLE, NO_CONNECTION_ERROR, UNKNOWN_PUBLISHER_OR_ADSPACE_ID, GENERAL_ERROR
}
