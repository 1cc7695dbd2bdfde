package com.rendador.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;
import android.widget.ListAdapter;

import com.rendador.Jobs;
import com.rendador.android.AndroidUtil;
import com.rendador.music.MediaPlaybackActivity;
import com.rendador.music.MusicUtils;
import com.rendador.ui.data.History;
import com.rendador.ui.data.Item;
import com.rendador.ui.data.RadioItem;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import android.content.Intent;
import com.rendador.basic.R;
import com.rendador.radio.StationListActivity.RadioTab;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Internet radio: the browse tab lists the radio server's stations by popularity, a sort from the
 * menu reorders them, a station plays through the ICY stream proxy and lands in the recents.
 */
@RunWith(RobolectricTestRunner.class)
public class StationListActivityTest {
    private ActivityController<StationListActivity> controller;

    @Before
    public void setUp() throws Exception {
        Jobs.start("radio-test");
        Jobs.services();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Jobs.stop();
    }


    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.list_view);
    }

    /** The primary line of each row, as the list shows it. */
    static ArrayList<String> names(Activity a) {
        ArrayList<String> l = new ArrayList<String>();
        ListView list = list(a);
        ListAdapter ad = list.getAdapter();
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            View row = ad.getView(i, null, list);
            l.add(((TextView) row.findViewById(R.id.image_list_item_primary)).getText().toString());
        }
        return l;
    }

    @Test
    public void browsesTheServersStationsAndSorts() throws Exception {
        controller = Robolectric.buildActivity(StationListActivity.class).setup();
        final StationListActivity a = controller.get();
        Jobs.waitFor(() -> list(a).getVisibility() == View.VISIBLE && list(a).getAdapter() != null
                && list(a).getAdapter().getCount() == 4);
        assertEquals(RadioTab.BROWSE, a.curTab);
        assertEquals("[Sine FM, Ambient Squares, Classic Oscillator Radio, Late Night Jazz]", names(a).toString());

        // all pages are in, so the sort menu reorders the rows in place
        a.onOptionsItemSelected(new ActionMenuItem(a, 12, SortOrder.NameAsc.ordinal(), 0, 0, "Name"));
        Jobs.waitFor(() -> names(a).get(0).equals("Ambient Squares"));
        assertEquals("[Ambient Squares, Classic Oscillator Radio, Late Night Jazz, Sine FM]", names(a).toString());

        // a click plays the station: its .pls names the ICY stream, played through the proxy,
        // whose metadata blocks give the titles
        list(a).performItemClick(null, 3, 3);
        Jobs.waitFor(() -> MusicUtils.getService() != null && "The Sine Waves".equals(MusicUtils.getService().getArtistName()));
        String title = MusicUtils.getService().getTrackName();
        assertTrue(title, title.equals("First Light") || title.equals("Second Wind"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaPlaybackActivity.class.getName(), next.getComponent().getClassName());

        // and it is the first of the recents
        boolean inRecents = false;
        for (Item item : History.getInstance().getItemList()) {
            inRecents |= item.getType() == Item.ItemType.RADIO && ((RadioItem) item).getStation().getId() == 501;
        }
        assertTrue(inRecents);
    }

    /** Opens the station list anew, as after leaving it. */
    private StationListActivity reopen() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(StationListActivity.class).setup();
        return controller.get();
    }

    /** Waits until the list shows its error text and returns that text. */
    static String error(Activity a) throws Exception {
        final TextView error = (TextView) a.findViewById(R.id.error_view);
        Jobs.waitFor(() -> error.getVisibility() == View.VISIBLE && error.getText().length() > 0);
        return error.getText().toString();
    }

    @Test
    public void showsTheMessagesForAnEmptyReplyAndAServerThatIsDown() throws Exception {
        // the server has no station of 64+ kbps (the saved filter): its empty reply shows "no stations"
        AndroidUtil.setIntPref(null, "radioBitrate", 1);
        final StationListActivity a = reopen();
        assertEquals(a.getString(R.string.radio_no_stations), error(a));
        assertEquals(0, list(a).getAdapter().getCount());

        // all bit rates: the stations come; with the server down a click finds the station off the air
        a.onOptionsItemSelected(new ActionMenuItem(a, 34, 0, 0, 0, "All"));
        Jobs.waitFor(() -> names(a).size() == 4);
        server.LocalServer.stop();
        list(a).performItemClick(null, 0, 0);
        Jobs.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.radio_off_air), ShadowToast.getTextOfLatestToast());
        assertEquals(3, names(a).size());

        // the list can't be fetched: "no connection" while it retries, then the error
        StationListActivity b = reopen();
        final TextView progress = (TextView) b.findViewById(R.id.generic_download_progress_text);
        Jobs.waitFor(() -> a.getString(R.string.no_network_title).equals(progress.getText().toString()));
        assertEquals(a.getString(R.string.info_data_error), error(b));

        // in a new process the genres can't be fetched either: no stations
        Field genres = StationListActivity.class.getDeclaredField("genreNames");
        genres.setAccessible(true);
        genres.set(null, null);
        b = reopen();
        assertEquals(a.getString(R.string.radio_no_stations), error(b));
        assertEquals(null, list(b).getAdapter());

        // a sort chosen with no list yet is kept for the list to come
        b.onOptionsItemSelected(new ActionMenuItem(b, 12, SortOrder.NameAsc.ordinal(), 0, 0, "Name"));
        assertEquals(SortOrder.NameAsc.ordinal(), AndroidUtil.getIntPref(null, "radioSort", -1));
    }
}
