/*
 * Shows a social dashboard that switches between an event feed and one of three user lists
 * (followed users, followers, recommended), each loaded through a paging cursor built in populate.
 * On a fresh start the current mode and the chosen user list come from string preferences, on
 * recreation from the saved bundle, and an intent extra can then override the mode; setViewMode
 * writes each mode change back to preferences. Button clicks and the drop-down selection list go
 * through setViewMode, which sets button states and hides the drop-down, and then through
 * populate, which builds a new cursor and adapter. getDataUrl builds each page's URL for the
 * current mode, and onReturnedUserData patches the user list after a profile screen returns.
 */
package com.rendador.social;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.log.Logger;
import com.rendador.widget.JustWideEnoughListView;
import com.rendador.widget.OnOffButton;
import com.rendador.widget.OnOffButtonListAdapter;

import java.util.ArrayList;

public class SocialDashboardActivity extends SocialListActivityBase implements SocialEventListCursorAdapter.EventListThumbListener, JustWideEnoughListView.OnMeasureCallback {
	/**
	 * Row limit handed to each list cursor built in populate.
	 */
	public static final int MAX_SIZE = 1000;
	public static final String BUNDLE_MODE = "dashboardMode";
	public static final String BUNDLE_USER_MODE = "dashboardUserMode";
	/**
	 * Static, so the selection button and the selection list items share one on/off group across
	 * all instances of this activity.
	 */
	private static OnOffButton.ButtonGroup selectionGroup = new OnOffButton.ButtonGroup();
	private static final Logger log = Logger.getRootLogger();
	private SocialButtonBar bbar;
	private View dropContainer;
	private JustWideEnoughListView sortSelectionList;
	private OnOffButton eventsBtn;
	private OnOffButton usersBtn;
	private OnOffButton selectionBtn;
	/**
	 * mode is what the list shows; userMode remembers which user list the users and selection
	 * buttons refer to, and keeps its value while mode is EVENTS.
	 */
	private DashboardMode mode = DashboardMode.RECOMMENDED;
	private DashboardMode userMode = DashboardMode.RECOMMENDED;
	private SocialServer server;
	private SocialEventListCursor eventCursor;
	private SocialUserListCursor userCursor;
	private Resources res;
	private OnOffButtonListAdapter userSelectionListAdapter;
	/**
	 * Stays false until the deferred first populate in onCreate has run, so refresh calls before
	 * then do nothing.
	 */
	private boolean canRefresh;
	
	/**
	 * Selection list positions map to DashboardMode ordinals shifted by one, because EVENTS
	 * (ordinal 0) is not in the list: position 0 gives FOLLOWEES, position 2 gives RECOMMENDED.
	 */
	private final OnOffButtonListAdapter.SelectedPositionListener selectionListClickListener = new OnOffButtonListAdapter.SelectedPositionListener() {
		public void positionClicked(int position) {
			userMode = DashboardMode.getItemFromOrdinal(position+1);
			setViewMode(userMode, false);
			AndroidUtil.setStringPref(null,BUNDLE_USER_MODE,userMode.name());
			// Re-enables the selection button, which was disabled while the drop-down was open.
			selectionBtn.setEnabled(true);
			populate();
		}
	};	
	
	private View.OnClickListener onClicklistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.equals(eventsBtn)) {
				setViewMode(DashboardMode.EVENTS, false);
				populate();
			}
			else if (v.equals(usersBtn)) {
				// Switches to the user list currently selected in the drop-down, using the same
				// position-plus-one mapping.
				int position = userSelectionListAdapter.getSelectedPosition();
				setViewMode(DashboardMode.getItemFromOrdinal(1 + position), false);
				selectionBtn.setEnabled(true);
				populate();
			}
			else if (v.equals(selectionBtn)) {
				// Opens the drop-down and disables the selection button until a choice is made or
				// Back closes it. The forced layout passes make the list be measured again and
				// placed against the button.
				dropContainer.setVisibility(View.VISIBLE);
				sortSelectionList.forceLayout();
				selectionBtn.forceLayout();
				selectionBtn.setEnabled(false);
				container.requestLayout();
				container.invalidate();
			}
		}
	};
	
	/**
	 * Ordinal order matters: EVENTS must stay first, because the selection list, onCreate and
	 * setViewMode map list positions 0 to 2 onto ordinals 1 to 3. EVENTS has no label resource and
	 * no related-user type.
	 */
	public enum DashboardMode {
		EVENTS(-1,null),
		FOLLOWEES(R.string.dashboard_following,SocialServer.RelatedUserType.FOLLOWEES),
		FOLLOWERS(R.string.dashboard_followers,SocialServer.RelatedUserType.FOLLOWERS),
		RECOMMENDED(R.string.dashboard_recommended,SocialServer.RelatedUserType.RECOMMENDED);
		
		private int resid;
		private SocialServer.RelatedUserType type;
		
		DashboardMode(int resid, SocialServer.RelatedUserType type) {
			this.resid = resid;
			this.type = type;
		}
		
		protected int getResourceId() { return resid; }
		protected SocialServer.RelatedUserType getType() { return type; }
		/**
		 * Indexes values() directly, so an ordinal outside 0 to 3 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		protected static DashboardMode getItemFromOrdinal(int ordinal) { return values()[ordinal]; }
	}
	
	public SocialDashboardActivity() {
		socialMuseFlag = true;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();

        bbar = (SocialButtonBar) findViewById(R.id.socialUI_buttonbar);
        bbar.setButtonState(this, SocialButtonBar.ButtonState.DASHBOARD);
        
        dropContainer = findViewById(R.id.socialUI_drop_container);
        sortSelectionList = (JustWideEnoughListView) findViewById(R.id.socialUI_sort_list);
        
        eventsBtn = (OnOffButton) findViewById(R.id.socialUI_dashboard_events_btn);
        eventsBtn.setOnClickListener(onClicklistener);
        usersBtn = (OnOffButton) findViewById(R.id.socialUI_dashboard_users_btn);
        usersBtn.setOnClickListener(onClicklistener);
        selectionBtn = (OnOffButton) findViewById(R.id.socialUI_user_selection_btn);
        selectionBtn.setOnClickListener(onClicklistener);
        selectionBtn.setOn(true);
        
        // One label per user mode, skipping EVENTS, so list position i holds the label of ordinal
        // i+1.
        int userModeCount = DashboardMode.values().length - 1;
        ArrayList<String> listItems = new ArrayList<String>(userModeCount);
        for (int i = 0; i < userModeCount; i++) {
        	String s = res.getString(DashboardMode.values()[i + 1].getResourceId());
        	listItems.add(s);
        }
        userSelectionListAdapter = new OnOffButtonListAdapter(this,R.layout.on_off_button_list_item,listItems,selectionListClickListener );
        sortSelectionList.setAdapter(userSelectionListAdapter);
        userSelectionListAdapter.setButtonGroup(selectionGroup,sortSelectionList);  
        sortSelectionList.setCallback(this);
        
        server = SocialServer.getSocialServer();
        int modeOrdinal;
       
        // A fresh start reads mode names from preferences, with RECOMMENDED as the default for
        // both. If valueOf can't match a name, it throws and the modes reset to EVENTS and
        // RECOMMENDED. A recreated activity instead uses the ordinals saved in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
        	String modeStr = AndroidUtil.getStringPref(null, BUNDLE_MODE, mode.name());
        	String userModeStr = AndroidUtil.getStringPref(null,BUNDLE_USER_MODE,userMode.name());
        	try {
        		mode = DashboardMode.valueOf(modeStr);
        		userMode = DashboardMode.valueOf(userModeStr);
        	}
        	catch(Exception e) {
        		mode = DashboardMode.EVENTS;
        		userMode = DashboardMode.RECOMMENDED;
        	}
        }
        else {
               modeOrdinal = savedInstanceState.getInt(BUNDLE_MODE);
               mode = DashboardMode.values()[modeOrdinal];
               modeOrdinal = savedInstanceState.getInt(BUNDLE_USER_MODE);
               userMode = DashboardMode.values()[modeOrdinal];
        }
        
        Intent intent = getIntent();
        
        // A mode ordinal in the intent extra overrides the restored mode. The default of -1, used
        // when the extra is absent, keeps it. userMode is not changed here.
        if (intent != null) {
        	modeOrdinal = intent.getIntExtra(BUNDLE_MODE, -1);
        	if (modeOrdinal != -1) {
        		mode = DashboardMode.values()[modeOrdinal];
        	}
        }
        
        // Shows the remembered user list on the selection button and marks it in the drop-down;
        // RECOMMENDED, ordinal 3, maps to position 2.
        selectionBtn.setText(userSelectionListAdapter.getItem(userMode.ordinal() - 1));
        selectionBtn.setButtonGroup(selectionGroup);
        userSelectionListAdapter.setSelectedPosition(userMode.ordinal() - 1);
        
        // force makes setViewMode apply button states and save the preference even though mode
        // already equals the restored value.
        setViewMode(mode, true);
        
        setNavigationControls(usersBtn, bbar.mapBtn);

		// Defers the first load to a later main-thread message, after onCreate returns; only then
		// is canRefresh set.
		new Handler() {
			public void handleMessage(Message msg) {
				populate();
            	canRefresh = true;
	        }
		}.sendEmptyMessage(0);
    }
    
    protected void onSaveInstanceState(Bundle outState) {
        // Saves ordinals, not names; onCreate reads them back by index into values().
        outState.putInt(BUNDLE_MODE, mode.ordinal());
        outState.putInt(BUNDLE_USER_MODE, userMode.ordinal());
        super.onSaveInstanceState(outState);
    }

	/**
	 * Each call builds a fresh cursor and adapter, replacing the one held in eventCursor or
	 * userCursor.
	 */
	private void populate() {    	
		switch (mode) {
		case EVENTS:
			eventCursor = new SocialEventListCursor(this, listView, MAX_SIZE);
			SocialEventListCursorAdapter eventAdapter = new SocialEventListCursorAdapter(this, R.layout.image_list_item,
					eventCursor, this);
			populateList(eventCursor, eventAdapter, true, true);
			break;
		case FOLLOWEES:
			// With a followed count of 0, the no-followees message is shown and nothing loads.
			// Otherwise followed users load like the other user lists.
			if (server.getFollowees() == 0) {
				showErrorCondition(getNoInfoMsgId());
				break;
            }
			// fall through
		case FOLLOWERS:
			// fall through
		case RECOMMENDED:
	  		// One cursor class serves all three user lists; getDataUrl tells them apart by
	  		// mode.getType().
	  		userCursor = new SocialUserListCursor(this, listView, MAX_SIZE);
	  		SocialUserListCursorAdapter userAdapter = new SocialUserListCursorAdapter(this, R.layout.image_user_list_item, userCursor);
    		populateList(userCursor, userAdapter, true, true);
			break;
		}
	}
	
	@Override
	protected void refresh() {
		if (canRefresh) {
			populate();
		}
	}
	
	@Override
	protected boolean supportsRefresh() {
		return true;
	}
	
	/**
	 * Buttons, the saved preference and the button label change only on a real mode change or with
	 * force. The drop-down is hidden and the container laid out again on every call.
	 */
	private void setViewMode(DashboardMode newMode, boolean force) {
		if (newMode != mode || force) {
			mode = newMode;
			AndroidUtil.setStringPref(null, BUNDLE_MODE, mode.name());
			
			switch (mode) {
			case EVENTS:
				eventsBtn.setOn(true);
				usersBtn.setOn(false);
				selectionBtn.setEnabled(false);
				break;
			case FOLLOWEES:
				// fall through
			case FOLLOWERS:
				// fall through
			case RECOMMENDED:
				eventsBtn.setOn(false);
				usersBtn.setOn(true);
				selectionBtn.setEnabled(true);
				break;
			}

			// The label follows userMode, not newMode, so it keeps naming the remembered user list
			// while events show.
			selectionBtn.setText(userSelectionListAdapter.getItem(userMode.ordinal() - 1));
			selectionBtn.forceLayout();
		}
		
		dropContainer.setVisibility(View.GONE);
		container.requestLayout();
		container.invalidate();
	}
	
	protected int getNoInfoMsgId() {
		int id = -1;
		switch (mode) {
		case EVENTS:
			// Picks a different events message when the followee count is below 1.
			id = (server.getFollowees() < 1) ? R.string.no_events_or_followees : R.string.no_events;
			break;
		case FOLLOWEES:
			id = R.string.no_followees;
			break;
		case FOLLOWERS:
			id = R.string.no_followers;
			break;
		case RECOMMENDED:
			id = R.string.no_recommended;
			break;
		default:
			id = super.getNoInfoMsgId();
		}
		
		return id;
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.socialui_dashboard;
	}

	@Override
	public String getDataUrl(int offset, int count) {
		String url = null;
		switch (mode) {
		case EVENTS:
			url = server.getUserFeedUrl(offset, count);
			break;
		
		case FOLLOWEES:
			// fall through
		case FOLLOWERS:
			// fall through
		case RECOMMENDED:
			// The three user modes share one URL builder, told apart by the related-user type
			// stored in the enum.
			url = server.getRelatedUsersUrl(offset, count, mode.getType());
			break;
		}
		
		return url;
	}

	@Override
	protected void onListItemClick(int position) {
		switch (mode) {
		case EVENTS:
			// Reads the event from the cursor's current row; position is not used. Song events
			// open by object id, and user events cast that id to int.
			Event ev = eventCursor.getEvent();
			if (ev.getType().isSongEvent()) {
				long objectId = ev.getObjectId();
				launchSong(objectId);	
			}
			else if (ev.getType().isUserEvent()) {
				int userId = (int)ev.getObjectId();
				launchUser(userId);
			}
			break;
		case FOLLOWEES:
			// fall through
		case FOLLOWERS:
			// fall through
		case RECOMMENDED:
			// Any user-list row opens that user's profile.
			UserData data = userCursor.getUserData();
			launchUser(data);
		}
	}

	@Override
	public void onThumbClicked() {
		// Thumbnail taps only act in events mode. A subject image opens the subject user first;
		// otherwise the same song/user routing as a row tap applies.
		if (mode == DashboardMode.EVENTS) {
			Event ev = eventCursor.getEvent();
			if (ev.isSubjectImage()) {
				int userId = ev.getSubjectId();
				launchUser(userId);
			}
			else if (ev.getType().isSongEvent()) {
				long objectId = ev.getObjectId();
				launchSong(objectId);	
			}
			else if (ev.getType().isUserEvent()) {
				int userId = (int)ev.getObjectId();
				launchUser(userId);
			}
		}
	}
	
	  @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
		  super.onCreateOptionsMenu(menu);
	    	return true;
	    }

	  @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Only the superclass handles menu items, and its result is returned unchanged.
	        boolean rval = super.onOptionsItemSelected(item);
	        if (! rval) {
	            switch (item.getItemId()) {
	            }
	        }
	        return rval;
	  }	  
	
	@Override
	protected void onReturnedUserData(UserData returnedData) {
		if (userCursor != null) {
			// For followers, the returned user's row is updated in place. For followees, a user no
			// longer followed is removed, and an emptied list switches to the no-followees
			// message. Other modes ignore the result.
			if (mode == DashboardMode.FOLLOWERS) {
				userCursor.updateUserData(returnedData);
				listView.invalidateViews();
			}
			else if (mode == DashboardMode.FOLLOWEES) {
				if (!returnedData.isFollowing()) {
					userCursor.removeRowById(returnedData.getId());
					if (userCursor.getCount() > 0) {
						listView.invalidateViews();
					}
					else {
						showErrorCondition(getNoInfoMsgId());
					}
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rval = true;
		// Back while the drop-down is open only closes it and re-enables the selection button, and
		// the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && dropContainer.getVisibility() == View.VISIBLE) {
			dropContainer.setVisibility(View.GONE);
			selectionBtn.setEnabled(true);
			container.requestLayout();
			container.invalidate();
		}
		else {
			rval = super.onKeyDown(keyCode, event);
		}
		return rval;
	}

	@Override
	public void onMeasureListView(int width, int height) {
		// Align drop down list with the button, shifting it left if it would overflow
		int requestedLeft = selectionBtn.getLeft() - sortSelectionList.getPaddingLeft();
		// Example: button left 300, list padding 10, container width 480 and list width 250 give
		// requestedLeft 290 and offset 480-290-250 = -60, so the list starts at 230 and its right
		// edge meets 480. A non-negative offset leaves it under the button.
		int offset = dropContainer.getMeasuredWidth() - requestedLeft - width;
		
		if (offset < 0) {
			requestedLeft += offset;
		}
		
		dropContainer.setPadding(requestedLeft, 0, 0, 0);
	}
}
