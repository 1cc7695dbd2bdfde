// Stand-in for a piece of the Android Market licensing library (com.android.vending.licensing),
// which no registry serves; written from its callers in this project (util.License,
// ApiKeyObfuscator, FeatureObfuscator).
package com.android.vending.licensing;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Obfuscates strings with AES in CBC mode.
 * <p>
 * Keys: PBKDF2 (HMAC-SHA1) over the application id followed by the device id, with the salt and
 * the given number of iterations, gives an AES key (256 bits when longKey, else 128) and, from the
 * same derivation, a 256-bit HMAC-SHA256 key.
 * <p>
 * Form: Base64 (no line breaks) of header | IV | ciphertext. The header is the first 16 bytes of
 * the HMAC-SHA256 of IV | ciphertext; every obfuscation takes a fresh random IV. A string that was
 * made with other keys or changed in any way fails the header check, and unobfuscate throws
 * ValidationException.
 */
public class AESObfuscator implements Obfuscator {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA1";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String MAC = "HmacSHA256";
    private static final int MAC_KEY_BYTES = 32;
    private static final int HEADER_BYTES = 16;
    private static final int IV_BYTES = 16;
    private static final int BLOCK_BYTES = 16;

    private final SecretKeySpec cipherKey;
    private final SecretKeySpec macKey;
    private final SecureRandom random = new SecureRandom();

    /**
     * @param salt the derivation salt (not empty)
     * @param applicationId first part of the derivation password
     * @param deviceId second part of the derivation password
     * @param iterations PBKDF2 iterations
     * @param longKey a 256-bit AES key when true, 128-bit when false
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId, int iterations, boolean longKey) {
        int cipherKeyBytes = longKey ? 32 : 16;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_DERIVATION);
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, iterations,
                    (cipherKeyBytes + MAC_KEY_BYTES) * 8);
            byte[] keys = factory.generateSecret(spec).getEncoded();
            spec.clearPassword();
            cipherKey = new SecretKeySpec(keys, 0, cipherKeyBytes, "AES");
            macKey = new SecretKeySpec(keys, cipherKeyBytes, MAC_KEY_BYTES, MAC);
            Arrays.fill(keys, (byte) 0);
        } catch (GeneralSecurityException e) {
            // Every Android and Java platform has these algorithms.
            throw new IllegalStateException("No key derivation", e);
        }
    }

    public String obfuscate(String original) {
        if (original == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, cipherKey, new IvParameterSpec(iv));
            byte[] text = cipher.doFinal(original.getBytes(UTF8));
            byte[] header = header(iv, text);
            byte[] out = new byte[HEADER_BYTES + IV_BYTES + text.length];
            System.arraycopy(header, 0, out, 0, HEADER_BYTES);
            System.arraycopy(iv, 0, out, HEADER_BYTES, IV_BYTES);
            System.arraycopy(text, 0, out, HEADER_BYTES + IV_BYTES, text.length);
            return android.util.Base64.encodeToString(out, android.util.Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Obfuscation failed", e);
        }
    }

    public String unobfuscate(String obfuscated) throws ValidationException {
        if (obfuscated == null) {
            return null;
        }
        byte[] in;
        try {
            in = android.util.Base64.decode(obfuscated, android.util.Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new ValidationException("Not Base64: " + e.getMessage());
        }
        int textBytes = in.length - HEADER_BYTES - IV_BYTES;
        if (textBytes < BLOCK_BYTES || textBytes % BLOCK_BYTES != 0) {
            throw new ValidationException("Wrong length: " + in.length);
        }
        byte[] iv = Arrays.copyOfRange(in, HEADER_BYTES, HEADER_BYTES + IV_BYTES);
        byte[] text = Arrays.copyOfRange(in, HEADER_BYTES + IV_BYTES, in.length);
        try {
            if (!MessageDigest.isEqual(header(iv, text), Arrays.copyOf(in, HEADER_BYTES))) {
                throw new ValidationException("Header check failed");
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, cipherKey, new IvParameterSpec(iv));
            return new String(cipher.doFinal(text), UTF8);
        } catch (GeneralSecurityException e) {
            throw new ValidationException("Decryption failed: " + e.getMessage());
        }
    }

    /** The first HEADER_BYTES of HMAC-SHA256(iv | text). */
    private byte[] header(byte[] iv, byte[] text) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(MAC);
        mac.init(macKey);
        mac.update(iv);
        return Arrays.copyOf(mac.doFinal(text), HEADER_BYTES);
    }
}
