package com.rendador.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rendador.android.AndroidUtil;
import com.rendador.android.FakeMediaProvider;
import com.rendador.android.RendaDorAndroidService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The social screens against the server stand-in: the top users list opens a user, the user
 * is followed and unfollowed (the follower count following), the user's feed opens, the dashboard
 * lists events. The helpers here are shared by the other job tests that open screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    @Before
    public void start() throws Exception {
        server.LocalServer.start();
        AndroidUtil.setStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), "1");
        bindManager();
    }

    private static ServiceController<RendaDorAndroidService> manager;

    /**
     * What the program finds when its screens bind the manager: the real service's binder (Robolectric
     * hands out none by itself), over an empty media store. stopManager ends it.
     */
    public static void bindManager() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(FakeMediaProvider.class).create("media");
        Intent intent = new Intent(app, RendaDorAndroidService.class);
        manager = Robolectric.buildService(RendaDorAndroidService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RendaDorAndroidService.class),
                manager.get().onBind(intent));
    }

    public static void stopManager() {
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
    }

    @After
    public void stop() {
        stopManager();
    }

    public static boolean waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (c.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    public static List<View> views(Activity a) {
        List<View> out = new ArrayList<View>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    public static TextView text(Activity a, String s) {
        for (View v : views(a)) {
            if (v instanceof TextView && v.isShown() && s.equals(((TextView) v).getText().toString())) {
                return (TextView) v;
            }
        }
        return null;
    }

    public static ListView list(Activity a) {
        for (View v : views(a)) {
            if (v instanceof ListView && v.isShown()) {
                return (ListView) v;
            }
        }
        return null;
    }

    /** Clicks the list row that shows the text, as a tap on it does. */
    public static void click(Activity a, String s) {
        View v = text(a, s);
        View row = v;
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView lv = (ListView) row.getParent();
        int pos = lv.getPositionForView(row);
        lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
    }

    public static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i == null ? new Intent(RuntimeEnvironment.getApplication(), c) : i).setup().get();
    }

    @Test
    public void topUserIsFollowedAndTheirFeedOpens() throws Exception {
        final SocialTopActivity top = open(SocialTopActivity.class, null);
        assertTrue(waitFor(() -> text(top, "alice") != null));
        click(top, "alice");
        Intent userIntent = shadowOf(top).getNextStartedActivity();
        while (userIntent != null && !UserView.class.getName().equals(userIntent.getComponent().getClassName())) {
            userIntent = shadowOf(top).getNextStartedActivity();
        }
        assertNotNull(userIntent);

        final UserView user = open(UserView.class, userIntent);
        assertNotNull(text(user, "alice"));
        // bob follows alice; following her makes two, and stopping makes one again
        assertNotNull(text(user, "1 follower"));
        text(user, "Follow").performClick();
        assertTrue(waitFor(() -> text(user, "Stop following") != null));
        assertNotNull(text(user, "2 followers"));
        text(user, "Stop following").performClick();
        assertTrue(waitFor(() -> text(user, "Follow") != null));
        assertNotNull(text(user, "1 follower"));

        text(user, "Feed").performClick();
        Intent feedIntent = shadowOf(user).getNextStartedActivity();
        assertEquals(SocialUserListActivity.class.getName(), feedIntent.getComponent().getClassName());
        final SocialUserListActivity feed = open(SocialUserListActivity.class, feedIntent);
        assertTrue(waitFor(() -> list(feed) != null && list(feed).getCount() > 0));

        // the dashboard lists the events of the users' feeds
        final SocialDashboardActivity dash = open(SocialDashboardActivity.class, null);
        assertTrue(waitFor(() -> list(dash) != null && list(dash).getCount() > 0));
    }
}
