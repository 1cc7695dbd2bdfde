// Stand-in for a piece of the Android Market licensing library (com.android.vending.licensing),
// which no registry serves; written from its callers in this project (util.License,
// ApiKeyObfuscator, FeatureObfuscator).
package com.android.vending.licensing.util;

/**
 * The text given to Base64.decode is not Base64.
 */
public class Base64DecoderException extends Exception {

    private static final long serialVersionUID = 1L;

    public Base64DecoderException(String message) {
        super(message);
    }
}
