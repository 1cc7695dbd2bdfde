package com.rendador.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.rendador.Jobs;
import com.rendador.basic.R;
import com.rendador.util.Server;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Paging of the data cursor against the app server (start and count asked, "more" ending it),
 * and what a list shows when the server answers with an error or cannot be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class JSONDataCursorTest {

    /** The server's artists, two a page, the way the app's JSON cursors read a paged reply. */
    private static class ArtistPages extends JSONDataCursor {
        private final String method;
        private final String base;

        ArtistPages(Activity activity, View list, String base, String method) {
            super(activity, list, -1, 2, 10, 0);
            this.base = base;
            this.method = method;
        }

        @Override
        public String getDataUrl(int start, int count) {
            String url = Server.getInstance().getNewUrl(method, new String[] { "search", "", "start",
                    Integer.toString(start), "count", Integer.toString(count) });
            return base == null ? url : url.replaceFirst("http://[^/]+", base);
        }

        @Override
        public int parseJson(JSONObject obj, List<GenericColumnData> rows, int first, int count) {
            JSONArray a = obj.optJSONArray("artists");
            int n = a == null ? 0 : a.length();
            for (int i = 0; i < n; i++) {
                Bundle row = new Bundle();
                row.putString("name", a.optJSONObject(i).optString("name"));
                rows.add(new GenericColumnData(row, null));
            }
            if (!obj.optBoolean("more") || n < count) {
                totalResults.set(getCount() + n);
            }
            return n;
        }
    }

    private static ImageListActivityBaseTest.ListScreen screen() {
        return Robolectric.buildActivity(ImageListActivityBaseTest.ListScreen.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        Jobs.stop();
    }

    @Test
    public void pagesUntilTheServerHasNoMore() throws Exception {
        Jobs.start("paging-test");
        final ImageListActivityBaseTest.ListScreen s = screen();
        final ArtistPages c = new ArtistPages(s, s.listView, null, "getArtists");
        s.populateList(c, new android.widget.SimpleCursorAdapter(s, android.R.layout.simple_list_item_1, c,
                new String[0], new int[0], 0), true, true);
        Jobs.waitFor(() -> s.listView.getVisibility() == View.VISIBLE && c.getCount() == 2);
        // the next page is the last: one artist and no more
        c.extend();
        Jobs.waitFor(() -> c.getCount() == 3);
        assertFalse(c.extend());
        assertEquals(3, c.getCount());
    }

    @Test
    public void aServerErrorOrNoServerShowsItsMessage() throws Exception {
        Jobs.start("paging-test");
        // the server answers {error}: nothing to list
        final ImageListActivityBaseTest.ListScreen s = screen();
        ArtistPages c = new ArtistPages(s, s.listView, null, "noSuchMethod");
        s.populateList(c, new android.widget.SimpleCursorAdapter(s, android.R.layout.simple_list_item_1, c,
                new String[0], new int[0], 0), true, true);
        Jobs.waitFor(() -> s.errorTextView.getVisibility() == View.VISIBLE);
        assertEquals(s.getString(s.getNoInfoMsgId()), s.errorTextView.getText().toString());

        // nothing listens where the server should be
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        final ImageListActivityBaseTest.ListScreen t = screen();
        ArtistPages d = new ArtistPages(t, t.listView, "http://127.0.0.1:" + port, "getArtists");
        t.populateList(d, new android.widget.SimpleCursorAdapter(t, android.R.layout.simple_list_item_1, d,
                new String[0], new int[0], 0), true, true);
        Jobs.waitFor(() -> t.errorTextView.getVisibility() == View.VISIBLE);
        // the connection is refused on every try: the reply cannot be read
        assertEquals(t.getString(R.string.info_data_error), t.errorTextView.getText().toString());
    }
}
