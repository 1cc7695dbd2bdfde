/*
 * Fixed app configuration: feature flags returned as constants, the home activity and theme, the
 * now-playing title, and the standard options menu. makeStandardMenu adds items with ids 7, 58, 17
 * and the help id to either an ActionBarSherlock or a platform menu, and handleStandardMenu maps a
 * selected id back to an action such as opening settings, playback, home, help or the sleep timer,
 * or driving playback through MusicUtils.
 */
package com.rendador;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.rendador.basic.R;
import com.rendador.help.Help;
import com.rendador.music.AppSettings;
import com.rendador.music.MediaPlaybackActivity;
import com.rendador.music.MediaPlaybackService;
import com.rendador.music.MusicUtils;
import com.rendador.music.SleepTimer;
import com.rendador.theme.RendaDorTheme;
import com.rendador.ui.RendaDorActivityHelper;
import com.rendador.ui.RendaDorHome;
import com.rendador.ui.ProgressActivity;

/**
 * Rendador Music configuration.
 */
public class Config {
	private static final String SUPPORT_EMAIL = "support@helpdesk.example";

    // Rhapsody
    private static final String RHAPSODY_APP_URL = "market://details?id=com.rhapsody";

    public String getSupportEmail() {
        return SUPPORT_EMAIL;
    }


    // DEFAULT THEME

    public RendaDorTheme.Theme getDefaultTheme() {
        return RendaDorTheme.Theme.THEME_DARK;
    }


    // FEATURES SPECIFIC TO THIS APP

    public boolean doLocalRecs() {
        // Every flag and setting below is a constant return, so behaviour changes only by editing
        // the returned value.
        return true;
    }

    public boolean doTips() {
        return true;
    }


    // FEATURES SPECIFIC TO MUSIC

    public boolean doFullMenu() {
        return true;
    }

    public boolean doIdentify() {
        return true;
    }

    public boolean alwaysShowNowPlaying() {
        return false;
    }


    // RHAPSODY PLAYBACK
    
    public boolean playRhapsodyTracksInApp() {
        return true;
    }

    public String getRhapsodyAppUrl() {
        return RHAPSODY_APP_URL;
    }


    // PLAYBACK

    public boolean useAudioTrackPlayer() {
        return true;
    }


    // HEADER AND BUTTON PANEL
    
    public boolean hasActionBar() {
    	return true;
    }
    
    public boolean hasButtonBar() {
        return true;
    }

    	
    // PLAYER
    
    public boolean hasPlayerStatus() {
    	return true;
    }
    
    public boolean hasPlayerSongContext() {
    	return true;
    }
    
    public boolean hasRecentlyPlayed() {
    	return true;
    }


    // LISTS
    
    public boolean hasAlbumSongCount() {
    	return true;
    }

    public boolean hasTrackAlbumName() {
    	return true;
    }


    // LIST HEADERS
    
    public boolean hasMusicListHeaders() {
    	return false;
    }
    
    public boolean hasAlbumArtistHeader() {
    	return false;
    }
    
    public boolean hasViewAllTracks() {
    	return true;
    }	
    
    public boolean hasPlayAllTracks() {
    	return true;
    }
    
    public boolean playAllTracks() {
    	return false;
    }

    
    // LIST CONTEXT MENU

    public boolean hasPlaylistEdit() {
    	return true;
    }


    // ALBUM ART NOTIFICATION
    
    public boolean hasAlbumArtNotification() {
    	return true;
    }


    // HOME
    
    public RendaDorActivityHelper.IdleConfig getIdleConfig() {
    	// Returns null, so no idle configuration is supplied.
    	return null;
    }
    
    public Class<? extends Activity> getHomeClass() {
    	// Also read by handleStandardMenu to decide where up navigation goes.
    	return RendaDorHome.class;
    }


    public int getMaxShowRateMessage() {
    	return 0;
    }


    public CharSequence getNowPlayingTitle() {
    	// A null selection fails the check below and is returned as null.
    	String selection = MediaPlaybackService.getSelection() ;
    	// For selection key 5, a title such as "RendaDor - Rock" is shown as "Rock". Any other key,
    	// or a title without the prefix, is returned unchanged.
    	if (MediaPlaybackService.getSelectionKey() == 5 && selection != null && selection.startsWith("RendaDor - ")) {
    		selection = selection.substring("RendaDor - ".length());
    	}
    	return selection;
    }

    /**
     * Does nothing for any activity.
     */
    public void showSearch(Activity activity) {
    }


    // STANDARD MENU ITEMS

    public void makeStandardMenu(Activity activity, Menu menu,
                                 boolean hasNowPlaying, boolean hasLibrary,
                                 boolean hasSleepTimer)
    {
    	// Head items count up from 100 and tail items from 300, so Now Playing and Sleep Timer
    	// always sort before Settings and Help; with both head items the orders are 100, 101, 300,
    	// 301, and without Now Playing the timer takes 100.
    	int headOrder = 100;
    	int tailOrder = 300;
        
        // Now Playing
        if (hasNowPlaying && MusicUtils.isValidQueue()) {
        	// Added only when the queue is valid, but hidden while no music is loaded; selecting
        	// id 7 opens the playback screen.
        	menu.add(0, 7, headOrder++, R.string.goto_playback)
                .setIcon(R.drawable.ic_menu_playback)
                .setVisible(MusicUtils.isMusicLoaded());
        }

        // Sleep Timer
        if (hasSleepTimer) {
        	menu.add(0, 58, headOrder++, R.string.sleep_timer)
    		    .setIcon(R.drawable.ic_menu_timer);
        }
    	
        // Settings
        menu.add(0, 17, tailOrder++, R.string.menu_settings)
            .setIcon(android.R.drawable.ic_menu_preferences);        

        // Help
        menu.add(0, MusicUtils.Defs.HELP, tailOrder++, R.string.help_default_title)
            .setIcon(android.R.drawable.ic_menu_help);
    }

    /**
     * Same ids and ordering as the ActionBarSherlock overload, for the platform menu type; both
     * must change together for handleStandardMenu to keep matching.
     */
    public void makeStandardMenu(Activity activity, android.view.Menu menu,
                                 boolean hasNowPlaying, boolean hasLibrary,
                                 boolean hasSleepTimer)
    {
    	int headOrder = 100;
    	int tailOrder = 300;
        
        // Now Playing
        if (hasNowPlaying && MusicUtils.isValidQueue()) {
        	menu.add(0, 7, headOrder++, R.string.goto_playback)
                .setIcon(R.drawable.ic_menu_playback)
                .setVisible(MusicUtils.isMusicLoaded());
        }

        // Sleep Timer
        if (hasSleepTimer) {
        	menu.add(0, 58, headOrder++, R.string.sleep_timer)
    		    .setIcon(R.drawable.ic_menu_timer);
        }
    	
        // Settings
        menu.add(0, 17, tailOrder++, R.string.menu_settings)
            .setIcon(android.R.drawable.ic_menu_preferences);        

        // Help
        menu.add(0, MusicUtils.Defs.HELP, tailOrder++, R.string.help_default_title)
            .setIcon(android.R.drawable.ic_menu_help);
    }

    /**
     * Both public overloads reduce an item to its id and share one dispatcher, so each id behaves
     * the same for either menu type.
     */
    public boolean handleStandardMenu(MenuItem item, Activity activity, Help.Topic helpTopic) {
    	return handleStandardMenu(item.getItemId(), activity, helpTopic);
    }

    public boolean handleStandardMenu(android.view.MenuItem item, Activity activity, Help.Topic helpTopic) {
    	return handleStandardMenu(item.getItemId(), activity, helpTopic);
    }

    /**
     * Returns true when the id is consumed and false for any other id, so the caller can handle it
     * itself.
     */
    private boolean handleStandardMenu(int id, Activity activity, Help.Topic helpTopic) {
    	switch (id) {
        
        // Settings
        case 17:
            AppSettings.show(activity);
            return true;

        // Now Playing
        case 7: {
            Intent intent = new Intent(activity, MediaPlaybackActivity.class);
            // CLEAR_TOP removes activities above an existing playback activity in the task instead
            // of stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            return true;
        }

        // Back to Home (up on action bar)
        case android.R.id.home:
            // Go to home
            Class<? extends Activity> home = getHomeClass();
            // equals compares exact classes, so up from the home activity starts nothing but is
            // still handled, while a subclass of it would relaunch home.
            if (!home.equals(activity.getClass())) {
                Intent intent = new Intent();
                intent.setClass(activity, getHomeClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
            return true;

        // Help
        case 18:
            // Without a topic the item is still consumed but no help is shown.
            if (helpTopic != null) {
        	    Help.show(activity, helpTopic);
            }
            return true;

        // Sleep Timer
        case 58: {
        	Intent intent = new Intent();
        	intent.setClass(activity, SleepTimer.class);
        	activity.startActivity(intent);
        	return true;
        }

        // Consumed without action
        case 60:
            return true;

        /* Music controls */
        case 52:
            // Each playback command delegates to MusicUtils and reports the item as handled
            // whatever the outcome.
            MusicUtils.play();
            return true;
        case 41:
            MusicUtils.pause();
            return true;
        case 53:
            MusicUtils.next();
            return true;
        case 54:
            MusicUtils.prev();
            return true;
        }
    	return false;
    }


    // LIST CONTEXT MENU

    public boolean onCreateContextMenu(Activity activity, ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        // Adds no entries and returns false.
        return false;
    }

    public boolean onContextItemSelected(ProgressActivity activity, android.view.MenuItem item, Object data) {
        // Handles no context item and returns false.
        return false;
    }


    // HEADERS
    
    public void initHeader(Activity activity) {
    }
}
