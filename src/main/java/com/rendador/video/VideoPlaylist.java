/*
 * Lets the user choose a video category and pick videos, then asks the server for a playlist built
 * from the chosen ids and opens VideoRecActivity with the result. onCreate fills two spinners: one
 * with the VideoType labels, and one with a "top videos" entry for the current type plus a search
 * results entry. Selecting a type stores it in the type field, relabels the first source entry and
 * calls populateSource, so type is set before any source URL is built. onOkClick runs the server
 * request on a new thread and hands the result to handler, which is bound to the thread that
 * created the activity.
 */
package com.rendador.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.rendador.basic.R;
import com.rendador.data.ItemListCursor;
import com.rendador.data.ItemListCursor.DataListener;
import com.rendador.data.ItemListCursorAdapter;
import com.rendador.data.VideoListCursor;
import com.rendador.data.VideoListCursorAdapter;
import com.rendador.log.Logger;
import com.rendador.ui.data.VideoList;
import com.rendador.util.Server;
import com.rendador.widget.SelectItemsActivity;

import java.util.ArrayList;

public class VideoPlaylist extends SelectItemsActivity {
    
    private static final Logger log = Logger.getRootLogger();
    private Server server;
    private ArrayAdapter<String> sourceAdapter;
    private ArrayList<String> sourceLabels;
    private VideoType type;
    private static final int TOP_ITEMS = 0;
    private static final int SEARCH_RESULTS = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        server = Server.getInstance();
        
        Spinner typeSelect = (Spinner) findViewById(R.id.typeSelect);
        ArrayList<String> types = VideoType.getLabels(this);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
                R.layout.header_spinner_item, types);
        typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        typeSelect.setAdapter(typeAdapter);
        typeSelect.setOnItemSelectedListener(typeListener);
        
        Spinner sourceSelect = (Spinner) findViewById(R.id.sourceSelect);
        sourceLabels = new ArrayList<String>(2);
        // At this point the spinner's selected item is the first type's label string; typeListener
        // later replaces this entry using the selected type's label resource.
        sourceLabels.add(getString(R.string.top_videos, typeSelect.getSelectedItem()));
        sourceLabels.add(getString(R.string.search_results));
        sourceAdapter = new ArrayAdapter<String>(this,
                R.layout.header_spinner_item, sourceLabels);
        sourceAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sourceSelect.setAdapter(sourceAdapter);
        sourceSelect.setOnItemSelectedListener(sourceListener);
    }

    private OnItemSelectedListener sourceListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // noop
        }
    };

    private OnItemSelectedListener typeListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The spinner list comes from VideoType.getLabels, which follows values() order, so
            // pos maps straight to a constant, e.g. pos 3 gives TV_SERIES.
            type = VideoType.values()[pos];
            // Only index 0 changes; the search results entry at index 1 stays fixed.
            // notifyDataSetChanged makes the source spinner redraw the new label.
            sourceLabels.set(0, getString(R.string.top_videos, getString(type.getLabel())));
            sourceAdapter.notifyDataSetChanged();
            populateSource();
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // noop
        }
    };
    
    @Override
    protected ItemListCursor getCursor(SelectItemsActivity activity, ListView owner,
			DataListener dataListener, boolean target) {
    	return new VideoListCursor(activity, owner, dataListener, target);
    }
        
    @Override
    protected ItemListCursorAdapter getAdapter(Activity context, ItemListCursor cursor) {
    	return new VideoListCursorAdapter(context, cursor);
    }
    
    @Override
	protected void onListItemClick(int position) {
	}
    
    @Override
    protected int getTitleId() {
        return R.string.create_video_playlist;
    }
    
    @Override
    protected int getHeaderId() {
        return R.string.select_videos_no_data;
    }
    
    @Override
    protected String getSourceDataUrl(String filter, int offset, int limit) {
        // type is set by typeListener, and its toString is the constant name, e.g. "DOCUMENTARY",
        // which is passed as the type filter.
        return server.getVideosUrl(filter, type.toString(), offset, limit);
    }

    @Override
    public String getTargetDataUrl(int offset, int limit) {
        return null;
    }

    @Override
    protected int getDefaultThumbId() {
        return R.drawable.default_artist_list;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.select_videos;
    }
    
    @Override
    protected int getEmptyDataMessage() {
        return R.string.select_videos_no_data;
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // msg.obj is whatever createSessionVideoPlaylist returned; a null or empty list is
            // handled as a failure.
            VideoList videos = (VideoList) msg.obj;
            if (videos != null && videos.size() != 0) {
                Intent intent = new Intent(VideoPlaylist.this, VideoRecActivity.class);
                intent.putExtra(VideoRecActivity.INTENT_DATA, videos);
                // The type travels as its ordinal, and VideoRecActivity turns it back into a
                // constant through VideoType.values().
                intent.putExtra(VideoRecActivity.INTENT_TYPE, type.ordinal());
                startActivity(intent);
                showTargetList();
            }
            else {
                updateFailed = true;
                showTargetError(R.string.server_data_error);
            }
        }
    };
    
    @Override
    protected void onOkClick(final String ids) {
        // Cleared before each request; handler sets it again only when the result is null or
        // empty.
        updateFailed = false;
        showTargetProgress(R.string.getting_recs);
        // Buttons on both lists are turned off when the request starts; either cursor may not
        // exist yet, hence the null checks.
        if (targetCursor != null) targetCursor.setButtonsEnabled(false);
        if (sourceCursor != null) sourceCursor.setButtonsEnabled(false);
        new Thread() {
            public void run() {
                // The server call runs on its own thread, and its result, possibly null, is posted
                // to handler so the UI work happens on the handler's thread.
                VideoList videos = server.createSessionVideoPlaylist(ids, type.toString());
                handler.sendMessage(Message.obtain(handler, 0, videos));
            }
        }.start();
    }
}
