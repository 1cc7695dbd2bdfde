// Stand-in for a piece of the Android Market licensing library (com.android.vending.licensing),
// which no registry serves; written from its callers in this project (util.License,
// ApiKeyObfuscator, FeatureObfuscator).
package com.android.vending.licensing;

/**
 * Turns a string into an unreadable one and back.
 */
public interface Obfuscator {

    /** The obfuscated form of original (null for null). */
    String obfuscate(String original);

    /**
     * The original of a string made by obfuscate with the same keys (null for null).
     *
     * @throws ValidationException when obfuscated was not made that way or has been changed
     */
    String unobfuscate(String obfuscated) throws ValidationException;
}
