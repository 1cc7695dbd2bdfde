/*
 * Bottom bar for the social screens that switches between the map, dashboard and top activities
 * and opens the social settings page. The hosting activity must call setButtonState after
 * inflation. That call records the activity the listeners start from and finish, highlights the
 * active button and attaches the navigation listeners. It also saves the state name as the
 * "lastState" preference, which launchLastSocialActivity later reads to reopen the same screen.
 */
package com.rendador.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.music.AppSettings;
import com.rendador.widget.OnOffButton;

public class SocialButtonBar 
	extends LinearLayout 
{

	/**
	 * Constant names are what gets stored in and compared against the "lastState" preference, so
	 * renaming one changes which saved values match.
	 */
	public enum ButtonState {
		MAP,
		DASHBOARD,
		TOP
	}
	
	protected OnOffButton mapBtn;     // "Map" button
	protected OnOffButton dashboardBtn; // "Dashboard" button
	protected OnOffButton topBtn; // "Top" button
	protected OnOffButton settingsBtn; // "Settings" button
	
	private ButtonState myState = ButtonState.MAP;
	
	/**
	 * Null until setButtonState runs, and all four listeners use it, so no click may reach them
	 * before that call.
	 */
	private Activity activity;
	private Context context;
	
	public SocialButtonBar(Context context) {
		super(context);
		this.context = context;		
	}
	
	public SocialButtonBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}	
	
    /**
     * Only the settings button gets its listener here; the other three are wired per state in
     * setButtonState.
     */
    @Override
    protected void onFinishInflate() {    
    	super.onFinishInflate();
		
		mapBtn = (OnOffButton) findViewById(R.id.socialUI_map_btn);
		dashboardBtn = (OnOffButton) findViewById(R.id.socialUI_dashboard_btn);
		topBtn = (OnOffButton) findViewById(R.id.socialUI_top_btn);
		settingsBtn = (OnOffButton) findViewById(R.id.socialUI_settings_btn);
		settingsBtn.setOnClickListener(settingsListener);				
    }
       
	public static void launchLastSocialActivity (Activity activity) {				
		// A missing preference reads as MAP, and any value other than TOP or DASHBOARD also falls
		// through to the map activity.
		String lastSocialState = AndroidUtil.getStringPref(null, "lastState", ButtonState.MAP.name());
		
		if (lastSocialState.equals(ButtonState.TOP.name())) {
			Intent nextIntent = new Intent(activity, SocialTopActivity.class);
			nextIntent.setAction(Intent.ACTION_VIEW);
			activity.startActivity(nextIntent);
			
		} else if (lastSocialState.equals(ButtonState.DASHBOARD.name())) {
			Intent nextIntent = new Intent(activity, SocialDashboardActivity.class);
			nextIntent.setAction(Intent.ACTION_VIEW);
			activity.startActivity(nextIntent);
			
		} else {
			Intent nextIntent = new Intent(activity, UserMap.class);
			nextIntent.setAction(Intent.ACTION_VIEW);
			activity.startActivity(nextIntent);
		}				
	}
	
	private OnClickListener mapListener = new OnClickListener() {
		public void onClick(View v) {			
			Intent nextIntent = new Intent(context, UserMap.class);
			nextIntent.setAction(Intent.ACTION_PICK);
			nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(nextIntent);
			// Finishing the current screen after starting the next keeps tab switches from piling
			// activities up.
			activity.finish();			
		}
	};
	
	private OnClickListener dashboardListener = new OnClickListener() {
		public void onClick(View v) {
			// An exact class match is required, so pressing the dashboard button while already on
			// the dashboard refreshes it in place instead of restarting it.
			if (activity.getClass().equals(SocialDashboardActivity.class)) {
				((SocialDashboardActivity) activity).refresh();
			} else { 			
					Intent nextIntent = new Intent(context, SocialDashboardActivity.class);
					nextIntent.setAction(Intent.ACTION_PICK);
					nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(nextIntent);					
					activity.finish();					
			}
		}
	};
	
	private OnClickListener topListener = new OnClickListener() {
		public void onClick(View v) {
			if (activity.getClass().equals(SocialTopActivity.class)) {
				((SocialTopActivity) activity).refresh();
				
			} else {			
				Intent nextIntent = new Intent(context, SocialTopActivity.class);
				nextIntent.setAction(Intent.ACTION_PICK);
				nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(nextIntent);
				activity.finish();			
			}
		}
	};
	
	private OnClickListener settingsListener = new OnClickListener() {
		public void onClick(View v) {
			Intent settingsAct = new Intent(activity, AppSettings.class);		
			// Passes the social preferences key as the "screen" extra to AppSettings.
			settingsAct.putExtra(
					"screen",
					activity.getString(R.string.prefs_key_social));
			activity.startActivity(settingsAct);
		}
	};
				
	public void setButtonState(Activity activity, ButtonState state) {
		this.activity = activity;
		myState = state;
		AndroidUtil.setStringPref(null, "lastState", state.name());
		
		// All three are switched off first so that exactly one is on after the switch below.
		mapBtn.setOn(false);
		dashboardBtn.setOn(false);
		topBtn.setOn(false);
		
		
		switch (myState) {
			// In MAP state the map button gets no listener here, while DASHBOARD and TOP also
			// attach the active button's own listener, which for those two refreshes the current
			// screen.
			case MAP:
				mapBtn.setOn(true);
				dashboardBtn.setOnClickListener(dashboardListener);
				topBtn.setOnClickListener(topListener);
				break;
			case DASHBOARD:
				dashboardBtn.setOn(true);
				dashboardBtn.setOnClickListener(dashboardListener);
				mapBtn.setOnClickListener(mapListener);
				topBtn.setOnClickListener(topListener);
				break;
			case TOP:
				topBtn.setOn(true);
				mapBtn.setOnClickListener(mapListener);
				dashboardBtn.setOnClickListener(dashboardListener);				
				topBtn.setOnClickListener(topListener);
				break;
		}
	}

}
