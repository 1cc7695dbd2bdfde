// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
// Only what the social map (com.rendador.social.UserMap, UserMapView, UserOverlay, UserItem...) uses.
// No tiles are fetched from any map service: the map is a plain background with the overlays on it.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One marker of an ItemizedOverlay: a point and an optional own marker (title and
 * snippet are not kept: nothing here shows them).
 */
public class OverlayItem {

    protected final GeoPoint mPoint;
    private Drawable marker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    /**
     * The item's own marker, drawn in place of the overlay's default; null for the default. Its
     * bounds place it relative to the point (see ItemizedOverlay.boundCenterBottom).
     */
    public void setMarker(Drawable marker) {
        this.marker = marker;
    }

    Drawable getMarker() {
        return marker;
    }
}
