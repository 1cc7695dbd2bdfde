/*
 * Base for the music list fragments: it adds the play-all and shuffle-all menu entries and reloads
 * its list when the music folders change. A broadcast receiver is registered in onCreate and
 * unregistered in onDestroy. After the 'com.rendador.android.MusicDirs' action it re-queries the
 * cursor when checkMedia(false) passes.
 */
package com.rendador.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.rendador.RendaDorApp;
import com.rendador.basic.R;
import com.rendador.log.Logger;

public abstract class MusicListFragment extends MediaListFragment implements MusicUtils.Defs {

    private static final Logger log = Logger.getRootLogger();

	protected MusicListActivity activity;
	
	/**
	 * Set only through setMusicList, so it stays null until that is called.
	 */
	private MusicListActivity.MusicList musicList;

	private BroadcastReceiver musicDirListener;
	
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    	
    	// Relies on activity having been set by onAttach, which runs before onCreate.
    	registerMusicDirListener();
    }
    
	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		
		this.activity = (MusicListActivity) act;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);
	}

    public void onDestroy() {
        super.onDestroy();
        
    	if (musicDirListener != null) {
    		try {
    			activity.unregisterReceiver(musicDirListener);
    		} catch (Exception ex) {
    		}
    	}
    }
	
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	
    	MusicUtils.makeStandardMenu(activity, menu, false, true, true);
		
		if (RendaDorApp.getConfig().doFullMenu()) {
			// Ids 19 and 9 must match the cases in onOptionsItemSelected; the order values 200 and
			// 201 keep play-all before shuffle-all.
			int order = 200;
			menu.add(Menu.NONE, 19, order++, R.string.play_all).setIcon(R.drawable.ic_menu_play_all);
			menu.add(Menu.NONE, 9, order++, R.string.shuffle_all).setIcon(R.drawable.ic_menu_shuffle);
		}
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean res = true;
    	
    	switch (item.getItemId()) {
			
			case 9:
				MusicUtils.shuffleAll(activity);
				break;
				
			case 19:
				MusicUtils.playAllSongs(activity);
				break;
				
	        default:
	        	// Any other item goes to the base class, and its result is returned.
	        	res = super.onOptionsItemSelected(item);
	        	break;
    	}
    	
        return res;
    }
    
	protected void registerMusicDirListener() {
		musicDirListener = new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				if (checkMedia(false)) {
					getCursor();
				}
			}
		};
		activity.registerReceiver(musicDirListener, new IntentFilter("com.rendador.android.MusicDirs"));
	}
	
	public void setMusicList(MusicListActivity.MusicList musicList) {
		this.musicList = musicList;
	}
	
	public MusicListActivity.MusicList getMusicList() {
		return musicList;
	}
}
