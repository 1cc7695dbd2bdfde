// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
// Only what the social map (com.rendador.social.UserMap, UserMapView, UserOverlay, UserItem...) uses.
// No tiles are fetched from any map service: the map is a plain background with the overlays on it.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map in the Web Mercator projection that map services use: at zoom level z the whole world is
 * 256 * 2^z pixels square, longitude maps linearly to x and latitude through the Mercator formula
 * to y. The view holds a centre and a zoom level; its Projection converts between points and pixels
 * from them. Nothing is fetched from a map service, so the map is a plain background with the
 * overlays drawn on it. A drag pans the map, a tap goes to the overlays (topmost first).
 * Every move or zoom asks for a new layout, as the map's child views (and listeners of onLayout)
 * follow the map.
 */
public class MapView extends ViewGroup {

    static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;
    private static final int TILE_SIZE = 256;
    /** Mercator cannot show the poles; maps stop at this latitude. */
    private static final double MAX_LATITUDE = 85.05112878;
    private static final int BACKGROUND = Color.rgb(0xE8, 0xE4, 0xDC);

    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final Projection projection = new MercatorProjection();
    private final GestureDetector gestures;
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoom = MIN_ZOOM;
    private boolean satellite;
    private boolean traffic;
    private boolean builtInZoomControls;

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setClickable(true);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                Point c = projection.toPixels(center, null);
                applyCenter(projection.fromPixels(Math.round(c.x + dx), Math.round(c.y + dy)));
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                GeoPoint p = projection.fromPixels(Math.round(e.getX()), Math.round(e.getY()));
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    if (overlays.get(i).onTap(p, MapView.this)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public MapController getController() {
        return controller;
    }

    /** The converter between points and pixels; it always follows the current centre and zoom. */
    public Projection getProjection() {
        return projection;
    }

    /** The live list of overlays, drawn in list order. */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    /** The latitude span, in microdegrees, between the top and bottom edges of the view. */
    public int getLatitudeSpan() {
        return latitudeSpanAt(zoom);
    }

    /**
     * The longitude span, in microdegrees, between the left and right edges of the view; more than
     * 360 degrees when the view is wider than the world.
     */
    public int getLongitudeSpan() {
        return longitudeSpanAt(zoom);
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setTraffic(boolean on) {
        traffic = on;
        invalidate();
    }

    public boolean isTraffic() {
        return traffic;
    }

    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /** Child views fill the map. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0, n = getChildCount(); i < n; i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        for (Overlay o : new ArrayList<Overlay>(overlays)) {
            o.draw(canvas, this, true);
        }
        for (Overlay o : new ArrayList<Overlay>(overlays)) {
            o.draw(canvas, this, false);
        }
    }

    void applyCenter(GeoPoint point) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, point.getLatitudeE6() / 1e6));
        double lon = wrapLongitude(point.getLongitudeE6() / 1e6);
        center = new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
        moved();
    }

    int applyZoom(int level) {
        int z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        if (z != zoom) {
            zoom = z;
            moved();
        }
        return zoom;
    }

    int latitudeSpanAt(int level) {
        double world = worldSize(level);
        double cy = mercatorY(center.getLatitudeE6() / 1e6) * world;
        double h = getHeight() / 2.0;
        double top = latitudeOf((cy - h) / world);
        double bottom = latitudeOf((cy + h) / world);
        return (int) Math.round((top - bottom) * 1e6);
    }

    int longitudeSpanAt(int level) {
        return (int) Math.round(getWidth() * 360.0 / worldSize(level) * 1e6);
    }

    private void moved() {
        requestLayout();
        invalidate();
    }

    private static double worldSize(int level) {
        return TILE_SIZE * Math.pow(2, level);
    }

    /** y of the latitude as a fraction of the world's height, 0 at the top (north). */
    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
    }

    /** Inverse of mercatorY; the fraction may lie outside 0..1 (beyond the map's edge). */
    private static double latitudeOf(double fractionY) {
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(Math.PI * (1 - 2 * fractionY))) - Math.PI / 2);
        return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat));
    }

    private static double wrapLongitude(double lon) {
        double l = (lon + 180) % 360;
        if (l < 0) {
            l += 360;
        }
        return l - 180;
    }

    /**
     * Pixels relative to the view's top left, with the centre point at the middle of the view.
     * Longitudes are taken the short way round from the centre, so points just across the date
     * line from the centre land next to it.
     */
    private class MercatorProjection implements Projection {

        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double world = worldSize(zoom);
            double dLon = wrapLongitude(in.getLongitudeE6() / 1e6 - center.getLongitudeE6() / 1e6);
            double x = getWidth() / 2.0 + dLon / 360.0 * world;
            double y = getHeight() / 2.0
                    + (mercatorY(in.getLatitudeE6() / 1e6) - mercatorY(center.getLatitudeE6() / 1e6)) * world;
            out.set((int) Math.round(x), (int) Math.round(y));
            return out;
        }

        public GeoPoint fromPixels(int x, int y) {
            double world = worldSize(zoom);
            double lon = wrapLongitude(center.getLongitudeE6() / 1e6 + (x - getWidth() / 2.0) / world * 360.0);
            double fy = mercatorY(center.getLatitudeE6() / 1e6) + (y - getHeight() / 2.0) / world;
            return new GeoPoint((int) Math.round(latitudeOf(fy) * 1e6), (int) Math.round(lon * 1e6));
        }
    }
}
