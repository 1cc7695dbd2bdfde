/*
 * Shows a waiting screen while an Interstitial of a given AdType is displayed. It closes on a
 * later resume, on a 15-second timeout, or when shutdown is called. show() passes the type as an
 * ordinal in the intent, and onCreate merges saved state with the intent extras. onResume creates
 * and shows the ad only on the first resume. shutdown restores the orientation seen at creation,
 * restarts music for the play-launch types and finishes.
 */
package com.rendador.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.music.MusicUtils;

public class AdWaitActivity extends Activity 
{
	private final static Logger log = Logger.getRootLogger();
	private int message;
	private static final int MSG_SHOW_MSG = 1;
	private TextView progressText;
	private static final String STATE_CALLED = "called";
	private static final String STATE_AD_TYPE = "adType";
	private static final String STATE_STARTING = "starting";
	private static final long SHUTDOWN_DELAY = 15000;
	private AdManager.AdType adType;
	
	private Interstitial ad;
    private Resources res;
    private int orientation;
    private boolean starting;
    private boolean called;
	
	public static void show(Activity activity, AdManager.AdType adType)
	{
		Intent intent = new Intent(activity, AdWaitActivity.class);
		// Sent as an ordinal, which onCreate turns back into an AdType by index.
		intent.putExtra(STATE_AD_TYPE, adType.ordinal());
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivity(intent);
	}
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		starting = true;
		Intent intent = getIntent();
		if(intent != null)
		{
			if(icicle != null)
			{
				// putAll lets intent extras replace saved values with the same key; the called and
				// starting flags come only from saved state.
				icicle.putAll(intent.getExtras());
			}
			else
			{
				icicle = intent.getExtras();
			}
		}
		if(icicle != null)
		{
			try
			{
				// A missing extra reads as -1, and a missing or out-of-range index throws and
				// falls back to STATIC_LAUNCH.
				adType = AdManager.AdType.values()[icicle.getInt(STATE_AD_TYPE, -1)];
			}
			catch(Exception ex)
			{
				log.error("AdWaitActivity.onCreate:", ex);
				adType = AdManager.AdType.STATIC_LAUNCH;
			}
			called = icicle.getBoolean(STATE_CALLED);
			if(icicle.containsKey(STATE_STARTING))
				starting = icicle.getBoolean(STATE_STARTING);
			this.setContentView(R.layout.ad_wait);
			progressText = (TextView)findViewById(R.id.progressText);
			// message is never given another value here, so the delayed text update in onResume
			// never runs.
			message = -1;
			res = getResources();
			Configuration config = res.getConfiguration();
			orientation = config.orientation;
			// Finishes the activity if nothing cancels this within 15 seconds.
			handler.postDelayed(timeoutTask, SHUTDOWN_DELAY);
		}
		else
		{
			log.error("AdWaitActivity.onCreate: no args");
			finish();
		}
	}
	
	public void onResume()
	{
		super.onResume();
		// starting is true only on the first resume after creation or a restore, so any later
		// resume, such as a return from the ad, shuts the activity down.
		if(starting)
		{
			starting = false;
			// called stops a recreated activity from showing a second ad.
			if(!called)
			{
				ad = new Interstitial(this, adType, 0, 0, message, this);
				ad.showAd();
				called = true;
			}
			if(message != -1)
			{
				handler.sendMessageDelayed(handler.obtainMessage(MSG_SHOW_MSG), 2000);
			}		
		}
		else
		{
			shutdown();
		}
	}
	
	public void onPause()
	{
		super.onPause();
		// Any pause makes the next resume close the activity.
		starting = false;
		View frame = this.findViewById(R.id.mainFrame);
		frame.setVisibility(View.GONE);
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		handler.removeCallbacks(timeoutTask);
	}
	
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_AD_TYPE, adType.ordinal());
		outState.putBoolean(STATE_STARTING, starting);
		outState.putBoolean(STATE_CALLED, called);
	}

	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * When the timeout fires, the ad is shut down, then the activity, and the ad is then told it
	 * timed out.
	 */
	private Runnable timeoutTask = new Runnable() {
		public void run() {
			ad.shutdown();
			shutdown();
			ad.timeout();
		}			
	}; 
	
	/**
	 * Called once the ad is up; it cancels the timeout so a long ad is not cut off.
	 */
	public void adLaunched()
	{
		handler.removeCallbacks(timeoutTask);
	}
	
	public void shutdown()
	{
		handler.removeCallbacks(timeoutTask);
		Configuration config = res.getConfiguration();
		// When the orientation differs from the one seen in onCreate, it is locked back to that
		// one, or left unspecified if that one was neither landscape nor portrait.
		if(config.orientation != orientation)
		{
			setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: orientation == Configuration.ORIENTATION_PORTRAIT
						? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
		if(adType == AdManager.AdType.VIDEO_PLAY_LAUNCH && !MusicUtils.isPlaying())
		{
			MusicUtils.play();
		}
		// Both play-launch types restart playback; VIDEO_PLAY_LAUNCH also calls play when nothing
		// is playing.
		if(adType == AdManager.AdType.VIDEO_PLAY_LAUNCH || adType == AdManager.AdType.STATIC_PLAY_LAUNCH)
		{
			MusicUtils.startPlayback(this,null);
		}
		finish();
	}
	
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case MSG_SHOW_MSG:
				progressText.setText(message);
				break;
			}
		}
	};
}
