// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
// Only what the social map (com.rendador.social.UserMap, UserMapView, UserOverlay, UserItem...) uses.
// No tiles are fetched from any map service: the map is a plain background with the overlays on it.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between points on the earth and pixels of a MapView, for the view's current centre,
 * zoom and size.
 */
public interface Projection {

    /**
     * @param out receives the pixel; a new Point is made when null
     * @return the pixel of the point, relative to the view's top left corner
     */
    Point toPixels(GeoPoint in, Point out);

    /** The point under the given pixel of the view. */
    GeoPoint fromPixels(int x, int y);
}
