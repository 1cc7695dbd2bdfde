/*
 * Drives a filterable list screen. It finds the activity's list, progress and search views, shows
 * or hides the search box from orientation, keyboard and three process-wide preferences, and
 * reloads data as the user types. Text changes are debounced through a Handler, then getCursor
 * starts a worker thread that asks the SearchList for a cursor with lastFilter and posts initList
 * and progress hiding back to the UI thread. The constructor must run after the layout is set, and
 * initSearch before onStart so searchActive is known when visibility is decided.
 */
package com.rendador.ui.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rendador.android.AndroidUtil;
import com.rendador.log.Logger;

public class SearchListManager {
	
	/**
	 * Milliseconds the text must stay unchanged before a filter runs.
	 */
	private static final int FILTER_TEXT_DELAY = 1000;
	private static final int FILTER_TEXT = 100;
	public static final String INTENT_SEARCH = "search";
	public static final String INTENT_SEARCH_BUTTON_ACTIVE = "searchButton";

	private static final Logger log = Logger.getRootLogger();
	
	private static boolean showSearchPort = AndroidUtil.getBooleanPref( 
					null, "search_box_portrait", false);
	private static boolean showSearchLand = AndroidUtil.getBooleanPref( 
					null, "search_box_landscape", false);
	private static boolean showSearchKbdOpen = AndroidUtil.getBooleanPref( 
					null, "search_box_kbd_open", true);

	
	protected boolean isPortrait;
	protected boolean isKbdOpen;
	protected boolean shouldShowSearch;

	protected boolean searchActive;
	private   boolean searchVisible;
	private   boolean searchButtonActive;
	
	/**
	 * Trimmed text of the last applied filter; volatile because the UI thread writes it and the
	 * worker thread in getCursor reads it.
	 */
	protected volatile String lastFilter = "";

	/**
	 * Serializes loads so two worker threads never call searchList.getCursor at once.
	 */
	private final Object cursorLock = new Object();
	
	protected Activity activity;
	protected SearchList searchList;
	
	protected ListView list;
	protected View progress;
	protected TextView progressText;
	private View searchArea;

	protected EditText search;
	protected InputMethodManager imm;
	
	 private Handler handler = new Handler() {
		 public void handleMessage(Message msg) {
			 switch (msg.what) {
			                                                    
			 case FILTER_TEXT:
				 // Example: with "ab" applied, typing "c" then deleting it within a second shows
				 // progress and schedules a message, but the trimmed text "ab" then equals
				 // lastFilter, so only the progress is hidden.
				 String filter = search.getText().toString().trim();
				 if (!filter.equals( lastFilter )) {
					 lastFilter = filter;
					 // When busy, lastFilter is still updated but no load starts, so the new
					 // filter is picked up only by a later getCursor call.
					 if (!searchList.isBusy()) {
						 getCursor();
					 }
				 } else {
					 setProgress( false );
				 }
				 break;
			 }
		 }
	 };

	protected TextWatcher searchWatcher = new TextWatcher() {
		
		@Override
		public void afterTextChanged( Editable text ) {
			String filter = text.toString().trim();
			if (!filter.equals( lastFilter )) {
				if (!searchList.isBusy()) {
					setProgress( true );
				}
				
				// debounce: only filter once typing pauses
				handler.removeMessages( FILTER_TEXT );
				handler.sendMessageDelayed( handler.obtainMessage( FILTER_TEXT ), FILTER_TEXT_DELAY );
			}
		}
		
		@Override
		public void beforeTextChanged( CharSequence s, int start, int count, int after ) {		
		}

		@Override
		public void onTextChanged( CharSequence s, int start, int before, int count ) {			
		}
	};
	
	public SearchListManager(Activity activity, SearchList searchList, Bundle sis) {
    	this.activity = activity;
    	this.searchList = searchList;
    	
    	Configuration cfg = activity.getResources().getConfiguration();
    	
    	isPortrait = cfg.orientation == Configuration.ORIENTATION_PORTRAIT;
    	isKbdOpen = cfg.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    	
    	list = (ListView)activity.findViewById( android.R.id.list );
    	if (null == list) {
    		throw new RuntimeException("no list view in activity");
    	}
    	list.setOnCreateContextMenuListener( activity );
    	
		progress = activity.findViewById( searchList.getProgressRes() );
		progressText = (TextView)activity.findViewById( searchList.getProgressTextRes() );
		searchArea = activity.findViewById( searchList.getSearchAreaRes() );
		
		
		if (null != sis) {
			// Only lastFilter is seeded here; the search EditText is not looked up until
			// initSearch.
			String search = sis.getString( INTENT_SEARCH );
			if (null != search) {
				setFilter( search );
			}
			
			// A missing key reads as false.
			searchButtonActive = sis.getBoolean( INTENT_SEARCH_BUTTON_ACTIVE );
		}
    }
    
    public void getCursor() {

    	// The load runs off the UI thread, one at a time, and reads lastFilter when it starts;
    	// list rebuild and progress must go back to the UI thread.
    	Thread thread = new Thread() {
    		public void run() {
    			// A thread started while another load runs waits here, then reads whatever
    			// lastFilter holds by then.
    			synchronized (cursorLock) {
    				searchList.getCursor( lastFilter );

    				activity.runOnUiThread( new Runnable() {
    					@Override
    					public void run() {
    						searchList.initList();
    						setProgress( false );
    					}
    				});
    			}
    		}
    	};
    	thread.start();
    }

	public void setProgress( boolean active ) {
		setProgress( active, true, null );
	}
	
	public void setProgress( boolean active, boolean showList, String text ) {
		int vis;
		
		if (showList) {
			vis = View.VISIBLE;
		} else {
			vis = View.INVISIBLE;
		}
		
		// INVISIBLE rather than GONE keeps the list's space in the layout while it is hidden.
		list.setVisibility( vis );
		
		if (null != progress) {
			
			if (active) {
				vis = View.VISIBLE;
			} else {
				vis = View.GONE;
			}
			
			progress.setVisibility( vis );

			// Progress text is only touched when the progress view exists; null text hides it.
			if (null != progressText) {
				if (null == text) {
					progressText.setVisibility( View.GONE );
				} else {
					progressText.setText(text);
					progressText.setVisibility( View.VISIBLE );
				}
			}
		}
	}
	
	public void initSearch() {
		initSearch( true );
	}
	
	public void initSearch(boolean active) {
    	int res = searchList.getSearchTextRes();
		search = (EditText)activity.findViewById( res );
		
		// Search counts as inactive when the layout has no search field, even if active is true.
		searchActive = active && (null != search);
		
		if (searchActive) {
			imm = (InputMethodManager)activity.getSystemService( Context.INPUT_METHOD_SERVICE );
			// The soft keyboard starts hidden; it is shown only when the search key opens the box.
			imm.hideSoftInputFromWindow( search.getWindowToken(), 0 );
	    	
			search.addTextChangedListener( searchWatcher );
			res = searchList.getClearRes();
			Button clear = (Button)activity.findViewById( res );
			clear.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {
					// Emptying the text goes through searchWatcher, so a filtered list reloads
					// unfiltered after the delay.
					search.setText( "" );
				}
			});

		} else {
			View searchArea = activity.findViewById( searchList.getSearchAreaRes() );
			if (null != searchArea) {
				searchArea.setVisibility( View.GONE );
			}
		}
		activity.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
    }
	
    public void onStart() {
		if (null != searchArea) {
			// Example: landscape with an open hardware keyboard and default preferences gives
			// false || (true && true) = true, so the box shows if search is active.
			shouldShowSearch = (isPortrait ? showSearchPort : showSearchLand) ||
									 (isKbdOpen && showSearchKbdOpen );
			// A box opened by the search key, including one restored from saved state, stays
			// visible whatever the preferences and searchActive say.
			if (searchButtonActive) {
				searchVisible = true;
			} else {
				searchVisible = shouldShowSearch && searchActive;
			}
			searchArea.setVisibility( searchVisible ? View.VISIBLE : View.GONE );
		}
    }
    
    public boolean onKeyDown( int keyCode, KeyEvent evt ) {
		if (searchActive) {
			// Typing moves focus to the search field and replays the key there, so the user can
			// start filtering straight from the list.
			if (evt.isPrintingKey()) {
				search.requestFocus();
				search.onKeyDown( keyCode, evt );
				return true;
			} else switch (keyCode) {
			
			case KeyEvent.KEYCODE_SEARCH:
				// search key toggles the search box unless it is always shown
				if (!shouldShowSearch && searchVisible) {
					imm.hideSoftInputFromWindow( search.getWindowToken(), 0 );
					activity.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
					searchArea.setVisibility( View.GONE );
					// Clearing the text triggers the watcher, so a filtered list returns to
					// unfiltered after the delay.
					search.setText( "" );
					searchButtonActive = false;
					searchVisible = false;
				} else {
					if (!searchVisible) {
						searchArea.setVisibility( View.VISIBLE );
						searchVisible = true;
					}
					
					search.requestFocus();
					imm.showSoftInput( search, 0 );
					searchButtonActive = true;
				}
				return true;
			}
		}
		// Other keys, and every key when search is inactive, are left to the activity.
		return false;
    }
    
    public void setFilter( String filter ) {
    	lastFilter = filter;
    }

	public String getFilter() {
		return lastFilter;
	}
    
	public void onSaveInstanceState(Bundle sis ) {
		if (null != search) {
			// Stored under the same keys the constructor reads, so the filter and toggle state
			// survive recreation.
			sis.putString( INTENT_SEARCH, search.getText().toString().trim());
		}
		sis.putBoolean( INTENT_SEARCH_BUTTON_ACTIVE, searchButtonActive );
	}
	
    public ListView getList() {
    	return list;
    }
    
	public boolean isSearchActive() {
		return searchActive;
	}
	
	public void clearSearchText() {
		// lastFilter is cleared first so the watcher sees the empty text as unchanged and
		// schedules no reload; the caller must reload the list itself.
		lastFilter = "";
		if (null != search) {
			search.setText( "" );
		}
	}
	
	/**
	 * These preferences are static, so a change applies to every manager the next time its onStart
	 * runs.
	 */
	public static void setShowSearchPort(boolean value) {
		showSearchPort = value;
	}
	
	public static void setShowSearchLand(boolean value) {
		showSearchLand = value;
	}

	public static void setShowSearchKbdOpen(boolean value) {
		showSearchKbdOpen = value;
	}

	public static boolean isShowSearchPort() {
		return showSearchPort;
	}
	
	public static boolean isShowSearchLand() {
		return showSearchLand;
	}

	public static boolean isShowSearchKbdOpen() {
		return showSearchKbdOpen;
	}
}
