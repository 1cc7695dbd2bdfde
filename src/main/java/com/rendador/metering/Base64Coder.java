package com.rendador.metering;

import java.io.UnsupportedEncodingException;

/**
 * Base64 (RFC 2045 alphabet, with padding, no line breaks), e.g. for HTTP Basic authorization
 * headers.
 */
public class Base64Coder {

    private static final char[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Encodes the UTF-8 bytes of s, e.g. "user:pw" gives "dXNlcjpwdw==".
     */
    public static String encodeString(String s) {
        byte[] in;
        try {
            in = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        StringBuilder out = new StringBuilder((in.length + 2) / 3 * 4);
        for (int i = 0; i < in.length; i += 3) {
            int b0 = in[i] & 0xff;
            int b1 = i + 1 < in.length ? in[i + 1] & 0xff : 0;
            int b2 = i + 2 < in.length ? in[i + 2] & 0xff : 0;
            out.append(ALPHABET[b0 >>> 2]);
            out.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >>> 4)]);
            out.append(i + 1 < in.length ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >>> 6)] : '=');
            out.append(i + 2 < in.length ? ALPHABET[b2 & 0x3f] : '=');
        }
        return out.toString();
    }
}
