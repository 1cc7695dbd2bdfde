/*
 * Shows the music browser lists either as action-bar tabs or as a single list. The exact
 * MusicListActivity class builds one tab per MusicList and restores the last selected tab from a
 * stored preference. A subclass named as a list's actClass shows only that list's fragment, with
 * the intent extras as its arguments. That single-list fragment is retained across configuration
 * changes and added again on recreation. Each MusicList keeps one Bundle of fragment arguments,
 * shared by every activity, which is cleared when the list is rebuilt or unselected, or when a
 * single-list activity stops.
 */
package com.rendador.music;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.log.Logger;

public class MusicListActivity extends MediaListActivity {
	private static final Logger log = Logger.getRootLogger();
	
	private MusicList curList;
	private MusicListFragment fragment;
	private boolean hasTabs;
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		ActionBar ab = getSupportActionBar();
		// Non-null only when recreated after a configuration change, carrying the fragment from
		// onRetainCustomNonConfigurationInstance.
		fragment = (MusicListFragment) getLastCustomNonConfigurationInstance();
		
		if (fragment != null) {
			curList = fragment.getMusicList();
			
			// It is added again under its old tag only if the FragmentManager has not already
			// restored it.
			if (! fragment.isAdded()) {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(getListContentId(), fragment, fragment.getTag());
				ft.commit();
			}
		} else {
			Class<? extends MusicListActivity> acls = getClass();
			// Only the exact base class gets tabs; every subclass shows a single list.
			hasTabs = acls == MusicListActivity.class;
			if (hasTabs) {
				ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				
				Intent intent = getIntent();
				// The startSearch extra forces the SONGS tab; otherwise the stored tab name is
				// used, falling back to ARTISTS. A stored name that matches no constant makes
				// valueOf throw, so ARTISTS is used and the bad preference is removed.
				if (intent != null && intent.getBooleanExtra("startSearch", false)) {
					curList = MusicList.SONGS;
				} else {
					try {
						String curTag = AndroidUtil.getStringPref(null, "activeMusicTab", MusicList.ARTISTS.name());
						curList = MusicList.valueOf(curTag);
					} catch (Exception ex) {
						curList = MusicList.ARTISTS;
						AndroidUtil.removePref(null, "activeMusicTab");
					}
				}
			}
			
			for (MusicList ml : MusicList.values()) {
				// Each list visited drops arguments left over from an earlier screen, since its
				// Bundle is shared.
				ml.args.clear();
				if (hasTabs) {
					ActionBar.Tab tab = ab.newTab();
					tab.setText(ml.labelId);
					tab.setTabListener(new MusicTabListener(ml));
					
					boolean selected = ml == curList;
					// Adding the tab marked selected calls its listener's onTabSelected, which
					// shows that list's fragment.
					ab.addTab(tab, selected);
				} else if (ml.actClass == acls) {
					curList = ml;
					Intent intent = getIntent();
					if (intent != null) {
						Bundle extra = intent.getExtras();
						if (extra != null) {
							ml.args.putAll(extra);
						}
					}
					
					fragment = (MusicListFragment) Fragment.instantiate(this, ml.fragClass.getName(), ml.args);
					fragment.setMusicList(ml);
					
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.add(getListContentId(), fragment, ml.name());
					ft.commit();
					
					break;
				}
			}
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Hands the single-list fragment to the next instance; in tab mode nothing assigns it, so
		// it stays null on a first create.
		return fragment;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Only single-list mode clears here; in tab mode onTabUnselected clears each list's
		// arguments.
		if (! hasTabs) {
			curList.args.clear();
		}
	}

	public static enum MusicList {
		ARTISTS(R.string.music_tab_artists, ArtistBrowserFragment.class, ArtistBrowserActivity.class), 
		ALBUMS(R.string.music_tab_albums, AlbumBrowserFragment.class, AlbumBrowserActivity.class), 
		SONGS(R.string.music_tab_songs, TrackBrowserFragment.class, TrackBrowserActivity.class), 
		GENRES(R.string.music_tab_genres, GenreBrowserFragment.class, GenreBrowserActivity.class), 
		PLAYLISTS(R.string.music_tab_playlists, PlaylistBrowserFragment.class, PlaylistBrowserActivity.class), 
		;
		private final int labelId;
		private final Class<? extends MusicListFragment> fragClass;
		private final Class<? extends MusicListActivity> actClass;
		private final Bundle args;
		MusicList(int labelId, Class<? extends MusicListFragment> fragClass, Class<? extends MusicListActivity> actClass) {
			this.labelId = labelId;
			this.fragClass = fragClass;
			this.actClass = actClass;
			this.args = new Bundle();
		}
	};
	
	private class MusicTabListener implements ActionBar.TabListener { 
		private final MusicList musicList;
		private final String tag;
		private Fragment fragment;
		
		/**
		 * Looks up a fragment by the constant's name, the tag both modes use. A fragment the
		 * FragmentManager restored is then reattached rather than duplicated.
		 */
		private MusicTabListener(MusicList musicList) {
			this.musicList = musicList;
			tag = musicList.name();
			
			FragmentManager fm = getSupportFragmentManager();
			fragment = fm.findFragmentByTag(tag);
		}
		
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// A list shown for the first time replaces the container's content; one detached by
			// onTabUnselected is attached again.
			if (fragment == null) {
				fragment = Fragment.instantiate(MusicListActivity.this, musicList.fragClass.getName(), musicList.args);
				ft.replace(getListContentId(), fragment, tag);
			} else if (fragment.isDetached()) {
				ft.attach(fragment);
			}
			
			// Save the active tag so it can be shown the next time the user enters the music area.
			AndroidUtil.setStringPref(null, "activeMusicTab", tag);
		}
		
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (fragment != null) {
				ft.detach(fragment);
			}
			musicList.args.clear();
		}
		
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
