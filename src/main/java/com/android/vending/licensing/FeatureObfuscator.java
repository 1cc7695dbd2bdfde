package com.android.vending.licensing;

import com.rendador.log.Logger;

import java.util.concurrent.atomic.AtomicLong;

public class FeatureObfuscator {
    
    private final static Logger log = Logger.getRootLogger();
	private String featureGroup;
	
	// this is a salt value for encoding/decoding feature codes.
    private final static byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private static Obfuscator mObfuscator = new AESObfuscator(SALT, "Rendador", "Features", 5, false);   
   
    public FeatureObfuscator(String featureGroup) {
    	this.featureGroup = featureGroup;
    }

    public String obfuscateFeature(int codeDecimal) {
        return null;
    }
    
    /**
     * feature is set on every path, even when decoding fails, because the final set sits outside
     * the try block.
     */
    public void decodeFeature(String obfuscatedFeature, AtomicLong feature, AtomicLong rollingFeatureCode) {

    	// Stays 0 on any failure, so a bad code leaves feature equal to the rolling code alone.
    	int featureVal = 0;
    	
        try {
            String codeStr = mObfuscator.unobfuscate(obfuscatedFeature);
            if (codeStr.startsWith(featureGroup)) {
                // Radix 2: with group "grp" and decoded text "grp101", featureVal is 5. A
                // non-binary tail throws NumberFormatException, which the catch below turns into a
                // logged error.
                featureVal = Integer.parseInt(codeStr.substring(featureGroup.length()), 2);
            } else {
                log.error("FeatureObfuscator.decodeFeature: Invalid feature code");
            }
        } catch (Exception e) {
            log.error("FeatureObfuscator.decodeFeature: Unable to decode feature");
        }

        // Example: featureVal 5 plus a rolling code of 100 stores 105.
        feature.set(featureVal + rollingFeatureCode.get());
    }
}
