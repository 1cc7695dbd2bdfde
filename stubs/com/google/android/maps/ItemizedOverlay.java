// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
// Only what the social map (com.rendador.social.UserMap, UserMapView, UserOverlay, UserItem...) uses.
// No tiles are fetched from any map service: the map is a plain background with the overlays on it.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * An overlay of markers, one per item. Subclasses say how many items there are and make each one;
 * populate() reads them all. The overlay draws every marker at its item's pixel, and passes a tap
 * on a marker to onTap(int).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private final ArrayList<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /**
     * Sets the drawable's bounds so that its bottom centre is at (0, 0), the point of the item.
     *
     * @return the same drawable
     */
    protected static Drawable boundCenterBottom(Drawable drawable) {
        if (drawable != null) {
            int w = Math.max(drawable.getIntrinsicWidth(), 0);
            int h = Math.max(drawable.getIntrinsicHeight(), 0);
            drawable.setBounds(-w / 2, -h, w - w / 2, 0);
        }
        return drawable;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Reads all items from createItem(0 .. size() - 1). Call it whenever the items change.
     */
    protected final void populate() {
        items.clear();
        int n = size();
        for (int i = 0; i < n; i++) {
            items.add(createItem(i));
        }
    }

    /** A tap on the marker of item index; true when handled. The base handles nothing. */
    protected boolean onTap(int index) {
        return false;
    }

    /**
     * Draws the markers in item order, so later items lie on top. A shadow pass draws nothing.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        Projection projection = mapView.getProjection();
        Point p = new Point();
        for (Item item : items) {
            Drawable marker = markerOf(item);
            if (marker == null || item.getPoint() == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), p);
            canvas.save();
            canvas.translate(p.x, p.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Finds the topmost item whose marker covers the tapped pixel and hands it to onTap(int).
     */
    @Override
    public boolean onTap(GeoPoint tapped, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(tapped, null);
        Point p = new Point();
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            Drawable marker = markerOf(item);
            if (marker == null || item.getPoint() == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), p);
            Rect bounds = marker.getBounds();
            if (bounds.contains(tap.x - p.x, tap.y - p.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    private Drawable markerOf(Item item) {
        Drawable own = item.getMarker();
        return own != null ? own : defaultMarker;
    }
}
