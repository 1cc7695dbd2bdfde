/*
 * Acts as a launch trampoline: it starts the screen named in the "home_activity" preference with
 * CLEAR_TOP and then finishes. When the license conversion state is REQUIRED or STARTED,
 * License.convert runs on a background thread first, and the launch waits until a message reaches
 * conversionHandler. onStop unregisters that handler and drops it so that a late result is not
 * handled after the activity stops. Only a fresh ACTION_MAIN start, with no saved state, shows the
 * launch interstitial.
 */
package com.rendador.ui;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rendador.RendaDorApp;
import com.rendador.ads.Interstitial;
import com.rendador.android.AndroidUtil;
import com.rendador.log.Logger;
import com.rendador.music.ExplorerActivity;
import com.rendador.music.MediaPlaybackActivity;
import com.rendador.music.MusicListActivity;
import com.rendador.music.MusicUtils;
import com.rendador.music.VideoBrowserActivity;
import com.rendador.radio.StationListActivity;
import com.rendador.util.License;

public class HomeActivity extends RendaDorActivity {
    
    public static final boolean  SHOW_PEOPLE_BUTTON = false;
    public static final String MEDIA_BUTTON = "button";

    
    private static final Logger log = Logger.getRootLogger();
    private static final String STATE_RESTART = "restart";
    
    private enum LaunchActivity {
        HOME,
        MUSIC,
        EXPLORER, 
        VIDEOS,
        RADIO,
        NOW_PLAYING,
        PEOPLE
    }

    private Handler conversionHandler;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // True only for a fresh start from an ACTION_MAIN intent; it gates
        // Interstitial.showOnLaunch at the end of onCreate.
        boolean updateShortcuts = false;
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (Intent.ACTION_MAIN.equals(action)) {
                    updateShortcuts = true;
                }
            }
        }
        License.ConversionStates state = License.getConversionState();
        if (state == License.ConversionStates.REQUIRED ||
            state == License.ConversionStates.STARTED) {
            // Created on the UI thread, so the launch and finish run there when the conversion
            // thread posts its result.
            conversionHandler = new Handler() {
                public void handleMessage(Message msg) {
                    launchActivity();
                    finish();
                    License.unregisterConversionHandler();
                    conversionHandler = null;
                }  
            };
            // The conversion runs off the UI thread, and this activity stays open until the
            // handler receives a message.
            Thread convertCampaigns = new Thread() {
                public void run() {
                    License.convert(conversionHandler);
                }
            };
            convertCampaigns.start();
        } else {
            launchActivity();
        	finish();
        }
        // Volume keys adjust the music stream while this activity is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        if (updateShortcuts) {
        	Interstitial.showOnLaunch(this);
        }
    }
    
    private void launchActivity() {
        Class<?> cClass = null;
        // Stored name of a LaunchActivity constant; HOME is used when the preference is absent.
        String pref = AndroidUtil.getStringPref(this, "home_activity", LaunchActivity.HOME.name());
        LaunchActivity la;
        try {
            la = LaunchActivity.valueOf(pref);
        } catch(Exception e) {
            la = LaunchActivity.HOME;
            AndroidUtil.removePref(this, "home_activity");
            log.error(getClass(), "launchActivity:", e);
        }        
        switch (la) {
            case MUSIC:
                cClass = MusicListActivity.class;
                break;
            case EXPLORER:
                cClass = ExplorerActivity.class;
                break;
            case VIDEOS:
                cClass = VideoBrowserActivity.class;
                break;
            case RADIO:
                cClass = StationListActivity.class;
                break;
            case NOW_PLAYING:
                // NOW_PLAYING opens the player only when the playback queue is valid; otherwise it
                // uses the configured home class.
                if (MusicUtils.isValidQueue()) {
                    cClass = MediaPlaybackActivity.class;
                } else {
                    cClass = RendaDorApp.getConfig().getHomeClass();
                }
                break;
            case HOME:
            case PEOPLE:
            default:
                cClass = RendaDorApp.getConfig().getHomeClass();
                break;
        }
        Intent intent = new Intent(this, cClass);
        intent.setAction(Intent.ACTION_MAIN);
        // If an instance of the target is already in the task, CLEAR_TOP removes the activities
        // above it instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    
    }
    
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Any non-null saved state makes onCreate skip the ACTION_MAIN check, so a recreated
        // activity does not show the interstitial again.
        state.putBoolean(STATE_RESTART, true);
    }
          
    @Override
    public void onStop() {
    	super.onStop();
        // Removes queued messages with what 0 and drops the handler, so a conversion that ends
        // after stop does not launch a screen.
        License.unregisterConversionHandler();
        if (conversionHandler != null) {
            conversionHandler.removeMessages(0);
            conversionHandler = null;
        }
    }
}
