// Stand-in for the Millennial Media Android SDK (com.millennialmedia.android), which no registry
// serves. Only what com.rendador.ads.MillennialAdapter calls.
package com.millennialmedia.android;

import android.location.Location;

import java.util.Hashtable;

/**
 * Targeting data of a request: meta values (age, gender, size) and the user's location, which
 * the SDK keeps for all requests.
 */
public class MMRequest {

    private static Location userLocation;
    private final Hashtable<String, String> metaValues = new Hashtable<String, String>();

    public static void setUserLocation(Location location) {
        userLocation = location;
    }

    public void setMetaValues(Hashtable<String, String> values) {
        metaValues.clear();
        if (values != null) {
            metaValues.putAll(values);
        }
    }
}
