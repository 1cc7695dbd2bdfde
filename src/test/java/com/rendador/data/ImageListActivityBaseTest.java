package com.rendador.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.rendador.basic.R;
import com.rendador.basic.RendaDorR;
import com.rendador.util.Web2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A list screen shows its progress while the first rows load, then the list, or the error text
 * when the cursor fails.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageListActivityBaseTest {

    public static class ListScreen extends ImageListActivityBase {
        @Override
        protected int getContentLayoutId() {
            return RendaDorR.layout.image_list;
        }
    }

    /** Rows come from memory: three of them. */
    private static class LocalCursor extends GenericDataCursor {
        LocalCursor(Activity activity, View list) {
            super(activity, list, -1, 10, 10, 1);
        }

        @Override
        protected boolean isQueryCursor() {
            return false;
        }

        @Override
        protected int localFetch(int index, int limit, ArrayList<GenericColumnData> data) {
            totalResults.set(3);
            for (int i = 0; i < 3; i++) {
                Bundle row = new Bundle();
                row.putInt("row", i);
                data.add(new GenericColumnData(row, null));
            }
            return 3;
        }

        @Override
        public String getDataUrl(int index, int limit) {
            return null;
        }

        @Override
        public int parse(Web2 web, List<GenericColumnData> rowData, int index, int limit) {
            return 0;
        }
    }

    /** The fetch fails as a server that cannot be read would. */
    private static class FailingCursor extends LocalCursor {
        FailingCursor(Activity activity, View list) {
            super(activity, list);
        }

        @Override
        protected int localFetch(int index, int limit, ArrayList<GenericColumnData> data) {
            throw new IllegalStateException("unreadable reply");
        }
    }

    private static class RowAdapter extends CursorAdapter {
        RowAdapter(Context context, Cursor cursor) {
            super(context, cursor, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return new TextView(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view).setText(Integer.toString(cursor.getPosition()));
        }
    }

    private static void waitFor(View view) throws InterruptedException {
        for (int i = 0; i < 500 && view.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void showsProgressThenTheRows() throws Exception {
        ListScreen screen = Robolectric.buildActivity(ListScreen.class).create().get();
        LocalCursor cursor = new LocalCursor(screen, screen.listView);

        screen.populateList(cursor, new RowAdapter(screen, cursor), true, true);
        View progress = screen.findViewById(R.id.generic_download_progress_layout);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, screen.listView.getVisibility());

        waitFor(screen.listView);
        assertEquals(View.VISIBLE, screen.listView.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(3, screen.listView.getAdapter().getCount());
    }

    @Test
    public void showsTheErrorTextWhenTheCursorFails() throws Exception {
        ListScreen screen = Robolectric.buildActivity(ListScreen.class).create().get();
        FailingCursor cursor = new FailingCursor(screen, screen.listView);

        screen.populateList(cursor, new RowAdapter(screen, cursor), true, true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.generic_download_progress_layout).getVisibility());

        waitFor(screen.errorTextView);
        assertEquals(View.VISIBLE, screen.errorTextView.getVisibility());
        assertEquals(View.GONE, screen.listView.getVisibility());
        assertEquals(screen.getString(R.string.info_data_error), screen.errorTextView.getText().toString());
    }
}
