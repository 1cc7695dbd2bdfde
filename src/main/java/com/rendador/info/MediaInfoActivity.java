/*
 * Shows information about the currently playing track in action-bar tabs for lyrics, bio, videos,
 * wiki and a Google search, and remembers the last chosen tab in a preference. Starting the
 * activity registers for playback-service connections. When the service connects, the activity
 * adds a music listener and replays the current metadata as a META_CHANGED event. Events that
 * arrive on the binder thread are posted to the UI thread and handled by onMediaEvent. That method
 * stores the SongInfo, toggles the progress view and refreshes the selected tab, or finishes the
 * activity on STOPPED. trackLock keeps track-change handling from interleaving with tab selection.
 */
package com.rendador.info;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.rendador.ServiceListener;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.MetaData;
import com.rendador.log.Logger;
import com.rendador.music.IRendadorPlaybackService;
import com.rendador.music.IMusicListener;
import com.rendador.music.MusicUtils;
import com.rendador.ui.RendaDorFragmentActivity;

public class MediaInfoActivity extends RendaDorFragmentActivity {
	private static final Logger log = Logger.getRootLogger();
    
	/**
	 * Set by svcListener when the service connects and cleared when it disconnects, so it is null
	 * until a connection exists.
	 */
	private IRendadorPlaybackService svc;
	/**
	 * Track id and gsid of the last META_CHANGED that was handled. A repeat event carrying the
	 * same pair is ignored.
	 */
	private long curTid, curGsid;
	private SongInfo info;
	private View progress;
    /**
     * Set by TabFragmentListener.onTabSelected, so it stays null until the first tab is selected.
     */
    private TabFragment curTab;
	private final Object trackLock = new Object();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(RendaDorR.layout.info_view);

		progress = findViewById(R.id.progress);

		// All tabs share the infoContent container. Each constructor looks up an existing fragment
		// by its tag, so fragments the fragment manager restores after recreation are reused
		// rather than duplicated.
		TabFragment[] frags = new TabFragment[] {
				new TabFragment(LyricsFragment.class, "lyrics", R.string.info_lyrics,
						this, R.id.infoContent),
				new TabFragment(BioFragment.class, "bio", R.string.info_bio,
						this, R.id.infoContent),
				new TabFragment(VideosFragment.class, "videos", R.string.info_videos,
						this, R.id.infoContent),
				new TabFragment(WikiFragment.class, "wiki", R.string.info_wiki,
						this, R.id.infoContent),
				new TabFragment(GoogleFragment.class, "google", R.string.info_google,
						this, R.id.infoContent),
               };

		ActionBar bar = getSupportActionBar();

		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Falls back to the first tab's tag, "lyrics", when no preference is stored.
		String lastSel = AndroidUtil.getStringPref(null, "last_info_selection", frags[0].tag);
		
		boolean curSelected = false;
		for(TabFragment frag : frags) {
			ActionBar.Tab tab = bar.newTab();
			
			tab.setText(frag.labelId);
			tab.setTabListener(new TabFragmentListener(frag));

			boolean selected = frag.tag.equals(lastSel);
			curSelected |= selected;
			// Adding a tab with selected true fires TabFragmentListener.onTabSelected, which sets
			// curTab and saves the preference.
			bar.addTab(tab, selected);
		}

		// A stored tag that matches no tab selects the first tab. The preference is removed after
		// that selection, so the value the listener just wrote is cleared too.
		if(!curSelected) {
			bar.selectTab(bar.getTabAt(0));
			AndroidUtil.removePref(null, "last_info_selection");
		}
	}

	public void onStart() {
		super.onStart();

		MusicUtils.addListener(svcListener);
		// The title is set here so it shows the current track even before any music event arrives.
		setTitle();
	}

	public void onStop() {
		super.onStop();

		if(svc != null) {
			try {
				svc.removeMusicListener(musicListener);
			} catch(Exception e) {}
		}
		MusicUtils.removeListener(svcListener);
	}

	private void setTitle() {
		setTitleText(MusicUtils.getCurrentTrackName());
	}

	private final ServiceListener svcListener = new ServiceListener() {
		@Override
		public void onServiceConnected(IRendadorPlaybackService svc) {
			MediaInfoActivity.this.svc = svc;

			try {
				svc.addMusicListener(musicListener);
				// Replays the metadata of the track already playing so the view catches up with
				// the state at connect time.
				onMediaEvent(MusicUtils.MediaEvent.META_CHANGED, svc.getMeta(), null);
			} catch(Exception e) {
				log.error(e);
			}
		}

		@Override
		public void onServiceDisconnected() {
			svc = null;
		}
	};

	private final IMusicListener.Stub musicListener = new IMusicListener.Stub() {
		@Override
		public void onMusicEvent(int inEvent, final MetaData meta, final SongInfo info)
				throws RemoteException {
			// The event crosses the binder as an ordinal into MediaEvent.values(), so both sides
			// must use the same enum order.
			final MusicUtils.MediaEvent event = MusicUtils.MediaEvent.values()[inEvent];
			if(event == MusicUtils.MediaEvent.META_CHANGED || event == MusicUtils.MediaEvent.SONG_INFO || event == MusicUtils.MediaEvent.STOPPED) {
				// This callback runs on a binder thread, so UI work is posted to the main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onMediaEvent(event, meta, info);
					}
				});
			}
		}
	};

	public void setProgress(boolean busy) {
		progress.setVisibility(busy ? View.VISIBLE : View.GONE);
	}

	public SongInfo getInfo() {
		return info;
	}

	private void onMediaEvent(MusicUtils.MediaEvent event, MetaData meta, SongInfo info) {
		if(event == MusicUtils.MediaEvent.SONG_INFO) {
			this.info = info;
			setProgress(false);
			curTab.update();
		} else if(event == MusicUtils.MediaEvent.META_CHANGED) {
			setTitle();
			
			long tid = meta.getTrackId();
			long gsid = meta.getGsid();

			synchronized(trackLock) {
				// Only a change in the track id or the gsid counts as a new track. Without this
				// check, each repeated META_CHANGED would re-request info.
				if(tid != curTid || gsid != curGsid) {
					curTid = tid;
					curGsid = gsid;

					// The info carried by the event may be null. In that case the service is asked
					// synchronously, and if it is still null the progress view stays up until a
					// SONG_INFO event arrives.
					this.info = info;
					if(this.info == null) {
						try {
							this.info = svc.requestInfo();
						} catch(Exception e) {
							log.error(e);
						}
					}

					if(this.info != null) {
						setProgress(false);
						curTab.update();
					} else {
						setProgress(true);
					}
				}
			}
		} else if(event == MusicUtils.MediaEvent.STOPPED) {
			finish();
		}
	}

	/**
	 * Drops cached info for the current track pair and then hands identification to MusicUtils.
	 */
	private void identify() {
		InfoManager.invalidateCache(curTid, curGsid);
		MusicUtils.identify(null, null, this, 30);
	}

	/**
	 * Binds one tab to a fragment that is created lazily. The tag serves both as the
	 * fragment-manager tag and as the stored preference value.
	 */
	private static class TabFragment {
		private final Class<? extends InfoFragment> fragClass;
		private final String tag;
		private final int labelId;
		private final SherlockFragmentActivity activity;
		private final int contentId;
		protected InfoFragment fragment;
		/**
		 * Records whether the fragment implements BackHistory, so onBack can cast it.
		 */
		private boolean hasBack;

		protected TabFragment(Class<? extends InfoFragment> fragClass, String tag, int labelId,
				SherlockFragmentActivity activity, int contentId) {
			this.fragClass = fragClass;
			this.tag = tag;
			this.labelId = labelId;
			this.activity = activity;
			this.contentId = contentId;

			fragment = (InfoFragment)activity.getSupportFragmentManager().findFragmentByTag(tag);
			if(fragment != null)
				hasBack = fragment instanceof BackHistory;
		}

		/**
		 * On first selection the fragment is instantiated and replaces the container. Later
		 * selections reattach the detached instance, which keeps its state.
		 */
		public void onTabSelected(FragmentTransaction ft) {
			if(fragment == null) {
				fragment = (InfoFragment)Fragment.instantiate(activity, fragClass.getName(), null);
				hasBack = fragment instanceof BackHistory;
				ft.replace(contentId, fragment, tag);
			} else if(fragment.isDetached()) {
				ft.attach(fragment);
			}
		}

		public void onTabUnselected(FragmentTransaction ft) {
			// The fragment is detached rather than removed, so the instance is kept for
			// reattachment.
			if(fragment != null) ft.detach(fragment);
			else log.error(getClass(), "onTabUnselected: no fragment");
		}

		public void update() {
			if(fragment != null) fragment.update();
		}

		public boolean onBack() {
			// Returns true only when a BackHistory fragment consumed the Back press.
			return hasBack && fragment != null ? ((BackHistory)fragment).onBack() : false;
		}

		public String toString() {
			return super.toString() + " [" + tag + "]: fragment = " + fragment;
		}
	}

	private class TabFragmentListener implements ActionBar.TabListener {
		private final TabFragment tabFragment;
		
		private TabFragmentListener(TabFragment frag) {
			this.tabFragment = frag;
		}
		
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // curTab is updated before the fragment is attached, so a later SONG_INFO event
            // refreshes this tab.
            curTab = tabFragment;
            
            // Holding the lock keeps fragment creation from interleaving with track-change
            // handling in onMediaEvent.
            synchronized(trackLock) {
                tabFragment.onTabSelected(ft);
            }
            
			AndroidUtil.setStringPref(null, "last_info_selection", tabFragment.tag);
        }

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			tabFragment.onTabUnselected(ft);
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
	}

	/**
	 * Implemented by fragments that keep their own navigation history and can consume Back.
	 */
	public static interface BackHistory {
		public boolean onBack();
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A Back key-down is first offered to the current tab. If the tab doesn't consume it, the
        // default handling runs.
        return (curTab != null && keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_DOWN && curTab.onBack()) || super.onKeyDown(keyCode, event);
    }
}
