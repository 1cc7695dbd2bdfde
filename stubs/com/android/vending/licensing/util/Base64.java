// Stand-in for a piece of the Android Market licensing library (com.android.vending.licensing),
// which no registry serves; written from its callers in this project (util.License,
// ApiKeyObfuscator, FeatureObfuscator).
package com.android.vending.licensing.util;

/**
 * Base64 decoding (RFC 2045 alphabet; line breaks and padding accepted), over android.util.Base64.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * @throws Base64DecoderException when s is null or not Base64
     */
    public static byte[] decode(String s) throws Base64DecoderException {
        if (s == null) {
            throw new Base64DecoderException("No Base64 text");
        }
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("Bad Base64 text: " + e.getMessage());
        }
    }
}
