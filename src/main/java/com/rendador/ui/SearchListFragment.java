/*
 * Base list fragment that filters its list by text typed into an action bar search box. Text
 * changes are debounced through a handler. After a one-second pause, the current query becomes
 * lastFilter and getCursor starts a background query on the shared thread pool. That worker keeps
 * re-running until it has caught up with every request counted in the meantime. The cursor, the
 * fetching flag and the counters are shared with the worker under lock. The finished cursor is
 * bound through initList on the handler's thread, where stale cursors are also closed. The filter
 * text and the expanded state carry over through intent extras and saved state.
 */
package com.rendador.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.music.MusicUtils;

/*
 * SearchListFragment is a fragment that contains a single ListView and provides listening for searchView text input fields.
 * It handles typing interrupts and querying a cursor separately from the UI thread.
 */
public abstract class SearchListFragment extends SherlockListFragment {
    /**
     * Key for the filter text, used both as an intent extra and in saved state.
     */
    public static final String INTENT_SEARCH = "search";
    /**
     * onCreate removes this extra from the intent after reading it, so a later read of the same
     * intent does not reopen the search box.
     */
    public static final String INTENT_START_SEARCH = "startSearch";
    public static final String INTENT_SEARCH_OPEN = "searchButton";

    private static final Logger log = Logger.getRootLogger();

    protected Cursor listCursor;
    protected boolean fetching;

    private SearchListActivity activity;
    public ListView list;

    private String lastFilter;

    private boolean searchExpanded;
    private MenuItem searchMenu;
    private SearchView searchView;

    // delay before a changed filter text is searched
    private static final int FILTER_TEXT_DELAY = 1000;

    protected abstract int getContentLayout();
    protected abstract void parseArguments(Bundle args);
    public abstract void initList(Cursor c);
    public abstract Cursor getListCursor(String filterString);
    protected abstract void handleDatabaseError();

    public static class InvalidCursorException extends Exception {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host is a SearchListActivity.
        this.activity = (SearchListActivity) activity;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        Bundle args = null;

        // Intent extras are read first and saved state is laid over them, so a saved filter or
        // open state overrides the intent's values.
        Intent intent = activity.getIntent();
        if (intent != null) {
            args = intent.getExtras();
            intent.removeExtra(INTENT_START_SEARCH);
        }
        if (args == null)
            args = new Bundle();
        if (b != null)
            args.putAll(b);

        lastFilter = args.getString(INTENT_SEARCH);
        if (lastFilter == null) {
            lastFilter = "";
        }

        // The box starts expanded if either the open flag or the start-search extra is set.
        searchExpanded = args.getBoolean(SearchListFragment.INTENT_SEARCH_OPEN) || args.getBoolean(INTENT_START_SEARCH);

        parseArguments(args);
        // The retained instance keeps listCursor and the fetching state across configuration
        // changes, which onStart relies on.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getContentLayout(), container, false);
        
        list = (ListView) view.findViewById(android.R.id.list);
        list.setFastScrollEnabled(true);
        registerForContextMenu(list);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        activity.setFragment(this);

        // There are three cases. With no cursor yet, a query starts. With a query in flight, only
        // progress is shown, and its MSG_INIT_LIST fills the list later. With a finished cursor,
        // the list is bound at once.
        synchronized (lock) {
            if (listCursor == null) {
                getCursor();
            } else if (fetching) {
                setProgress(true);
            } else {
                initList();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (searchMenu != null) {
            // The live expansion state is captured so that onSaveInstanceState and setSearchState
            // reflect what the user left.
            searchExpanded = searchMenu.isActionViewExpanded();
        }
        activity.setFragment(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending filter, close and init messages are discarded. list is nulled so that
        // MSG_INIT_LIST skips binding when there is no view.
        handler.removeCallbacksAndMessages(null);
        list = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Close our cursor
        synchronized (lock) {
            // destroyed tells a still-running query to close its result instead of storing it.
            destroyed = true;
            if (listCursor != null) {
                listCursor.close();
                listCursor = null;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (searchView != null) {
            // Saved under the intent extra's key so that onCreate reads it back into lastFilter.
            outState.putString(SearchListFragment.INTENT_SEARCH, searchView.getQuery().toString().trim());
        }
        outState.putBoolean(SearchListFragment.INTENT_SEARCH_OPEN, searchExpanded);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater infl) {
        if (isSearchEnabled()) {
            searchView = new SearchView(activity);
            searchView.setOnQueryTextListener(textListener);
            searchView.setOnSearchClickListener(openListener);
            searchView.setOnCloseListener(closeListener);

            // 14 is the menu id of the search item.
            searchMenu = menu.add(Menu.NONE, 14, Menu.NONE, R.string.search_title);
            searchMenu.setIcon(RendaDorR.drawable.ic_action_search).setActionView(searchView).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            setSearchState();
        }
    }

    // Set ActionBar search box open/closed
    private void setSearchState() {
        if (searchView != null) {
            if (searchExpanded) {
                // Puts lastFilter back into the box without submitting it.
                searchView.setQuery(lastFilter, false);
                searchMenu.expandActionView();
            } else {
                searchView.setQuery(null, false);
                searchMenu.collapseActionView();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Standard menu handling gets the first chance; only unhandled items reach the superclass.
        return MusicUtils.handleStandardMenu(item, activity, null) || super.onOptionsItemSelected(item);
    }

    // search key toggles the search box
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isSearchEnabled() && keyCode == KeyEvent.KEYCODE_SEARCH) {
            toggleSearch();
            return true;
        }
        return false;
    }

    private void toggleSearch() {
        if (searchMenu != null) {
            // The toggle reads the live expansion state rather than the stored searchExpanded.
            searchExpanded = !searchMenu.isActionViewExpanded();
            setSearchState();
        }
    }

    protected boolean isSearchEnabled() {
        return true;
    }

    /**
     * Guards listCursor, fetching, destroyed and the two query counters, which both the worker
     * thread and the UI thread touch.
     */
    private Object lock = new Object();

    /**
     * Each getCursor call adds one to queryRequests; the worker adds one to queryCompletes per
     * finished query and stops once it has caught up.
     */
    private int queryCompletes;
    private int queryRequests;
    private boolean destroyed;

    /**
     * Hook for subclasses. While it returns true, a changed filter updates lastFilter but neither
     * shows progress nor starts a query.
     */
    public boolean isBusy() {
        return false;
    }

    /**
     * Replaces the current cursor with a new query on lastFilter. A call made while fetching only
     * raises queryRequests, and the running worker then loops again rather than a second worker
     * starting.
     */
    public void getCursor() {
        synchronized (lock) {
            // Close old cursor if it exists
            if (listCursor != null) {
                try {
                    listCursor.close();
                } catch (Exception e) {
                }
                listCursor = null;
            }

            queryRequests++;

            if (!fetching) {
                // Kick off the query thread only if it isn't already running
                setProgress(true);
                fetching = true;
                RendaDorActivity.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Keep from falling behind continually received query requests
                        while (true) {
                            // The query runs outside the lock and reads lastFilter as it is at
                            // that moment.
                            final Cursor c = getListCursor(lastFilter);
                            synchronized (lock) {
                                queryCompletes++;

                                // Done, pass resulting cursor
                                if (queryCompletes >= queryRequests) {
                                    fetching = false;
                                    // After onDestroy, nothing else will close this result, so it
                                    // is closed here.
                                    if (destroyed) {
                                        if (c != null) {
                                            c.close();
                                        }
                                    } else {
                                        listCursor = c;
                                    }
                                    break;
                                }
                            }

                            // Fell behind, tell handler this cursor isn't needed
                            handler.sendMessage(Message.obtain(handler, MSG_CLOSE_CURSOR, c));
                        }

                        // Sent even after destroy; the handler binds only if the view still
                        // exists, but it always hides progress.
                        handler.sendMessage(Message.obtain(handler, MSG_INIT_LIST));
                    }
                });
            }
        }
    }

    private final SearchView.OnQueryTextListener textListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // A submit is treated as a text change, so it also waits out the delay.
            onQueryTextChange(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Only a visible fragment schedules a search. Each change restarts the one-second
            // timer, so fast typing yields one query after the typing pauses.
            if (isVisible()) {
                String filter = newText.trim();
                if (!filter.equals(lastFilter)) {
                    // Filter changed, schedule a delayed search
                    if (!isBusy()) {
                        setProgress(true);
                    }
                    handler.removeMessages(MSG_FILTER_TEXT);
                    handler.sendMessageDelayed(Message.obtain(handler, MSG_FILTER_TEXT), FILTER_TEXT_DELAY);
                }
            }
            return true;
        }
    };

    private final View.OnClickListener openListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Note search expansion when toggled
            searchExpanded = true;
        }
    };

    private final SearchView.OnCloseListener closeListener = new SearchView.OnCloseListener() {

        @Override
        public boolean onClose() {
            searchExpanded = false;
            return false;
        }
    };

    private static final int MSG_FILTER_TEXT = 1;
    private static final int MSG_CLOSE_CURSOR = 2;
    private static final int MSG_INIT_LIST = 3;

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_FILTER_TEXT:
                // Due to onTextChanged delay delivery of inputted text may be rapid,
                // search with whatever the input box currently holds
                if (isVisible()) {
                    // The text is read again rather than taken from the message because it may
                    // have changed during the delay. Unchanged text just hides progress.
                    String filter = searchView.getQuery().toString().trim();
                    if (!filter.equals(lastFilter)) {
                        lastFilter = filter;
                        if (!isBusy()) {
                            getCursor();
                        }
                    } else {
                        // Search text doesn't need re-searching, immediately hide the loading spinner
                        setProgress(false);
                    }
                } else {
                    // Not visible anymore, just hide spinner
                    setProgress(false);
                }
                break;
            case MSG_CLOSE_CURSOR:
                try {
                    ((Cursor) msg.obj).close();
                } catch (Exception e) {
                }
                break;
            case MSG_INIT_LIST:
                // list is null after onDestroyView; progress is hidden either way.
                if (list != null) {
                    initList();
                }
                setProgress(false);
                break;
            }
        }
    };

    /**
     * A null cursor, meaning the query returned null, is reported through handleDatabaseError
     * instead of being bound.
     */
    private void initList() {
        if (listCursor != null) {
            initList(listCursor);
        } else {
            handleDatabaseError();
        }
    }

    protected void setProgress(boolean show) {
        activity.setProgress(show);
    }

    public void clearSearchFilter() {
        if (searchView != null) {
            // Clears the box's text without submitting it.
            searchView.setQuery("", false);
        }
    }

    public String getSearchFilter() {
        return lastFilter;
    }

    /**
     * Delegates to the shared submenu helper in RendaDorActivity.
     */
    protected MenuItem[] addSubMenu(Menu menu, int group, int id, int title, int icon, String[] options, int currentIndex) {
        return RendaDorActivity.addSubMenu(menu, group, id, title, icon, options, currentIndex);
    }

    protected static void setCurMenuItem(MenuItem items[], int currentIndex) {
        RendaDorActivity.setCurMenuItem(items, currentIndex);
    }
}
