// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
// Only what the social map (com.rendador.social.UserMap, UserMapView, UserOverlay, UserItem...) uses.
// No tiles are fetched from any map service: the map is a plain background with the overlays on it.
package com.google.android.maps;

import android.app.Activity;

/**
 * An activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {

    /** Whether the map shows route information (the map service's terms ask for it). */
    protected abstract boolean isRouteDisplayed();
}
