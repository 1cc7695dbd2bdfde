// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
// Only what the social map (com.rendador.social.UserMap, UserMapView, UserOverlay, UserItem...) uses.
// No tiles are fetched from any map service: the map is a plain background with the overlays on it.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn on top of a MapView, in the order of MapView.getOverlays(). It may handle a
 * tap on the map.
 */
public abstract class Overlay {

    /**
     * Draws the overlay; the base draws nothing. Called twice per frame, first with shadow true.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * A tap at the given point of the map; true when handled. The base handles nothing.
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
