/*
 * Runs a screen for choosing items between two lists: a target list of items already chosen and a
 * source list filled from a search query. Subclasses supply the cursors, adapters, URLs and
 * strings. The two cursors are linked to each other each time the source list is rebuilt. Typing
 * in the action-bar SearchView schedules a delayed message, and its handler reloads the source
 * only when the trimmed query has changed. Cursor state survives configuration changes through a
 * retained object and process restarts through the saved bundle. OK joins the target items' artist
 * ids into one string for onOkClick.
 */
package com.rendador.widget;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.Artist;
import com.rendador.data.DataCursorListener;
import com.rendador.data.GenericDataCursor;
import com.rendador.data.ImageListActivityBase;
import com.rendador.data.ItemListCursor;
import com.rendador.data.ItemListCursorAdapter;
import com.rendador.data.RetainedCursorData;
import com.rendador.log.Logger;
import com.rendador.util.Web2;

public abstract class SelectItemsActivity extends ImageListActivityBase {

    private static final Logger log = Logger.getRootLogger();
    /**
     * Debounce in milliseconds between the last keystroke and the source reload; each keystroke
     * restarts it.
     */
    private static final int FILTER_TEXT_DELAY = 1000;
    private static final String BUNDLE_SEARCH_TEXT = "searchText";
    private static final String BUNDLE_SEARCH_OPEN = "searchOpen";
    private static final String BUNDLE_TARGET_KEY = "targetCursor";
    /**
     * The last query that actually triggered a source load, compared against the live query so an
     * unchanged query causes no reload. It becomes null when restored from a bundle without the
     * key, and getDataUrl tolerates that.
     */
    private String searchText = "";
    private TextView header;
    private Button okButton;
    /**
     * Set to true by datalistener on every data change and never cleared in this class.
     */
    protected boolean modified;
    private Button cancelButton;
    private SearchView searchView;
    private ItemListCursorAdapter sourceAdapter;
    private ItemListCursorAdapter targetAdapter;
    /**
     * While non-null, Back cancels it instead of leaving, and target status updates show the
     * uploading message.
     */
    protected Web2 uploadWeb;
    private View targetContentArea, targetDownloadProgress;
    private ListView targetListView;
    private TextView targetErrorTextView;
    private TextView targetProgressText;
    /**
     * Back dismisses the target error only when this is true and the error view is visible.
     */
    protected boolean updateFailed;
    /**
     * Holds the instance retained across a configuration change only for the duration of onCreate;
     * see getRetainedCursorData.
     */
    private RetainedData retainedData;
    /**
     * Target cursor state restored once by populateTarget, taken from the retained instance or
     * else the bundle, and cleared after use.
     */
    private RetainedCursorData retainedTargetData;
    protected ItemListCursor targetCursor;
    protected ItemListCursor sourceCursor;
    /**
     * Whether the search action view should be open; it is saved in the bundle and applied to the
     * menu by setSearchState.
     */
    private boolean searchExpanded;
    private MenuItem searchMenu;

    private SearchView.OnQueryTextListener textListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submit is treated as a text change so it goes through the same debounce.
            onQueryTextChange(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Trimmed so that added or removed surrounding spaces don't start a new search.
            String search = newText.trim();
            if (!search.equals(searchText)) {
                if (search.length() != 0) {
                    // Drops any pending reload so that only the last change within the delay wins:
                    // two quick keystrokes produce one load, one second after the second.
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, FILTER_TEXT_DELAY);
                    // Progress shows at once; the handler swaps it back to the list if the query
                    // turns out unchanged.
                    showProgress(0);
                } else {
                    // Clearing the text closes the search view and restores the default header
                    // without reloading the source.
                    searchExpanded = false;
                    searchMenu.collapseActionView();
                    header.setText(getHeaderId());
                }
            }
            return true;
        }
    };
    
    private final  MenuItem.OnActionExpandListener searchMenuListener =
            new MenuItem.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // However the view is collapsed, the header goes back from the search-results
                    // title to the default.
                    header.setText(getHeaderId());
                    return true;
                }
            };
 
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Reads the live query when the message is delivered, not the text that scheduled it.
            String search = searchView.getQuery().toString().trim();
            if (!search.equals(searchText)) {
                searchText = search;
                header.setText(R.string.search_results);
                populateSource();
            } else {
                // The query has returned to the already-loaded text, so this only hides the
                // progress shown by onQueryTextChange.
                showList();
            }
        }
    };

    /**
     * Cursor states of both lists, handed across a configuration change by
     * onRetainNonConfigurationInstance.
     */
    private class RetainedData {
        RetainedCursorData targetData;
        RetainedCursorData sourceData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so that getRetainedCursorData can return the source state if
        // it is called during that call. It is cleared right after, so later calls return null.
        retainedData = (RetainedData) getLastNonConfigurationInstance();

        super.onCreate(savedInstanceState);

        if (retainedData != null) {
            // Retained target state takes precedence; restoreStateFromBundle falls back to the
            // bundle only when this is null.
            retainedTargetData = retainedData.targetData;
            retainedData = null;
        }

        setTitleText(getString(getTitleId()));
        okButton = (Button) findViewById(R.id.okButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);

        header = (TextView) findViewById(R.id.header);
        header.setText(getHeaderId());

        View parent = findViewById(R.id.target_list);
        targetContentArea = parent.findViewById(R.id.content_area);
        targetErrorTextView = (TextView) targetContentArea.findViewById(R.id.error_view);
        targetListView = (ListView) targetContentArea.findViewById(R.id.list_view);
        targetDownloadProgress = (RelativeLayout) parent.findViewById(R.id.generic_download_progress_layout);
        targetProgressText = (TextView) parent.findViewById(R.id.generic_download_progress_text);

        cancelButton.setOnClickListener(cancelClickListener);
        okButton.setOnClickListener(okClickListener);
        // Sets searchText and retainedTargetData, so it must run before the posted population
        // below.
        restoreStateFromBundle(savedInstanceState);
        
        // Queues the population on the main looper so it runs after onCreate returns. The target
        // is built first because populateSource links to targetCursor and would fail on null.
        new Handler() {
        
            public void handleMessage(Message msg) {
                populateTarget();
                populateSource();
            }
        }.sendEmptyMessage(0);
        
    }

    protected void onStart() {
        super.onStart();
        
        // Null until the posted population has run.
        if (targetCursor != null) {
            targetCursor.onStart();
        }
    }

    protected void onStop() {
        super.onStop();

        if (targetCursor != null) {
            targetCursor.onStop();
        }
    }

    public void onDestroy() {
        // Closed before super.onDestroy; it may still be null if the activity ends before
        // population runs.
        if (targetCursor != null) {
            targetCursor.close();
        }
        super.onDestroy();
    }

    public int getParentLayoutId() {
        return R.id.supply_list;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (searchView != null) {
            // searchView exists only after the options menu is created; without it the key is
            // absent and a restore yields null search text.
            outState.putString(BUNDLE_SEARCH_TEXT, searchView.getQuery().toString().trim());
        }

        outState.putBoolean(BUNDLE_SEARCH_OPEN, searchExpanded);

        if (targetCursor != null) {
            // Only the target list's state is written for a process restart; the source list is
            // rebuilt from the saved query.
            outState.putParcelable(BUNDLE_TARGET_KEY, targetCursor.getRetainedData(targetListView));
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Both cursors are required; if either is missing, the base class's retained object is
        // returned instead.
        if (targetCursor != null && sourceCursor != null) {
            RetainedData data = new RetainedData();

            data.targetData = targetCursor.getRetainedData(targetListView);
            data.sourceData = sourceCursor.getRetainedData(listView);
            return data; // retain instance

        } else {
            return super.onRetainNonConfigurationInstance();
        }
    }

    public RetainedCursorData getRetainedCursorData() {
        // Non-null only while onCreate is still inside super.onCreate; after that it always
        // returns null.
        return retainedData != null ? retainedData.sourceData : null;
    }

    private void restoreStateFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            searchText = savedInstanceState.getString(BUNDLE_SEARCH_TEXT);
            searchExpanded = savedInstanceState.getBoolean(BUNDLE_SEARCH_OPEN);

            // When both are present, the retained-instance copy wins over the bundle copy.
            if (retainedTargetData == null) {
                retainedTargetData = (RetainedCursorData) savedInstanceState.getParcelable(BUNDLE_TARGET_KEY);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A new SearchView is made on each menu creation; setSearchState then reapplies the saved
        // open state and query to it.
        searchView = new SearchView(this);
        searchView.setOnQueryTextListener(textListener);
        searchMenu = menu.add(Menu.NONE, 14, 0, R.string.search_title);
        searchMenu.setIcon(RendaDorR.drawable.ic_action_search)
                .setActionView(searchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchMenu.setOnActionExpandListener(searchMenuListener);

        setSearchState();

        return super.onCreateOptionsMenu(menu);
    }

    private void setSearchState() {
        
        if (searchView != null) {
            if (searchExpanded) {
                // Puts back the last loaded query without submitting it, so no reload is scheduled
                // by this alone.
                searchView.setQuery(searchText, false);
                searchMenu.expandActionView();
            } else {
                searchView.setQuery(null, false);
                searchMenu.collapseActionView();
            }
        }
    }

    private void toggleSearch() {
        if (searchMenu != null) {
            // Uses the menu's real state rather than searchExpanded, which a collapse through the
            // menu does not update.
            searchExpanded = !searchMenu.isActionViewExpanded();
            setSearchState();
        }
    }

    protected void populateSource() {

        // Rebuilt on every new query as a source cursor (target is false), sharing datalistener
        // with the target.
        sourceCursor = getCursor(this, listView, datalistener, false);
        sourceAdapter = getAdapter(this, sourceCursor);

        // set the target cursor so it can disable buttons on this list
        targetCursor.setSourceCursor(sourceCursor);
        // Both directions are linked, so this needs populateTarget to have created targetCursor
        // first.
        sourceCursor.setTargetCursor(targetCursor);

        populateList(sourceCursor, sourceAdapter, true, true);
    }

    private void populateTarget() {
        if (targetCursor != null) {
            // The old cursor is closed before replacement; its late callbacks are dropped by the
            // identity checks in targetListCursorListener.
            targetCursor.close();
        }
        targetCursor = getCursor(this, targetListView, datalistener, true);
        targetAdapter = getAdapter(this, targetCursor);

        boolean needReload = true;
        int listPosition = -1;
        int listOffset = 0;
        if (retainedTargetData != null) {
            // One-shot restore: the saved state is cleared so that a later rebuild fetches fresh
            // data.
            targetCursor.restoreRetainedData(retainedTargetData);
            listPosition = retainedTargetData.getRetainedListPosition();
            listOffset = retainedTargetData.getRetainedListOffset();
            retainedTargetData = null;
            needReload = false;
        }

        targetCursor.addCursorListener(targetListCursorListener);
        targetCursor.setStatusHandler(targetWebStatusHandler);

        targetListView.setAdapter(targetAdapter);
        targetListView.setOnScrollListener(targetCursor.getListViewScrollListener());

        // The scroll position is restored only if it still falls within the restored rows; -1
        // means nothing was saved.
        if (listPosition >= 0 && listPosition < targetCursor.getCount()) {
            targetListView.setSelectionFromTop(listPosition, listOffset);
        }

        // Loads when nothing was restored, or when a restored cursor is empty but not marked as
        // having no data. With 0 rows and hasNoDataAvailable false, the inner test is false, so it
        // negates to true and a fetch starts. With 20 restored rows it goes straight to the list.
        if (needReload || !(targetCursor.hasNoDataAvailable() || targetCursor.getCount() != 0)) {
            showTargetProgress(getDownloadingStringId());

            // A true return leaves the progress showing until targetListCursorListener reports. On
            // false, a closed cursor shows the data error, a known-empty one shows the empty
            // message, and otherwise the progress stays.
            if (!targetCursor.extend(500)) {
                if (targetCursor.isClosed()) {
                    showTargetError(R.string.info_data_error);
                } else if (targetCursor.hasNoDataAvailable()) {
                    showTargetError(getEmptyDataMessage());
                }
            }
        } else {
            showTargetList();
        }
    }

    public abstract String getTargetDataUrl(int start, int count);

    public String getDataUrl(int start, int count) {

        // Returns null until a non-empty query has been loaded.
        if (searchText != null && searchText.length() != 0) {
            return getSourceDataUrl(searchText, start, count);
        }
        return null;
    }

    protected void onListItemClick(int itemPosition) {
        // A click on any source row runs the source cursor's button action; the position is not
        // used.
        sourceCursor.buttonAction();
    }

    protected void showTargetList() {
        targetListView.setVisibility(View.VISIBLE);
        targetDownloadProgress.setVisibility(View.GONE);
        targetErrorTextView.setVisibility(View.GONE);

        targetContentArea.requestLayout();
        targetListView.bringToFront();
        if (targetCursor != null) {
            // Row buttons on both lists are re-enabled once the target list is showing.
            targetCursor.setButtonsEnabled(true);
        }
        if (sourceCursor != null) {
            sourceCursor.setButtonsEnabled(true);
        }
    }

    protected void showTargetError(int id) {
        targetListView.setVisibility(View.GONE);
        targetDownloadProgress.setVisibility(View.GONE);
        targetErrorTextView.setVisibility(View.VISIBLE);
        targetErrorTextView.setText(id);
        targetContentArea.requestLayout();
    }

    protected void showTargetProgress(int id) {
        targetListView.setVisibility(View.GONE);
        targetDownloadProgress.setVisibility(View.VISIBLE);
        targetErrorTextView.setVisibility(View.GONE);
        targetProgressText.setText(id);
        // Requests layout on the base container rather than on targetContentArea, unlike the list
        // and error states.
        container.requestLayout();
    }

    protected abstract String getSourceDataUrl(String search, int start, int count);

    protected abstract ItemListCursor getCursor(SelectItemsActivity activity, 
                                                ListView listView, 
                                                ItemListCursor.DataListener datalistener,
                                                boolean target);
    protected abstract ItemListCursorAdapter getAdapter(Activity activity, 
                                                        ItemListCursor cursor);
    protected abstract int getDefaultThumbId();
    
    protected abstract int getEmptyDataMessage();
    
    protected abstract int getTitleId();
    
    protected abstract int getHeaderId();
    
    protected abstract void onOkClick(String selectedIds);


    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener okClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Comma-joined artist ids of every target row in cursor order: rows with ids 7 and 12
            // give "7,12". An empty or missing target gives "". Every target item must be an
            // Artist or the cast throws.
            StringBuilder builder = new StringBuilder();
            if (targetCursor != null && targetCursor.moveToFirst()) {

                builder.append(((Artist) targetCursor.getItem()).getArtistId());
                while (targetCursor.moveToNext()) {
                    builder.append(',').append(((Artist) targetCursor.getItem()).getArtistId());
                }
            }

            onOkClick(builder.toString());
        }
    };
    
    private ItemListCursor.DataListener datalistener = new ItemListCursor.DataListener() {
        public void onDataChanged() {

            // Any data change marks the screen modified and picks the target view from its row
            // count: zero rows show the empty message, otherwise the list.
            modified = true;
            if (targetCursor.getCount() == 0) {
                showTargetError(getEmptyDataMessage());
            } else {
                showTargetList();
            }
        }
    };
    
    protected Web2.StatusHandler targetWebStatusHandler = new Web2.StatusHandler() {
        public void onStatusUpdate(Web2.NetStatus netStatus) {
            // Status updates change the text only while the target progress is visible; otherwise
            // they are ignored.
            if (targetDownloadProgress.getVisibility() == View.VISIBLE) {
                if (netStatus == Web2.NetStatus.NETWORK_ERROR) {
                    targetProgressText.setText(R.string.no_network_title);
                }else {
                    if (uploadWeb != null) {
                       showTargetProgress(R.string.uploading_info);
                    } else {
                        targetProgressText.setText(getDownloadingStringId());
                    }
                }
            }
        }
    };
    
    private final DataCursorListener targetListCursorListener = new DataCursorListener() {
        public void onFetchComplete(GenericDataCursor cursor, int resultSize) {
            // Skips callbacks from a cursor that populateTarget has since replaced.
            if (targetCursor != cursor) 
                return;
            
            // refresh the list views only when new rows arrived
            if (resultSize > 0) {
                targetListView.invalidateViews();
            }
            showTargetList();
        }
        
        public void onStartExtend(GenericDataCursor cursor, int start) {
        }
        
        public void onNoResults(GenericDataCursor cursor) {
            if (targetCursor != cursor) 
                return;
            
            showTargetError(getEmptyDataMessage());
        }
        
        public void onError(GenericDataCursor cursor, int code) {
            
            if (targetCursor != cursor) 
                return;
            
            // Error codes are tested as network, unreachable and no space, in that order; any
            // other code shows the generic data error.
            if (Web2.isNetworkError(code)) {
                showTargetError(R.string.no_network_message);
            } else if (Web2.isUnreachableStatus(code)) {
                showTargetError(R.string.info_server_unreachable);
            } else if (Web2.isNoSpaceStatus(code)) {
                showTargetError(R.string.err_no_space);
            } else {
                showTargetError(R.string.info_data_error);
            }
        }
    };

    

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handled keys return true; any other key goes to super.
        final boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back cancels an active upload instead of leaving the screen.
            if (uploadWeb != null) {
                uploadWeb.cancel();
                return result;
            } else if (updateFailed && targetErrorTextView.getVisibility() == View.VISIBLE) {
                updateFailed = false; // this is really a way to avoid
                                      // re-showing the error msg
                showTargetList();
                return result;
            }
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // The hardware search key opens or closes the search view.
            toggleSearch();
            return result;
        }

        return super.onKeyDown(keyCode, event);
    }
}
