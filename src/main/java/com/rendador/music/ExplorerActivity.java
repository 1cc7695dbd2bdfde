/*
 * Hosts an ExplorerFragment in the list content area of a MediaListActivity. The same fragment is
 * carried across configuration changes through the retained non-configuration instance, and it is
 * added only when not already attached. Key presses go to the fragment first and fall back to the
 * activity.
 */
package com.rendador.music;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.rendador.basic.RendaDorR;

public class ExplorerActivity extends MediaListActivity
{
	private ExplorerFragment frag;

	@Override
	public void onCreate( Bundle state )
	{
		super.onCreate( state );
		
		// A fragment retained from before a configuration change is reused rather than recreated.
		frag = (ExplorerFragment) getLastCustomNonConfigurationInstance();
		if ( frag == null )
		{
			frag = new ExplorerFragment();
		}
		
		if ( !frag.isAdded() )
		{
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add( getListContentId(), frag, "explorer" );
			ft.commit();
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		return frag;
	}
	
	@Override 
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// The activity handles the key only when the fragment does not.
		return frag.onKeyDown( keyCode, event ) ? true : super.onKeyDown( keyCode, event );
	}

	@Override
	public boolean shouldShowStoragePrompt()
	{
		return false;
	}

	@Override
	public int getContentLayout()
	{
		return RendaDorR.layout.explorer_activity;
	}
}
