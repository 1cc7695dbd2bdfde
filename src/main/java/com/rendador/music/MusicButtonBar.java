/*
 * Builds the music tab bar, where each Tab ties a button id and label to the activity class it
 * opens. updateButtonBar marks the tab whose class matches the current activity and gives every
 * button a click listener. Clicking a different tab starts that tab's activity, saves its ordinal
 * as "activeTab" and finishes the current screen. activateTab reopens the saved tab, for example
 * from the home screen.
 */
package com.rendador.music;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.pelmevan.util.StackTrace;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.widget.OnOffButton;

public class MusicButtonBar {


    private static Logger log = Logger.getRootLogger();

	public enum Tab {
		ARTISTS(R.id.artisttab,R.string.music_tab_artists,ArtistBrowserActivity.class),
		ALBUMS(R.id.albumtab,R.string.music_tab_albums,AlbumBrowserActivity.class),
		SONGS(R.id.songtab,R.string.music_tab_songs,TrackBrowserActivity.class),
		GENRES(R.id.genretab,R.string.music_tab_genres,GenreBrowserActivity.class),
		PLAYLISTS(R.id.playlisttab,R.string.music_tab_playlists,PlaylistBrowserActivity.class),
		;

		private int     buttonId;
		private int     labelId;
		private Class   cls;
		
		Tab(int id,int labelId,Class cls) {
			this.buttonId = id;
			this.labelId  = labelId;
			this.cls      = cls;
		}
		
		public int getLabelId() {
			return this.labelId;
		}
	}
    
    private static class TabClickListener implements View.OnClickListener {

    	/**
    	 * Static, so it is shared by every listener. It is set by a constructor marked current or
    	 * by activateTab, and a click on this tab does nothing.
    	 */
    	private static Tab   currentTab;

    	private Activity activity;
    	private Tab      tab;
    	
    	TabClickListener(Activity activity,Tab tab, boolean currentTabValue) {
    		this.activity = activity;
    		this.tab      = tab;
            if (currentTabValue) {
                currentTab = tab;
            }
    	}
        
        public void onClick(View v) {
            if (tab != currentTab) {
                activateTab(activity,tab,false);
                // Save changes immediately
                AndroidUtil.setIntPref(null,"activeTab",tab.ordinal());
                // Finishing the current tab screen keeps tab activities from piling up in the back
                // stack.
                activity.finish(); 
            }
        }

        private static void activateTab(Activity activity, Tab tab,boolean home) {
            currentTab = tab;
            Intent intent = new Intent(activity,tab.cls);
            // home is true only from MusicBrowserActivity's redirect, which marks the tab as a
            // main launch; button clicks send PICK.
            intent.setAction(home ? Intent.ACTION_MAIN : Intent.ACTION_PICK);
            // From the playback screen an existing tab instance is brought forward; from the home
            // screen the activities above the target are cleared.
            if (activity instanceof MediaPlaybackActivity) {
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } else if (activity instanceof MusicBrowserActivity) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            activity.startActivity(intent);
        }
    }
    
    public static void updateButtonBar(Activity activity) {
    	
        ViewGroup viewGroup = (ViewGroup)activity.findViewById(R.id.buttonbar);
        if (viewGroup != null) {
            viewGroup.setVisibility(View.VISIBLE);
            for (Tab tab: Tab.values()) {
            	int buttonId = tab.buttonId;
            	View button = activity.findViewById(buttonId);
            	if (button != null) {
            	    // An exact class match, so a subclass of a tab's activity does not mark that
            	    // tab as current.
            	    boolean current = activity.getClass() == tab.cls;
            	    if (button instanceof OnOffButton) {
            	        ((OnOffButton)button).setOn(current);
            	    }
                    button.setOnClickListener(new TabClickListener(activity,tab,current));
            	} else {
                    log.error("MusicButtonBar.updateButtonBar: no view: "+StackTrace.getStackTrace(false));
            	}
            }
        } else {
            log.error("MusicButtonBar.updateButtonBar: no viewgroup: "+StackTrace.getStackTrace(false));
        }
    }

    static Tab getTabPref() {
        // The default is ARTISTS' ordinal 0. A stored value out of range, for example 7 or -1,
        // throws on indexing and falls back to ARTISTS.
        int id = AndroidUtil.getIntPref(null,"activeTab",Tab.ARTISTS.ordinal());
        Tab ret;
        try {
            ret = Tab.values()[id];
        } catch (Exception ex) {
            // If bad, don't keep laying down errors
            ret = Tab.ARTISTS;
        }
        return ret;
    }
    
    static void activateTab(Activity activity, boolean home) {
    	TabClickListener.activateTab(activity,getTabPref(),home);
	}
}
