/*
 * A horizontal bar of four on/off buttons that acts as a tab selector for a user's profile, feeds,
 * library and playlists. After inflation all four buttons share one click listener, which maps the
 * clicked view to a state and hands it to setButtonState. That method lights exactly one button,
 * records the choice in a static field shared by all bars and in a string preference, and notifies
 * the registered callback. setInitialState picks the first state and must run after inflation,
 * since setButtonState uses the buttons.
 */
package com.rendador.social;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.widget.OnOffButton;

public class SocialUserButtonBar extends LinearLayout {

	protected interface UserTabClick {
		void onTabClicked(UserButtonState newState);			
	}

	
	protected enum UserButtonState {
		PROFILE,
		FEEDS,
		LIBRARY,
		PLAYLISTS
	}
	
	/**
	 * Shared by every bar in the process; filled lazily from the preference on the first
	 * setInitialState call that has no explicit state.
	 */
	private static UserButtonState lastState = null;
	
	private UserButtonState myState = UserButtonState.LIBRARY;
	private UserTabClick userTabClick;
	

	protected OnOffButton profileBtn;
	protected OnOffButton feedsBtn;
	protected OnOffButton libraryBtn;
	protected OnOffButton playlistsBtn;

	public SocialUserButtonBar(Context context) {
		super(context);
	}

	public SocialUserButtonBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		profileBtn = (OnOffButton)findViewById(R.id.socialUI_user_profile_btn);
		profileBtn.setOnClickListener(btnListener);			
		feedsBtn = (OnOffButton)findViewById(R.id.socialUI_user_feed_btn);
		feedsBtn.setOnClickListener(btnListener);			
		libraryBtn = (OnOffButton)findViewById(R.id.socialUI_user_artists_btn);
		libraryBtn.setOnClickListener(btnListener);			
		playlistsBtn = (OnOffButton)findViewById(R.id.socialUI_user_playlists_btn);
		playlistsBtn.setOnClickListener(btnListener);			
	}

	public void setInitialState(UserTabClick userTabClick, UserButtonState initialState) {
		if (initialState != null) {
			setButtonState(initialState);			
		} else {
			if (lastState == null) {
				// A missing preference falls back to LIBRARY.
				String lastUserStateStr = AndroidUtil.getStringPref(null, "lastUserState",
					UserButtonState.LIBRARY.name());
				lastState = UserButtonState.valueOf(lastUserStateStr);
			}
			setButtonState(lastState);
		}
		// Assigned only after the state is applied, so choosing the initial state does not notify
		// this callback.
		this.userTabClick = userTabClick;
	}
	
	
	public void setButtonState(UserButtonState newState) {
		myState = newState;
		// The preference is only written when the state differs from the shared last state. The
		// buttons and the listener below are updated either way.
		if (newState != lastState) {
			lastState = newState;
			AndroidUtil.setStringPref(null, "lastUserState", newState.name());
		}
			// Clear all four, then switch on only the one matching the state.
			feedsBtn.setOn(false);
			libraryBtn.setOn(false);
			profileBtn.setOn(false);
			playlistsBtn.setOn(false);
			
			switch(myState) {
			case PROFILE:
				profileBtn.setOn(true);
				break;
			case FEEDS:
				feedsBtn.setOn(true);
				break;
			case LIBRARY:
				libraryBtn.setOn(true);
				break;
			case PLAYLISTS:
				playlistsBtn.setOn(true);
				break;
			}
			
		if (userTabClick != null)
			userTabClick.onTabClicked(newState);
	}
	
	private OnClickListener btnListener = new OnClickListener() {

		public void onClick(View v) {
			// Checked against each button in turn; a view that matches none changes nothing.
			if (v.equals(profileBtn)) {
				setButtonState(UserButtonState.PROFILE);
			}
			if (v.equals(feedsBtn)) {
				setButtonState(UserButtonState.FEEDS);
			}
			if (v.equals(libraryBtn)) {
				setButtonState(UserButtonState.LIBRARY);
			}
			if (v.equals(playlistsBtn)) {
				setButtonState(UserButtonState.PLAYLISTS);
			}			
		}
		
	};


}
