/*
 * Base list activity that hands search-box, progress and key handling to a SearchListManager built
 * in onCreate. Subclasses supply layout ids, the filtered cursor and the list rebuild. The manager
 * calls getCursor(String) from a worker thread, which stores the subclass's cursor in listCursor
 * before initList runs on the UI thread. Starts and finishes through the overridden methods are
 * followed by a reflective overridePendingTransition(0, 0) call when the platform has that method.
 */
package com.rendador.ui.app;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ListView;

import com.rendador.log.Logger;

import java.lang.reflect.Method;

abstract public class SearchListActivity extends ListActivity implements SearchList {
	
	private static final Logger log = Logger.getRootLogger();
	
	protected Activity activity = this;
	
	protected Cursor listCursor;
	
	protected ListView list;
	protected SearchListManager listMgr;
	
	/**
	 * Null when the lookup fails; overrideTransition then does nothing.
	 */
	private static Method overridePendingTransition;

	// looked up by reflection since older platforms lack this method
	static {
		try {
			overridePendingTransition = Activity.class.getMethod( "overridePendingTransition", 
					new Class[] {int.class, int.class} );
		} catch (Exception e) {
		}
	}
    
    abstract protected Cursor getListCursor(String filter);
    abstract public int getContentRes();
    abstract public int getSearchTextRes();
    abstract public int getProgressTextRes();
    abstract public int getProgressRes();
    abstract public int getSearchAreaRes();
	abstract public int getClearRes();
	abstract public void initList();
	
    @Override
    public void onCreate( Bundle sis ) {
    	super.onCreate( sis );

    	// Window features must be requested before setContentView, so both calls come first.
    	requestWindowFeature( Window.FEATURE_NO_TITLE );
    	requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
    	setVolumeControlStream( AudioManager.STREAM_MUSIC );
    	
    	// Content must be set before the manager is built, because its constructor looks up
    	// android.R.id.list and throws when it is absent.
    	setContentView( getContentRes() );

    	// With no saved state, the launching intent's extras seed the manager, so a caller can
    	// pass the "search" text and "searchButton" flag as extras.
    	if (null == sis) {
    		Intent intent = getIntent();
    		if (null != intent) {
    			sis = intent.getExtras();
    		}
    	}
    	
    	listMgr = new SearchListManager(this, this, sis);
    	list = listMgr.getList();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	listMgr.onStart();
    }


	@Override
	public void onSaveInstanceState( Bundle sis ) {
		// The manager writes the trimmed search text and search-button flag, which its constructor
		// reads back after recreation.
		listMgr.onSaveInstanceState(sis);
		super.onSaveInstanceState( sis );
	}


	@Override
	public boolean onKeyDown( int keyCode, KeyEvent evt ) {
		if (listMgr.onKeyDown( keyCode, evt )) {
			return true;
		}
		
		return super.onKeyDown( keyCode, evt );
	}
    
    protected void setProgress( boolean active ) {
    	listMgr.setProgress(active, true, null);
    }
    
    protected void setProgress( boolean active, boolean showList, String msg ) {
    	listMgr.setProgress(active, showList, msg);
    }
    
    protected void initSearch() {
    	listMgr.initSearch();
    }
	
    protected void initSearch(boolean active) {
    	listMgr.initSearch(active);
    }
	
	public void getCursor() {
		listMgr.getCursor();
	}
	
	public void getCursor(String filter) {
		// Runs on the manager's worker thread under its lock; only the cursor is stored here, and
		// initList follows on the UI thread.
		listCursor = getListCursor(filter);
	}

	@Override
	public boolean isBusy() {
		// Always false here, so the manager starts a load for every changed filter unless a
		// subclass overrides this.
		return false;
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overrideTransition();
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overrideTransition();
	}
	
	@Override
	public void finish() {
		super.finish();
		overrideTransition();
	}
	
	@Override
	public void finishActivity(int requestCode) {
		super.finishActivity(requestCode);
		overrideTransition();
	}
	
    private void overrideTransition() {
    	Method override = overridePendingTransition;
    	if (null != override) {
    		try {
    			// Zero for both animation resources disables the transition animation; invocation
    			// errors are ignored.
    			override.invoke( this, 0, 0 );
    		} catch (Exception e) {
    		}
    	}
    }
}
