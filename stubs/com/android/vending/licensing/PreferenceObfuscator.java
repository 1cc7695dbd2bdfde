// Stand-in for a piece of the Android Market licensing library (com.android.vending.licensing),
// which no registry serves; written from its callers in this project (util.License,
// ApiKeyObfuscator, FeatureObfuscator).
package com.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * String preferences kept obfuscated, in a preferences file of their own per application id
 * ("obfuscated_" + applicationId). Values are obfuscated by an AESObfuscator keyed by this class's
 * salt, the application id and the device's ANDROID_ID, so they can't be read or changed in the
 * file, nor moved to another device. Each stored value is bound to its key: a value copied under
 * another key fails validation like a changed one.
 */
public class PreferenceObfuscator {

    private static final String FILE_PREFIX = "obfuscated_";
    /** Ends the key in the obfuscated text, before the value. */
    private static final char KEY_END = '\u0000';
    private static final byte[] SALT = new byte[] {
        -99, 67, 97, 20, 13, 53, 4, -80, 114, -92, 50, -15, -121, -76, 59, 45, 84, 74, -101, -77
    };

    private final SharedPreferences prefs;
    private final Obfuscator obfuscator;

    /**
     * @param applicationId names the file and is part of the key
     * @param iterations key derivation iterations (see AESObfuscator)
     * @param longKey a 256-bit AES key when true, 128-bit when false
     */
    public PreferenceObfuscator(Context context, String applicationId, int iterations, boolean longKey) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        obfuscator = new AESObfuscator(SALT, applicationId, deviceId == null ? "" : deviceId, iterations, longKey);
        prefs = context.getSharedPreferences(FILE_PREFIX + applicationId, Context.MODE_PRIVATE);
    }

    /**
     * Stores the value under key (a null value removes the key).
     */
    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, obfuscator.obfuscate(key + KEY_END + value));
        }
        editor.commit();
    }

    /**
     * @return the value stored under key, null when there is none
     * @throws ValidationException when the stored value was not stored by this obfuscator under
     *         this key, or has been changed
     */
    public String getString(String key) throws ValidationException {
        String stored = prefs.getString(key, null);
        if (stored == null) {
            return null;
        }
        String text = obfuscator.unobfuscate(stored);
        String prefix = key + KEY_END;
        if (!text.startsWith(prefix)) {
            throw new ValidationException("Value of " + key + " was stored under another key");
        }
        return text.substring(prefix.length());
    }

    /**
     * Moves the value of key from the old store into this one: the value that old holds is stored
     * here and removed there. When old holds nothing valid under key, both stay as they are (a
     * value already in this store is kept).
     */
    public void convertString(String key, PreferenceObfuscator old) {
        String value;
        try {
            value = old.getString(key);
        } catch (ValidationException e) {
            return;
        }
        if (value != null) {
            putString(key, value);
            if (old.prefs != prefs) {
                old.prefs.edit().remove(key).commit();
            }
        }
    }
}
