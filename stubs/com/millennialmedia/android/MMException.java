// Stand-in for the Millennial Media Android SDK (com.millennialmedia.android), which no registry
// serves. Only what com.rendador.ads.MillennialAdapter calls.
package com.millennialmedia.android;

/**
 * Why a request failed; the message is what the adapter reports.
 */
public class MMException extends Exception {

    private static final long serialVersionUID = 1L;

    public MMException(String message) {
        super(message);
    }
}
