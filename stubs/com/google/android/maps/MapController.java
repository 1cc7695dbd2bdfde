// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
// Only what the social map (com.rendador.social.UserMap, UserMapView, UserOverlay, UserItem...) uses.
// No tiles are fetched from any map service: the map is a plain background with the overlays on it.
package com.google.android.maps;

/**
 * Moves and zooms one MapView.
 */
public class MapController {

    private final MapView map;

    MapController(MapView map) {
        this.map = map;
    }

    /**
     * Centres the map on the point, then runs whenDone (may be null) on the UI thread. The move is
     * done in one step: there are no tiles to animate over.
     */
    public void animateTo(GeoPoint point, Runnable whenDone) {
        map.applyCenter(point);
        if (whenDone != null) {
            map.post(whenDone);
        }
    }

    /**
     * Sets the zoom level, kept within 1 .. MapView.getMaxZoomLevel().
     *
     * @return the new zoom level
     */
    public int setZoom(int zoomLevel) {
        return map.applyZoom(zoomLevel);
    }

    /**
     * Zooms in one level around the centre.
     *
     * @return false when the map was already at its deepest level
     */
    public boolean zoomIn() {
        int level = map.getZoomLevel();
        return map.applyZoom(level + 1) != level;
    }

    /**
     * Picks the deepest zoom level at which the view still shows the given spans (in microdegrees)
     * around the current centre.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int level = map.getMaxZoomLevel();
        while (level > MapView.MIN_ZOOM
                && (map.latitudeSpanAt(level) < latSpanE6 || map.longitudeSpanAt(level) < lonSpanE6)) {
            level--;
        }
        map.applyZoom(level);
    }
}
