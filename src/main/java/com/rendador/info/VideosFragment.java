/*
 * Shows a list of YouTube video results for the current artist and title, and keeps the cursor and
 * adapter when the view is destroyed and created again. update() compares the current artist and
 * title with those last loaded. It then starts a new load, reattaches the existing adapter, or
 * shows the progress view when both are empty. load() replaces the cursor, connects its listener,
 * adapter and scroll listener to the list, and requests a first batch. The cursor listener then
 * switches between the progress, error and list states. Tapping a row pauses music playback and
 * opens the video's URL in MovieView.
 */
package com.rendador.info;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.DataCursorListener;
import com.rendador.data.GenericDataCursor;
import com.rendador.log.Logger;
import com.rendador.music.MovieView;
import com.rendador.music.MusicUtils;
import com.rendador.video.YouTubeCursor;
import com.rendador.video.YouTubeCursorAdapter;
import com.rendador.widget.RendaDorListView;

public class VideosFragment extends InfoFragment
{
    private static final Logger log = Logger.getRootLogger();

    /**
     * Number of results requested by the first extend call when a newly obtained cursor holds no
     * rows.
     */
    private static final int INITIAL_EXTEND_SIZE = 20;

    private RendaDorListView list;

    private TextView progressText;

    private View progressArea;

    private View extendProgress;
    
    private View progressBar;

    private YouTubeCursor cursor;
    private YouTubeCursorAdapter adapter;

    /**
     * Artist and title last passed to load; update compares against them to decide whether the
     * cursor must be replaced.
     */
    private String artist;
    private String title;
    
    /**
     * Each callback touches views only while isVisible() holds, because onDestroyView sets the
     * view fields to null and the cursor may still report afterwards.
     */
    private final DataCursorListener cursorListener = new DataCursorListener()
    {
        public void onFetchComplete(GenericDataCursor cursor, int responseSize) {
            if (isVisible()) {
                showList();
                // Only a batch that actually added rows needs the visible rows redrawn.
                if (responseSize > 0) {
                    list.invalidateViews();
                }
            }
        }

        public void onNoResults(GenericDataCursor cursor) {
            if (isVisible()) {
                showError(R.string.info_missing);
            }
        }

        public void onError(GenericDataCursor cursor, int status) {
            if (isVisible()) {
                // If rows were already fetched, the list stays and the status is shown with it.
                // With no rows, the cursor is closed and the shared cache cleared, so the next
                // update finds a closed cursor and calls load again.
                if (cursor.getCount() > 0) {
                    showList();
                    showStatus(status, false);
                } else {
                    showStatus(status, true);
                    cursor.close();
                    YouTubeCursor.clearCache();
                }
            }
        }

        public void onStartExtend(GenericDataCursor cursor, int responseSize) {
            if (isVisible()) {
                // Shown while a further batch is fetched; showList hides it again.
                extendProgress.setVisibility(View.VISIBLE);
            }
        }
    };

    private final AdapterView.OnItemClickListener clickListener =
        new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position,
            long id)
        {
            // The cursor can be closed by onError or replaced by load, so a click on a stale row
            // is ignored.
            if ((cursor == null) || cursor.isClosed()) {
                return;
            }

            cursor.moveToPosition(position);
            YouTubeCursor.YouTubeData data = cursor.getYouTubeData();
            if (data != null) {
                String url = data.getUrl();
                if (url != null) {
                    // Music playback is paused before MovieView is started with the video URL as
                    // its data.
                    MusicUtils.pause();
                    Intent intent = new Intent(activity, MovieView.class);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        // Views are looked up again on every creation, while the cursor and adapter survive in
        // fields and are reattached by update.
        View view = inflater.inflate(RendaDorR.layout.generic_list, container, false);

        list = (RendaDorListView) view.findViewById(R.id.list_view);
        list.setFastScrollEnabled(true);
        list.setOnItemClickListener(clickListener);

        progressArea = view.findViewById(R.id.generic_download_progress_layout);
        progressBar = view.findViewById(R.id.generic_download_progress_bar);
        progressText = (TextView) view.findViewById(R.id.generic_download_progress_text);
        extendProgress = view.findViewById(R.id.generic_list_progress_layout);
        
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is detached while list is still set, because setAdapter dereferences list;
        // the adapter's parent is then cleared so it drops the old list.
        setAdapter(null);
        if (adapter != null) {
            adapter.setParent(null);
        }
        list = null;
        progressText = null;
        extendProgress = null;
        progressBar = null;
        progressArea = null;
    }

    /**
     * Gives the adapter the list as its parent before attaching it; passing null only clears the
     * list's adapter. Requires list to be non-null.
     */
    private void setAdapter(YouTubeCursorAdapter adapter){
        if (adapter != null) {
            adapter.setParent(list);
        }
        list.setAdapter(adapter);
    }
    
    @Override
    public void update() {
        String artistNow = getArtist();
        String titleNow = getTitle();
        // With both empty there is nothing to search for, so only the spinner shows. getArtist and
        // getTitle must not return null here.
        if ((titleNow.length() == 0) && (artistNow.length() == 0)) {
            showProgress();
        } else if ((cursor == null) || cursor.isClosed() ||
            !titleNow.equals(title) || !artistNow.equals(artist))
        {
            // For example, a change of title from one track to another with the same artist
            // triggers a fresh load.
            load(artistNow, titleNow);
        } else {
            if (adapter != null) {
                // After the view is recreated, the new list has no adapter, so the existing
                // adapter and the cursor's scroll listener are attached again without refetching.
                if (list.getAdapter() != adapter) {
                    setAdapter(adapter);
                    list.setOnScrollListener(cursor.getListViewScrollListener());
                }
                showList();
            } else {
                log.error(getClass(), "update: null adapter, cursor = " + cursor);
            }
        }
    }

    private void load(String artistNow, String titleNow) {
        this.artist = artistNow;
        this.title = titleNow;

        // The previous cursor is closed before the field is overwritten; otherwise it would remain
        // open.
        if ((cursor != null) && !cursor.isClosed()) {
            cursor.close();
        }

        cursor = YouTubeCursor.getCursor(activity, list, artistNow, titleNow);
        cursor.addCursorListener(cursorListener);
        adapter = new YouTubeCursorAdapter(activity, RendaDorR.layout.image_list_item, cursor);
        setAdapter(adapter);
        list.setOnScrollListener(cursor.getListViewScrollListener());

        // A cursor that already holds rows is announced through notifyListener instead of
        // fetching; an empty one requests INITIAL_EXTEND_SIZE rows.
        if (cursor.getCount() == 0) {
            showProgress();
            // If extend does not start a fetch, a closed cursor shows the error text and a cursor
            // with no data shows the missing-info text. Otherwise the spinner stays.
            if (!cursor.extend(INITIAL_EXTEND_SIZE)) {
                if (cursor.isClosed()) {
                    showError(R.string.info_error);
                } else if (cursor.hasNoDataAvailable()) {
                    showError(R.string.info_missing);
                }
            }
        } else {
            cursor.notifyListener();
        }
    }

    /**
     * Loading state: the spinner is visible, and the message and the extend indicator are hidden.
     */
    private void showProgress() {
        progressArea.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.GONE);
        extendProgress.setVisibility(View.GONE);
    }

    @Override
    protected void showError(int resId) {
        progressArea.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(resId);
        extendProgress.setVisibility(View.GONE);
    }

    /**
     * Hides the progress area and the extend indicator, leaving the list as the visible content.
     */
    private void showList() {
        progressArea.setVisibility(View.GONE);
        extendProgress.setVisibility(View.GONE);
    }
}
