/*
 * Wraps a fragment-capable action-bar activity so that theme setup, the shared activity helper's
 * lifecycle calls, result routing and idle-timeout tracking run around each framework callback.
 * The theme is applied before super.onCreate, and the helper's idle-timeout flag is read again on
 * every onStart and then checked on each user interaction. Starting or finishing any activity from
 * here replaces the transition animation with none.
 */
package com.rendador.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.rendador.RendaDorApp;
import com.rendador.theme.RendaDorTheme;

/**
 * Fragment counterpart of RendaDorActivity with the same lifecycle forwarding. The action bar is
 * always kept.
 */
public class RendaDorFragmentActivity extends SherlockFragmentActivity
                                     implements RendaDorActivityHelper.AdActivity
{
    private final RendaDorActivityHelper helper =
            RendaDorApp.getInstance().getActivityHelper(this);

    private boolean hasIdleTimeout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Applied before super.onCreate so the theme is already in place when the window decor is
    	// created.
    	RendaDorTheme.onActivityCreateSetTheme(this);
    	super.onCreate(savedInstanceState);
        // The action-bar argument is fixed at true here, whereas RendaDorActivity passes the
        // result of its overridable hasActionBar().
        helper.onCreate(savedInstanceState, true);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    public void setTitleText(CharSequence text)
    {
        ActionBar actionBar = getSupportActionBar();
        // The title is changed only when the bar's display options include the title; otherwise
        // the call does nothing.
        if ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0)
            actionBar.setTitle(text);
    }
    
    @Override
	public void setContentView(int layoutResId)
    {
        super.setContentView(layoutResId);
    }

    @Override
	protected void onStart()
    {
        super.onStart();
        helper.onStart();
        // Cached on each start so onUserInteraction can test a field instead of asking the helper
        // on every touch.
        hasIdleTimeout = helper.hasIdleTimeout();
    }

    @Override
	public void onResume()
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
    public void onContentChanged()
    {
        super.onContentChanged();
        helper.onContentChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The helper sees the result first, and the framework handles it only when the helper
        // returns false.
        if (!helper.onActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onUserInteraction()
    {
        if (hasIdleTimeout)
            RendaDorActivityHelper.updateIdleTimeout();
    }

    @Override
    public void startActivity(Intent intent)
    {
        super.startActivity(intent);
        // overridePendingTransition only affects the transition when called right after
        // startActivity or finish, which is why each of these overrides calls it last.
        overrideTransition();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        super.startActivityForResult(intent, requestCode);
        overrideTransition();
    }

    @Override
    public void finish()
    {
        super.finish();
        overrideTransition();
    }

    @Override
    public void finishActivity(int requestCode)
    {
        super.finishActivity(requestCode);
        overrideTransition();
    }

    private void overrideTransition()
    {
        // Passing 0 for both enter and exit animations removes the transition; the call is skipped
        // below API level 5, where the method does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
            overridePendingTransition(0, 0);
    }

    @Override
    public boolean bannerAdsEnabled()
    {
        return true;
    }
}
