// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
// Only what the social map (com.rendador.social.UserMap, UserMapView, UserOverlay, UserItem...) uses.
// No tiles are fetched from any map service: the map is a plain background with the overlays on it.
package com.google.android.maps;

/**
 * A point on the earth in microdegrees (degrees times 1,000,000).
 */
public class GeoPoint {

    private final int latitudeE6;
    private final int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GeoPoint)) {
            return false;
        }
        GeoPoint p = (GeoPoint) o;
        return p.latitudeE6 == latitudeE6 && p.longitudeE6 == longitudeE6;
    }

    @Override
    public int hashCode() {
        return latitudeE6 * 31 + longitudeE6;
    }

    /** "lat,lon" in microdegrees. */
    @Override
    public String toString() {
        return latitudeE6 + "," + longitudeE6;
    }
}
