// Stand-in for a piece of the Android Market licensing library (com.android.vending.licensing),
// which no registry serves; written from its callers in this project (util.License,
// ApiKeyObfuscator, FeatureObfuscator).
package com.android.vending.licensing;

/**
 * An obfuscated value did not come back intact: wrong key, broken encoding or tampering.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
