package com.rendador.data;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.rendador.basic.R;
import com.rendador.basic.RendaDorR;
import com.rendador.help.Help;
import com.rendador.music.MusicUtils;
import com.rendador.ui.RendaDorActivity;
import com.rendador.util.Web2;
import com.rendador.widget.OnOffButton;
import com.rendador.widget.RendaDorListView;

/**
 * Base of the screens that show one paged list of a GenericDataCursor. The layout named by
 * getContentLayoutId holds a content area (content_area) with the list (list_view) and an error
 * text (error_view), plus a progress area (generic_download_progress_layout with the text
 * generic_download_progress_text). Exactly one of list, progress and error is shown at a time.
 * A click on a row moves listCursor to that row before onListItemClick runs, and header rows give
 * negative positions.
 */
public abstract class ImageListActivityBase extends RendaDorActivity {

    private static final int MENU_REFRESH = 41;

    protected RendaDorListView listView;
    protected GenericDataCursor listCursor;
    protected View container;
    protected TextView errorTextView;
    protected Help.Topic helpTopic;

    /**
     * The rows handed over from the previous instance on a configuration change. The next
     * populateList fills its cursor from them instead of fetching, and clears this.
     */
    protected RetainedCursorData retainedCursorData;

    /** True between onResume and onPause. */
    protected boolean visible;

    /** Set in a subclass constructor to make the screen a social screen for the now-playing bar. */
    protected boolean socialMuseFlag;

    /** The user fetch of the social screens; back cancels it while it runs. */
    protected Web2 launchUserWeb;
    /** Set when the user fetch failed and its error is shown; back then returns to the list. */
    protected boolean launchUserFailed;
    /** The song whose info is awaited before it plays, -1 for none. */
    protected long pendingGsid = -1;

    private View progressLayout;
    private TextView progressText;
    private int progressId;
    private boolean closeListCursor;

    /**
     * Keeps the progress text up to date while a fetch waits: a network error shows the
     * no-network title, any other status the downloading text.
     */
    protected Web2.StatusHandler webStatusHandler = new Web2.StatusHandler() {
        public void onStatusUpdate(Web2.NetStatus netStatus) {
            if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) {
                if (netStatus == Web2.NetStatus.NETWORK_ERROR) {
                    progressText.setText(R.string.no_network_title);
                } else {
                    setProgressText(progressId);
                }
            }
        }
    };

    private final DataCursorListener cursorListener = new DataCursorListener() {
        public void onFetchComplete(GenericDataCursor cursor, int resultSize) {
            // Callbacks from a cursor that populateList has replaced are ignored.
            if (cursor != listCursor)
                return;
            if (resultSize > 0) {
                listView.invalidateViews();
            }
            showList();
        }

        public void onNoResults(GenericDataCursor cursor) {
            if (cursor != listCursor)
                return;
            showErrorCondition(getNoInfoMsgId());
        }

        public void onStartExtend(GenericDataCursor cursor, int start) {
        }

        public void onError(GenericDataCursor cursor, int code) {
            if (cursor != listCursor)
                return;
            // Rows already shown stay; only an empty list is replaced by the error.
            if (cursor.getCount() > 0) {
                showList();
            } else if (Web2.isNetworkError(code)) {
                showErrorCondition(R.string.no_network_message);
            } else if (Web2.isUnreachableStatus(code)) {
                showErrorCondition(R.string.info_server_unreachable);
            } else if (Web2.isNoSpaceStatus(code)) {
                showErrorCondition(R.string.err_no_space);
            } else {
                showErrorCondition(R.string.info_data_error);
            }
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header rows come before the cursor rows, so they give negative positions.
            int pos = position - listView.getHeaderViewsCount();
            GenericDataCursor cursor = listCursor;
            if (cursor != null && pos >= 0) {
                if (cursor.isClosed() || !cursor.moveToPosition(pos))
                    return;
            }
            onListItemClick(pos);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (socialMuseFlag) {
            helper.setAsSocialActivity();
        }
        setContentView(getContentLayoutId());

        int parentId = getParentLayoutId();
        View parent = parentId != 0 ? findViewById(parentId) : getWindow().getDecorView();
        container = parent.findViewById(R.id.content_area);
        errorTextView = (TextView) parent.findViewById(R.id.error_view);
        listView = (RendaDorListView) parent.findViewById(R.id.list_view);
        progressLayout = parent.findViewById(R.id.generic_download_progress_layout);
        progressText = (TextView) parent.findViewById(R.id.generic_download_progress_text);

        listView.setOnItemClickListener(itemClickListener);
        registerForContextMenu(listView);

        retainedCursorData = getRetainedCursorData();
    }

    /**
     * The id of the view that holds this screen's list views, 0 for the whole screen.
     */
    public int getParentLayoutId() {
        return 0;
    }

    /**
     * The rows kept by the previous instance across a configuration change, or null.
     */
    public RetainedCursorData getRetainedCursorData() {
        Object last = getLastNonConfigurationInstance();
        return last instanceof RetainedCursorData ? (RetainedCursorData) last : null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        GenericDataCursor cursor = listCursor;
        if (cursor != null && !cursor.isClosed()) {
            return cursor.getRetainedData(listView);
        }
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Shows the cursor in the list. With closeCursor the screen owns the cursor and closes it when
     * it is replaced or the screen is destroyed. The first rows are fetched when forceExtend is
     * set or the cursor is empty, unless rows retained from the previous instance fill it.
     */
    protected void populateList(GenericDataCursor cursor, CursorAdapter adapter,
            boolean closeCursor, boolean forceExtend) {
        setListCursor(cursor, adapter, closeCursor);

        boolean fetch = forceExtend || cursor.getCount() == 0;
        RetainedCursorData retained = retainedCursorData;
        if (retained != null) {
            // Used once; a later populate fetches from the network.
            retainedCursorData = null;
            cursor.restoreRetainedData(retained);
            int listPosition = retained.getRetainedListPosition();
            if (listPosition >= 0 && listPosition < cursor.getCount()) {
                listView.setSelectionFromTop(listPosition, retained.getRetainedListOffset());
            }
            fetch = cursor.getCount() == 0 && !cursor.hasNoDataAvailable();
        }

        if (fetch) {
            showProgress(getDownloadingStringId());
            // false means no fetch started: a closed cursor is an error, an exhausted one has
            // nothing (more) to show.
            if (!cursor.extend()) {
                if (cursor.isClosed()) {
                    showErrorCondition(R.string.info_data_error);
                } else if (cursor.getCount() == 0) {
                    showErrorCondition(getNoInfoMsgId());
                } else {
                    showList();
                }
            }
        } else if (cursor.getCount() == 0) {
            showErrorCondition(getNoInfoMsgId());
        } else {
            showList();
        }
    }

    /**
     * Shows a cursor that already holds its rows, without fetching. The screen owns the cursor as
     * with populateList and closeCursor.
     */
    protected void showList(GenericDataCursor cursor, CursorAdapter adapter) {
        setListCursor(cursor, adapter, true);
        showList();
    }

    private void setListCursor(GenericDataCursor cursor, CursorAdapter adapter, boolean closeCursor) {
        GenericDataCursor old = listCursor;
        if (old != null && old != cursor) {
            old.removeCursorListener(cursorListener);
            if (closeListCursor) {
                old.close();
            }
        }
        listCursor = cursor;
        closeListCursor = closeCursor;
        cursor.removeCursorListener(cursorListener);
        cursor.addCursorListener(cursorListener);
        cursor.setStatusHandler(webStatusHandler);

        listView.setAdapter(adapter);
        listView.setOnScrollListener(cursor.getListViewScrollListener());
    }

    /**
     * Called for a click on a row, with listCursor already on that row. position counts cursor
     * rows; header rows are negative.
     */
    protected void onListItemClick(int position) {
    }

    public void showList() {
        listView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        errorTextView.setVisibility(View.GONE);
        container.requestLayout();
    }

    /**
     * Shows the progress area with the given text; 0 shows it without text.
     */
    public void showProgress(int id) {
        progressId = id;
        listView.setVisibility(View.GONE);
        errorTextView.setVisibility(View.GONE);
        setProgressText(id);
        progressLayout.setVisibility(View.VISIBLE);
        container.requestLayout();
    }

    public void showErrorCondition(int id) {
        listView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        if (id != 0) {
            errorTextView.setText(id);
        } else {
            errorTextView.setText(null);
        }
        errorTextView.setVisibility(View.VISIBLE);
        container.requestLayout();
    }

    private void setProgressText(int id) {
        if (id != 0) {
            progressText.setText(id);
            progressText.setVisibility(View.VISIBLE);
        } else {
            progressText.setVisibility(View.GONE);
        }
    }

    /**
     * Links the list with the controls above and below it for key and trackball focus.
     */
    protected void setNavigationControls(OnOffButton above, OnOffButton below) {
        int listId = listView.getId();
        listView.setNextFocusUpId(above.getId());
        listView.setNextFocusDownId(below.getId());
        above.setNextFocusDownId(listId);
        below.setNextFocusUpId(listId);
    }

    /** Screens that can reload their list return true; they get a Refresh menu item. */
    protected boolean supportsRefresh() {
        return false;
    }

    /** Reloads the list; called by the Refresh menu item. */
    protected void refresh() {
    }

    protected abstract int getContentLayoutId();

    /**
     * The URL of rows start to start + count - 1 for cursors that ask their screen, or null when
     * there is nothing to fetch.
     */
    public String getDataUrl(int start, int count) {
        return null;
    }

    /** The text shown when the list has no rows. */
    protected int getNoInfoMsgId() {
        return R.string.info_missing;
    }

    /** The text shown while rows are fetched. */
    protected int getDownloadingStringId() {
        return R.string.downloading;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (supportsRefresh()) {
            menu.add(0, MENU_REFRESH, 0, R.string.refresh)
                .setIcon(RendaDorR.drawable.ic_menu_refresh);
        }
        MusicUtils.makeStandardMenu(this, menu, !helper.isNowPlayingVisible(), true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_REFRESH) {
            refresh();
            return true;
        }
        if (MusicUtils.handleStandardMenu(item, this, helpTopic)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && handleBackKey()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The screen's own use of the back key: it first cancels a running user fetch, then leaves
     * that fetch's error for the list. Returns whether the key was used.
     */
    protected boolean handleBackKey() {
        if (launchUserWeb != null) {
            launchUserWeb.cancel();
            return true;
        }
        if (launchUserFailed && errorTextView.getVisibility() == View.VISIBLE) {
            launchUserFailed = false;
            showList();
            return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (listCursor != null) {
            listCursor.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (listCursor != null) {
            listCursor.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        GenericDataCursor cursor = listCursor;
        if (cursor != null) {
            cursor.removeCursorListener(cursorListener);
            if (closeListCursor) {
                cursor.close();
            }
        }
        super.onDestroy();
    }
}
