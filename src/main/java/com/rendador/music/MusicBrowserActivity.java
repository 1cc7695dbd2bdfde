/*
 * Home screen of the music app, with buttons that open the library, videos, explorer, contests,
 * shuffle and the now-playing screen. On a fresh start, onCreate may redirect to the home activity
 * saved in the "home_activity" preference and finish. If a license conversion is pending, that
 * redirect is deferred: a progress view stays up until conversionHandler receives the result. The
 * now-playing button is shown or hidden by updateMenu, which reruns on metadata broadcasts and on
 * service connect and disconnect. The listeners registered in onStart are removed in onStop.
 */
package com.rendador.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.rendador.ui.RendaDorActivity;
import com.rendador.ServiceListener;
import com.rendador.ads.Interstitial;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.contest.ContestListActivity;
import com.rendador.help.Help;
import com.rendador.log.Logger;
import com.rendador.shoutcast.RadioListActivity;
import com.rendador.social.SocialButtonBar;
import com.rendador.basic.RendaDorR;
import com.rendador.util.License;
import com.rendador.widget.OKPrompt;
import com.rendador.widget.Wizard;

public class MusicBrowserActivity extends RendaDorActivity 
implements MusicUtils.Defs,
View.OnClickListener 
{

    private static final Logger log = Logger.getRootLogger();

    /**
     * When false, onCreate hides the people button after wiring it.
     */
    public static final boolean SHOW_PEOPLE_BUTTON = false;

    private static final String STATE_RESTART = "restart";

    /**
     * Intent extra read in onCreate into mediaButton.
     */
    public static final String MEDIA_BUTTON = "button";   
    
    private View homeView;
    private View progressView;
    private TextView progressText;

    private boolean mediaButton = false;
    private View mNowPlayingView;
    
    /**
     * Stays HOME unless displayOtherActivity parses the saved preference; svcListener reads it
     * later to decide on a jump to playback.
     */
    private LaunchActivity la = LaunchActivity.HOME;
    
    /**
     * True only for a fresh start from the widget or a main launch; it makes the finally block in
     * onCreate show the launch interstitial.
     */
    private boolean isLaunch;


    /**
     * Non-null only while a license conversion result is awaited; it is cleared when the result
     * arrives or in onStop.
     */
    private Handler conversionHandler;


    /**
     * Constant names are stored as strings in the "home_activity" preference and parsed with
     * valueOf; HOME matches no branch in displayOtherActivity, so this screen stays.
     */
    private enum LaunchActivity {
    	HOME,
    	MUSIC,
    	EXPLORER,
    	VIDEOS,
    	NOW_PLAYING,
    	PEOPLE
    }
    
    public MusicBrowserActivity() {
    	
    }
    
    @Override
    public void onCreate(Bundle bundle) {
    	super.onCreate(bundle);
    	
    	try {
        
        	final Intent intent = getIntent();
        	
        	// A null bundle means a fresh start rather than a re-creation from saved state, so
        	// only then can this count as a launch.
        	if (bundle == null && intent != null) {
                final boolean isWidget = intent.getBooleanExtra( "widget", false );
                if ( isWidget ) {
                    isLaunch = true;
                } else {
                    final String action = intent.getAction();
                    if ( Intent.ACTION_MAIN.equals( action ) ) {
                        isLaunch = true;
                    }
                }
            }
            // Android requires window features to be requested before setContentView.
            requestWindowFeature( Window.FEATURE_NO_TITLE );
            setContentView( RendaDorR.layout.music_library );

            homeView = findViewById(R.id.home_screen);
            progressText = (TextView)findViewById(R.id.generic_download_progress_text);
            progressView = findViewById(R.id.generic_download_progress_layout);
            
            mNowPlayingView = findViewById(R.id.nowplaying);
            mNowPlayingView.setOnClickListener(this);
            
            License.ConversionStates state = License.getConversionState();
            if (state == License.ConversionStates.REQUIRED || state == License.ConversionStates.STARTED) {
                // show progress until the license conversion reports back
                progressText.setText(R.string.updating_application);
                homeView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                // Created on the main thread, so it handles the conversion result on the UI
                // thread, after which it either redirects and finishes or reveals the home view
                // and detaches itself.
                conversionHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        updateMenu();
                        if (displayOtherActivity(intent)) {
                            finish();
                        } else {
                            homeView.setVisibility(View.VISIBLE);
                            progressView.setVisibility(View.GONE);
                            homeView.getParent().requestLayout();
                            License.unregisterConversionHandler();
                            conversionHandler = null;
                        }
                    }
                };
                // A conversion that has already started only needs the handler attached. A
                // required one is started through a message to the main looper, so convert runs
                // after onCreate returns.
                if (state == License.ConversionStates.STARTED) {
                    License.convert(conversionHandler);

                } else {
                    Handler h = new Handler() {
                        public void handleMessage(Message msg) {
                            License.convert(conversionHandler);
                        }
                    };
                    h.sendEmptyMessage(0);                
                }
            } else {
                // updateMenu must run before displayOtherActivity, because the NOW_PLAYING
                // redirect depends on the now-playing view being visible.
                updateMenu();
    		
                if (displayOtherActivity(intent)) {
                    finish();
                    // Returning early skips the button setup, but the finally block still shows
                    // the interstitial when isLaunch is set.
                    return;
                }

            }
            
            // Make sure volume knob is mapped to music volume
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
            mediaButton =  getIntent().getBooleanExtra(MEDIA_BUTTON,false);
            // Typing on this screen starts a local search.
            setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);	
            
            findViewById(R.id.center_button).setOnClickListener(this);
            findViewById(R.id.music_button).setOnClickListener(this);
            findViewById(R.id.videos_button).setOnClickListener(this);
            findViewById(R.id.shuffle_button).setOnClickListener(this);
            findViewById(R.id.explorer_button).setOnClickListener(this);
            findViewById(R.id.new_music_button).setOnClickListener(this);
            findViewById(R.id.people_button).setOnClickListener(this);
            if (!SHOW_PEOPLE_BUTTON) {
                findViewById(R.id.people_button).setVisibility(View.GONE);
            }
    	
    	} finally {
    	    // Runs on early return and on exceptions too, so a launch always gets the interstitial
    	    // check.
    	    if ( isLaunch ) {
    	        Interstitial.showOnLaunch( this );
    	    }
    	}
    }

    /**
     * Returns true when another screen was started, and callers then finish this one. This only
     * applies to main launches with a saved home-activity preference.
     */
    private final boolean displayOtherActivity(Intent intent) {
        final String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_MAIN)) {
            String launch = AndroidUtil.getStringPref(this, "home_activity", null);
            if (launch != null) {
                Intent launchIntent = null;
                try {
                    // An unparseable name is deleted so it does not fail again, and la keeps its
                    // previous value, HOME on a new instance.
                    la = LaunchActivity.valueOf(launch);
                } catch (Exception ex) {
                    AndroidUtil.removePref(this, "home_activity");
                    log.error("MusicBrowserActivity.displayOtherActivity:",ex);
                }
                // MUSIC and PEOPLE delegate to their button bars and return true without building
                // an intent here.
                if (la == LaunchActivity.MUSIC) {
                    MusicButtonBar.activateTab(this, true);
                    return true;
                } else if (la == LaunchActivity.VIDEOS) {
                    launchIntent = new Intent(this, VideoBrowserActivity.class);
                } else if (la == LaunchActivity.NOW_PLAYING) {
                    if (mNowPlayingView.getVisibility() == View.VISIBLE) {
                        launchIntent = new Intent(this, MediaPlaybackActivity.class);
                    }
                } else if (la == LaunchActivity.EXPLORER) {
                    launchIntent = new Intent(this, ExplorerActivity.class);
                } else if (la == LaunchActivity.PEOPLE) {
                    SocialButtonBar.launchLastSocialActivity( this );
                    return true;
                }
                if (launchIntent != null) {
                    launchIntent.setAction(Intent.ACTION_MAIN);
                    // CLEAR_TOP reuses an existing instance of the target below it in the task
                    // instead of stacking a second one.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(launchIntent);
                    return true;
                }
            }                
        }
        return false;        
    }
   
    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
    	super.onRestoreInstanceState(icicle);
        
    }

    @Override
    protected void onSaveInstanceState(Bundle outcicle) {
    	super.onSaveInstanceState(outcicle);
    	// The restart flag is written here but is not read again in this class.
    	outcicle.putBoolean(STATE_RESTART,true);
    }

	private void updateMenu() {
		// The now-playing button shows when either a valid or a saved queue exists; otherwise it
		// is removed from layout.
		int visibility = (MusicUtils.isValidQueue() || MusicUtils.isSavedQueue()) ? View.VISIBLE : View.GONE;
		mNowPlayingView.setVisibility(visibility);
	}
    public void onStart() {
        super.onStart();
        
        // Registered here and removed in onStop, so updates arrive only while the activity is
        // visible.
        MusicUtils.addListener(svcListener); 
        
        IntentFilter f = new IntentFilter();
        f.addAction("com.rendador.music.metachanged");
        registerReceiver(mStatusListener, new IntentFilter(f));
        
        IntentFilter u = new IntentFilter();
        u.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        u.addAction("com.rendador.intent.action.REMOUNT");
        // Unmount broadcasts carry a file: data URI, and an IntentFilter without a matching data
        // scheme would not match them.
        u.addDataScheme("file");
        registerReceiver(mediaListener,u);
    }
    
    public void onResume() {
        super.onResume();
        // Recovers when the conversion finished while the activity was not receiving the result.
        // The home view is revealed only once the state is NONE or COMPLETED.
        if (homeView.getVisibility() != View.VISIBLE) {
            License.ConversionStates state = License.getConversionState();
            if (state == License.ConversionStates.NONE || state == License.ConversionStates.COMPLETED) {
                homeView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                homeView.getParent().requestLayout();
            }
        }
    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
    	// unregisterReceiver throws if a receiver is not registered; that exception is swallowed
    	// so cleanup continues.
    	try {
            unregisterReceiver(mStatusListener);
            unregisterReceiver(mediaListener);
        } catch (Exception ex) {}
        MusicUtils.removeListener(svcListener);
        // Detaching the handler keeps a late conversion result from acting on a stopped activity.
        License.unregisterConversionHandler(); // in case it is still running
        if (conversionHandler != null) {
            conversionHandler.removeMessages(0);
            conversionHandler = null;
        }
        
        super.onStop();
    }
    
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            updateMenu();
        }
    };
    
    private BroadcastReceiver mediaListener = new BroadcastReceiver() {
		public void onReceive(Context context,Intent intent) {
			// Hides the now-playing button for either action in the filter, without checking which
			// one arrived.
			mNowPlayingView.setVisibility(View.GONE);
		}
    };
    
    private ServiceListener svcListener = new ServiceListener() {
        // Once the service is connected, queue state is refreshed. The NOW_PLAYING redirect is
        // retried here, so it also works if the view was still hidden when onCreate checked.
        public void onServiceConnected(IRendadorPlaybackService ms) {
            updateMenu();
            // go straight to playback when that is the configured home activity
            if (la == LaunchActivity.NOW_PLAYING && mNowPlayingView.getVisibility() == View.VISIBLE) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass( MusicBrowserActivity.this, MediaPlaybackActivity.class );
                startActivity(intent);
                finish();
                return;
            }
        }
        
        public void onServiceDisconnected() {
            updateMenu();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MusicUtils.makeStandardMenu(this,menu,false,false,true);

        // Items get orders 200, 201 and 202, in the sequence added.
        int nextOrder = 200;
        
        menu.add(0, 19, nextOrder++, R.string.play_all).setIcon(RendaDorR.drawable.ic_menu_play_all);
        
        menu.add(0, 22, nextOrder++, R.string.menu_downloads).setIcon(RendaDorR.drawable.ic_menu_downloads);
        menu.add(0, 23, nextOrder++, R.string.menu_rescan).setIcon(RendaDorR.drawable.ic_menu_refresh);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MusicUtils.checkNowPlayingMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Standard items are tried first, so their ids take precedence over the cases below.
        if (MusicUtils.handleStandardMenu(item,this,Help.Topic.LIBRARY)) {
            return true;
        }

        // Ids 19, 22 and 23 match the items added in onCreateOptionsMenu.
        switch (item.getItemId()) {
        case 19:
        	MusicUtils.playAllSongs(this);
            return true;
        case 23:
            AndroidUtil.rescan();
            return true;
        case 22:
            Downloads.show(this);
            return true;
        case 5000:
            startActivity(new Intent(this, ContestListActivity.class));
            return true;
        case 5001:
            // Without a network, an alert prompt is shown instead of the radio list.
            if (!AndroidUtil.hasNetwork()) {
                OKPrompt.show(this,-1,R.string.no_network_title,R.string.no_network_message,true, R.drawable.ic_dialog_alert);
            } else {
                Intent i = new Intent(this,RadioListActivity.class);
                startActivity(i);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Some buttons act directly, such as the wizard, shuffle, music tab and social bar. The others
     * set an intent that is started after the switch.
     */
    public void onClick(View v) {
    	Intent intent = null;
    	switch(v.getId()) {
    	  case R.id.nowplaying:
    		 intent = new Intent(this, MediaPlaybackActivity.class);
    		 break;
    	  case R.id.center_button:
              Wizard.show(this,R.string.overview_title,R.array.overview_pages,-1);
    		  break;
    	  case R.id.shuffle_button:
    		  MusicUtils.shuffleAll(this);
    		  break;
    	  case R.id.videos_button:
    		  intent = new Intent(this, VideoBrowserActivity.class);
    		  break;
    	  case R.id.music_button:
              AndroidUtil.setIntPref(this,"lastHomeSelection",32);
              MusicButtonBar.activateTab(this, false);
    		  break;
    	  case R.id.people_button:
              AndroidUtil.setIntPref(this,"lastHomeSelection",39);
              SocialButtonBar.launchLastSocialActivity( this );
    		  break;
    	  case R.id.new_music_button:
    		  intent = new Intent(this, ContestListActivity.class);
    		  break;	  
    	  case R.id.explorer_button:
              AndroidUtil.setIntPref(this,"lastHomeSelection",33);
    		  intent = new Intent(this, ExplorerActivity.class);
    		  break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

}
