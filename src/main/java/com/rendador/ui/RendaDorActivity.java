package com.rendador.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.rendador.RendaDorApp;
import com.rendador.theme.RendaDorTheme;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base for plain activities. Each lifecycle step runs super first and then the shared helper.
 * Every activity start or finish drops the system transition animation.
 */
public class RendaDorActivity extends SherlockActivity implements RendaDorActivityHelper.AdActivity
{
    /**
     * A single static pool shared by all subclasses. Threads are created as needed and idle ones
     * are reused, so background work keeps running across activity instances.
     */
    protected static final ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Obtained during construction, before onCreate, so the helper exists for every callback
     * below.
     */
    protected final RendaDorActivityHelper helper = RendaDorApp.getInstance().getActivityHelper(this);

    private boolean hasIdleTimeout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// The theme is applied before super.onCreate so the window and action bar are built with
    	// it.
    	RendaDorTheme.onActivityCreateSetTheme(this);
        
        // Read once so that hiding the bar and the helper's setup agree on the same value.
        boolean hasActionBar = hasActionBar();
    	
    	super.onCreate(savedInstanceState);
        // The bar exists only once super.onCreate has set up the window.
        if (!hasActionBar) {
        	getSupportActionBar().hide();
        }
        helper.onCreate(savedInstanceState, hasActionBar);
        
        // Pan the window so the focused field stays visible above the soft keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /** Determines whether this layout uses an action bar **/
    protected boolean hasActionBar() {
    	return true;
    }
    
    public void setTitleText(int id)
    {
        setTitleText(getString(id));
    }

    public void setTitleText(CharSequence text)
    {
        ActionBar actionBar = getSupportActionBar();
        // When the bar is not showing its title the text is silently dropped.
        if ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0)
            actionBar.setTitle(text);
    }

    @Override
	public void setContentView(int layoutResId)
    {
        super.setContentView(layoutResId);
    }
    
    @Override
	public void setContentView(View view)
    {
    	super.setContentView(view);
    }

    @Override
	public void onContentChanged()
    {
        super.onContentChanged();
        helper.onContentChanged();
    }

    @Override
	protected void onStart()
    {
        super.onStart();
        helper.onStart();
        // Cached on each start so onUserInteraction does not query the helper on every touch or
        // key event.
        hasIdleTimeout = helper.hasIdleTimeout();
    }

    @Override
	protected void onResume()
    {
        super.onResume();
    }

    @Override
	protected void onStop()
    {
        super.onStop();
        helper.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        helper.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The helper gets first claim on every result. Super only sees results the helper did not
        // consume.
        if (!helper.onActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Enables or disables showing of dialogs by the activity helper.
     * @param val whether dialogs should be shown
     */
    public void setShowDialogs(boolean val) {
        helper.setShowDialogs(val);
    }
    
    @Override
    public void onUserInteraction()
    {
        if (hasIdleTimeout)
            RendaDorActivityHelper.updateIdleTimeout();
    }

    public static ExecutorService getThreadPool()
    {
        return threadPool;
    }
    
    /**
     * Fills the submenu of the menu item at the given position with checkable items.
     * @param menu the options menu
     * @param menuResId position of the item in the menu
     * @param menuItemResId title resource of the item
     * @param drawableId icon resource of the item
     * @param group group id of the submenu items
     * @param items labels of the submenu items
     * @param cur index of current item in array
     * @return the created submenu items, empty if the item has no submenu
     */
    protected static com.actionbarsherlock.view.MenuItem[] addSubMenu(Menu menu, int menuResId, int menuItemResId,
    		int drawableId, int group, String [] items, int cur) {
    	// menuResId is a position in the menu, not a resource id.
    	MenuItem item = menu.getItem(menuResId);
    	item.setTitle(menuItemResId);
    	item.setIcon(drawableId);
    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	SubMenu subMenu = item.getSubMenu();
    	MenuItem[] menuItems;
    	if (subMenu != null) {
    		subMenu.clear();
    		// Exclusive checkable group, so checking one item unchecks the rest.
    		subMenu.setGroupCheckable(group, true, true);
    		int length = items.length;
    		menuItems = new MenuItem[length];
    		for (int i=0; i < length; ++i) {
    			// Item id and order both equal the array index, so a selected id maps straight
    			// back to items.
    			MenuItem cmdItem = subMenu.add(group, i, i, items[i]);
    			menuItems[i] = cmdItem;
    			cmdItem.setCheckable(true);
    			// A cur outside 0..length-1 leaves nothing checked.
    			if (i == cur) {
    				cmdItem.setChecked(true);
    			}
    		}
    	} else {
    		// Empty rather than null, so callers can loop over the result without a check.
    		menuItems = new MenuItem[0];
    	}
    	return menuItems;
    }
    
    /** Sets the current menu item as checked, all other items unchecked. **/
    protected static void setCurMenuItem(MenuItem[] menuItems, int cur) {
    	// A cur outside the array unchecks every item.
    	for (int i = 0, length = menuItems.length; i < length; ++i) {
			menuItems[i].setChecked(i == cur);
    	}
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

    /**
     * Called right after each start or finish so the next transition is replaced by none (0, 0).
     * The call requires API 5 (ECLAIR).
     */
    private void overrideTransition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
            overridePendingTransition(0, 0);
    }

    /**
     * Banners are on by default; subclasses override this to turn them off.
     */
    public boolean bannerAdsEnabled()
    {
        return true;
    }
}
