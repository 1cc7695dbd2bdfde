/*
 * Base for these screens. It removes the window title, inflates the layout the subclass names and
 * sets up the shared header. It then applies the intent and any saved state, in that order. The
 * shown title is kept in a field and saved across recreation, so a restored title replaces one
 * taken from the intent. It also supplies the standard options menu.
 */
package com.rendador.rhapsody.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.rendador.RendaDorApp;
import com.rendador.basic.R;
import com.rendador.music.MusicUtils;
import com.rendador.ui.RendaDorActivity;

public abstract class BaseActivity extends RendaDorActivity {
   
    public static final String EXTRA_TITLE = "baTitle";
    private static final String STATE_TITLE = "stBaTitle";
    
    private String title;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects a window feature requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(getContentLayout());
        RendaDorApp.getConfig().initHeader(this);
        
        Intent intent = getIntent();
        if (intent != null) {
            // Subclasses override handleIntent to read their extras. It runs here, after the
            // layout exists but before the rest of the subclass's onCreate.
            handleIntent(intent);
        }
        
        if (savedInstanceState != null) {
        	// Runs after handleIntent, so a saved title wins over the intent's.
        	handleState(savedInstanceState);
        }
    }
    
	protected void handleIntent(Intent intent) {
        String _title = intent.getStringExtra(EXTRA_TITLE);
        if (_title != null) {
            setTitleText(_title);
        }
    }
    
    protected void handleState(Bundle savedInstanceState) {
    	String _title = savedInstanceState.getString(STATE_TITLE);
    	if (_title != null) {
    		setTitleText(_title);
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// Only a title that was actually shown gets saved.
    	if (title != null) {
    		outState.putString(STATE_TITLE, title);
    	}    	
    }
    
    /**
     * If the layout has no title view, nothing is shown and the field keeps its old value, so that
     * title is not saved either.
     */
    protected void setTitleText(String title) {
    	TextView titleView = (TextView) findViewById(R.id.title);
    	if (titleView != null) {
            this.title = title;
    		titleView.setText(this.title);
    		titleView.setVisibility(View.VISIBLE);
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MusicUtils.makeStandardMenu(this, menu, false, true);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Standard items are handled first, and anything else goes to the base activity.
        if (MusicUtils.handleStandardMenu(item, this, null)) {
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Layout resource that onCreate inflates.
     */
    protected abstract int getContentLayout();
}
