package com.rendador.social;

import static com.rendador.social.SocialTest.open;
import static com.rendador.social.SocialTest.text;
import static com.rendador.social.SocialTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.maps.GeoPoint;
import com.rendador.basic.R;
import com.rendador.android.AndroidUtil;
import com.rendador.social.UserOverlayData.LocationType;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Map: the user clusters of the server land on the map where the projection puts them; a tap
 * on a group zooms into it, a tap on a single user opens that user; the criteria narrow the
 * clusters; a place search moves the map to the place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp") // a phone tall enough that the world view reaches the users
public class UserMapTest {

    @After
    public void stopManager() {
        SocialTest.stopManager();
    }

    private ActivityController<UserMap> controller;
    private UserMap screen;

    @Before
    public void start() throws Exception {
        server.LocalServer.start();
        AndroidUtil.setStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), "1");
        SocialTest.bindManager();
        // the criteria live in a static beside the prefs; each test starts from the stored (default) ones
        java.lang.reflect.Field f = CriteriaSelector.class.getDeclaredField("socialCriteria");
        f.setAccessible(true);
        f.set(null, null);
        controller = Robolectric.buildActivity(UserMap.class,
                new Intent(RuntimeEnvironment.getApplication(), UserMap.class)).setup();
        screen = controller.get();
    }

    private UserOverlay users() {
        return screen.map.getOverlayByType(LocationType.USER);
    }

    private int userCount() {
        int n = 0;
        for (UserItem item : users().getData().getItems()) {
            n += item.getNum();
        }
        return n;
    }

    /**
     * Taps the map just above the projected point, on the marker that stands on it (half a second
     * after anything before, so two taps are not a double tap).
     */
    private void tap(GeoPoint g) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Point p = screen.map.getProjection().toPixels(g, null);
        assertTrue(p.x >= 0 && p.x < screen.map.getWidth() && p.y >= 0 && p.y < screen.map.getHeight());
        long t = SystemClock.uptimeMillis();
        screen.map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 3, 0));
        screen.map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 3, 0));
    }

    private UserItem item(int num) {
        for (UserItem item : users().getData().getItems()) {
            if (item.getNum() == num) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void clustersOpenAsUsers() throws Exception {
        assertTrue(waitFor(() -> users() != null));
        assertEquals(3, userCount());

        // carol in New York is alone: a tap on her marker opens her
        UserItem single = item(1);
        assertEquals(7003, single.getUserId());
        tap(single.getPoint());
        assertTrue(waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null));
        Intent i = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserView.class.getName(), i.getComponent().getClassName());
        assertEquals("carol", ((UserData) i.getParcelableExtra("userData")).getName());

        // the two Bay Area users are one group at the world view; a tap zooms into it
        final UserItem group = item(2);
        final int zoom = screen.map.getZoomLevel();
        tap(group.getPoint());
        assertTrue(waitFor(() -> screen.map.getZoomLevel() == zoom + 3 && users().getData().getZoom() == zoom + 3));
        assertEquals(group.getPoint(), screen.map.getMapCenter());
        assertEquals(2, userCount());
    }

    @Test
    public void criteriaNarrowTheClusters() throws Exception {
        assertTrue(waitFor(() -> users() != null && userCount() == 3));
        text(screen, "Filters").performClick();
        Intent i = shadowOf(screen).getNextStartedActivity();
        assertEquals(CriteriaSelector.class.getName(), i.getComponent().getClassName());
        controller.pause().stop();
        CriteriaSelector crit = open(CriteriaSelector.class, i);
        text(crit, "Male").performClick();
        text(crit, "OK").performClick();
        assertTrue(crit.isFinishing());
        controller.restart().resume();
        // only alice and carol are women
        assertTrue(waitFor(() -> users() != null && userCount() == 2));
    }

    @Test
    public void placeSearchMovesTheMap() throws Exception {
        final EditText search = (EditText) screen.findViewById(R.id.searchText);
        search.setText("New York");
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertFalse(search.isEnabled());
        assertTrue(waitFor(() -> search.isEnabled()
                && Math.abs(screen.map.getMapCenter().getLatitudeE6() - 40712800) < 200000));
        assertTrue(Math.abs(screen.map.getMapCenter().getLongitudeE6() + 74006000) < 200000);
    }
}
