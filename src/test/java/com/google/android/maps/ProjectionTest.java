package com.google.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The map maths the social map relies on: points to pixels and back, and the spans of the view.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectionTest {

    @Test
    public void pointsProjectToPixelsAndBack() {
        MapView map = new MapView(RuntimeEnvironment.getApplication(), null);
        map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 480, 800);
        GeoPoint center = new GeoPoint(48856600, 2352200);
        map.getController().animateTo(center, null);
        map.getController().setZoom(10);
        Projection p = map.getProjection();

        // At zoom 10 the world is 256 * 1024 px wide: one degree of longitude is 728.18 px.
        assertEquals(new Point(240, 400), p.toPixels(center, null));
        assertEquals(new Point(240 + 728, 400), p.toPixels(new GeoPoint(48856600, 3352200), null));
        // North is up, and Mercator stretches latitude by 1 / cos(latitude) (about 1.52 here).
        int north = p.toPixels(new GeoPoint(49856600, 2352200), null).y;
        assertTrue("north pixel " + north, north < 400 - 1000 && north > 400 - 1200);
        assertEquals(480 * 360e6 / (256 * 1024), map.getLongitudeSpan(), 1);

        GeoPoint point = new GeoPoint(48900000, 2400000);
        Point px = p.toPixels(point, null);
        GeoPoint back = p.fromPixels(px.x, px.y);
        assertEquals(point.getLatitudeE6(), back.getLatitudeE6(), 1000);
        assertEquals(point.getLongitudeE6(), back.getLongitudeE6(), 1000);
        assertEquals(new Point(100, 700), p.toPixels(p.fromPixels(100, 700), null));
    }
}
