package com.android.vending.licensing;

import com.rendador.log.Logger;

public class ApiKeyObfuscator {

    private final static Logger log = Logger.getRootLogger();

    public static final boolean GENERATE_API_KEYS = false;

    // this is a salt value for encoding/decoding API keys.
    private final static byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Built once when the class loads and shared by every instance, so all decodes use the same
     * salt and settings.
     */
    private static Obfuscator mObfuscator = new AESObfuscator(SALT, "Rendador", "ApiKeys", 5, false);

    public String obfuscateKey(String apiKeyPrefix, String apiKey) {

        return apiKey;
    }

    public String decodeKey(String apiKeyPrefix, String api) {

        try {
            String codeStr = mObfuscator.unobfuscate(api);
            if (codeStr.startsWith(apiKeyPrefix)) {
                // Example: with prefix "k1" and decoded text "k1abc", the method returns "abc".
                return codeStr.substring(apiKeyPrefix.length());
            } else {
                log.error("ApiKeyObfuscator.decodeKey: Invalid api key");
            }
        } catch (Exception e) {
            log.error("ApiKeyObfuscator.decodeKey: Unable to decode api key");
        }

        return "invalid_api_key";
    }
}
