/*
 * Shows one list of a user's social data: feed events, artists in the user's library, or that
 * user's albums by one chosen artist. The user, state, library mode and selected artist and album
 * come from the saved instance state if present, else from the launching intent; without user data
 * or a state the activity finishes. The list is filled by populate, which builds a cursor and
 * adapter for the state, and getDataUrl supplies each page URL for the current list. Picking an
 * artist opens another instance of this activity in album mode, and picking an album opens the
 * track browser.
 */
package com.rendador.social;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.rendador.basic.R;
import com.rendador.data.Album;
import com.rendador.data.Artist;
import com.rendador.log.Logger;
import com.rendador.music.TrackBrowserActivity;
import com.rendador.social.SocialUserButtonBar.UserButtonState;

public class SocialUserListActivity extends SocialListActivityBase {

	private static final Logger log = Logger.getRootLogger();
	protected static final String INTENT_SM_USER_DATA = "smUserData";
	protected static final String INTENT_SM_USER_STATE = "smUserState";
	protected static final String INTENT_LIBRARY_MODE = "smLibraryMode";
	protected static final String INTENT_ARTIST_DATA = "smArtistData";
	protected static final String INTENT_ALBUM_DATA = "smAlbumData";

	
	/**
	 * While false, the button bar is hidden and the state comes only from the saved bundle or the
	 * intent.
	 */
	private static final boolean USE_TABBED_UI = false;
	
	private static final int MAX_SIZE = 5000;
	
	public SocialUserListActivity() {
		socialMuseFlag = true;
	}

	private enum LibraryMode { ARTISTS, ALBUMS };

	private UserData userData;
	private UserButtonState currentState = null;
	private LibraryMode libraryMode;
	private SocialServer server;
	private SocialUserButtonBar bbar;
	private SocialEventListCursor eventCursor;
	private SocialArtistListCursor artistCursor;
	private SocialArtistListCursorAdapter artistAdapter;
	private SocialAlbumListCursor albumCursor;
	private Album selectedAlbum;
	private Artist selectedArtist;
	private TextView titleText;
	private TextView titleTextAux;
	
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// Saved state wins over the intent; both use the same keys, and the library mode is only
		// read when the state is LIBRARY.
		if (bundle != null) {
			userData = bundle.getParcelable(INTENT_SM_USER_DATA);
			selectedArtist = bundle.getParcelable(INTENT_ARTIST_DATA);
			selectedAlbum = bundle.getParcelable(INTENT_ALBUM_DATA);
			String stateStr = bundle.getString(INTENT_SM_USER_STATE);
			if (stateStr != null) {
				currentState = UserButtonState.valueOf(stateStr);					
			}
			if (currentState == UserButtonState.LIBRARY) {
				String libraryModeStr = bundle.getString(INTENT_LIBRARY_MODE);
				if (libraryModeStr != null) {
					libraryMode = LibraryMode.valueOf(libraryModeStr);					
				}				
			}
		} else {
    		Intent intent = getIntent();
    		if (intent != null) {
    			userData = intent.getParcelableExtra(INTENT_SM_USER_DATA);
    			selectedArtist = intent.getParcelableExtra(INTENT_ARTIST_DATA);
    			selectedAlbum = intent.getParcelableExtra(INTENT_ALBUM_DATA);
    			String stateStr = intent.getStringExtra(INTENT_SM_USER_STATE);
    			if (stateStr != null) {
    				currentState = UserButtonState.valueOf(stateStr);					
    			}
    			if (currentState == UserButtonState.LIBRARY) {
    				String libraryModeStr = intent.getStringExtra(INTENT_LIBRARY_MODE);
    				if (libraryModeStr != null) {
    					libraryMode = LibraryMode.valueOf(libraryModeStr);					
    				}
    			}
    		}
		}
		// Without a stored mode the library shows artists.
		if (libraryMode == null) {
			libraryMode = LibraryMode.ARTISTS;
		}
			
			
		// The else branch is needed because finish does not stop the rest of onCreate from
		// running.
		if (userData == null) {
			log.error("SocialUserListActivity.onCreate: no user data");
			finish();
		}
		else {
			server = SocialServer.getSocialServer();
			bbar = (SocialUserButtonBar)findViewById(R.id.socialUI_user_buttonbar);
			
			if (!USE_TABBED_UI) {				
				bbar.setVisibility(View.GONE);
			}
			// With a null state the bar selects its remembered tab, but its callback is only set
			// afterwards, so currentState stays null and the check below finishes the activity.
			bbar.setInitialState(userTabClick, currentState);
			
			if (currentState == null) {
				log.error("SocialUserListActivity.onCreate:  current state not set, finishing activity");
				finish();
			}
			else {
				titleText = (TextView)findViewById(R.id.socialUI_user_title);
				titleTextAux = (TextView)findViewById(R.id.socialUI_user_title_aux);
				setTitleText();
				// The handler is tied to this thread's looper, so populate runs from a later
				// message rather than inside onCreate.
				Handler jsonHandler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						populate();
					}
				};
				jsonHandler.sendEmptyMessage(0);
			}
		}
	}
	
	
    /**
     * Builds the title as the user name, a bullet and the list kind, e.g. the name followed by "
     * •  " and the albums title for LIBRARY in ALBUMS mode; PLAYLISTS adds only the separator. The
     * second line names the artist only for an album list with a selected artist, and layout is
     * requested only when its visibility actually changes.
     */
    private void setTitleText() {
    	StringBuilder sb = new StringBuilder(userData.getName());
    	sb.append("  \u2022  ");
    	switch(currentState) {
    		case FEEDS:
    			sb.append(getString(R.string.title_user_feeds));
    			break;
    		case PLAYLISTS:
    			sb.append(getString(R.string.title_user_playlists));
    			break;
    		case LIBRARY:
    			if (libraryMode == LibraryMode.ARTISTS) {
    				sb.append(getString(R.string.title_user_artists));
    			}
    			else if (libraryMode == LibraryMode.ALBUMS) {
    				sb.append(getString(R.string.title_user_albums));
    			}
    			break;
    	}
    	titleText.setText(sb);
    	if (selectedArtist != null && currentState == UserButtonState.LIBRARY 
    		&& libraryMode == LibraryMode.ALBUMS) {

    		sb = new StringBuilder(getString(R.string.artist_title));
    		sb.append(" : ");
    		sb.append(selectedArtist.getArtistName());
    		titleTextAux.setText(sb.toString());
    		if (titleTextAux.getVisibility() != View.VISIBLE) {
    			titleTextAux.setVisibility(View.VISIBLE);
    			container.requestLayout();
    		}
    	}
    	else if (titleTextAux.getVisibility() != View.GONE) {
    		titleTextAux.setVisibility(View.GONE);
    		container.requestLayout();
    	}
	}


	/**
	 * Stores values under the intent keys so onCreate restores them through the same path; the
	 * mode is saved with toString, which for this enum equals the name that valueOf expects.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(INTENT_SM_USER_DATA, userData);
		if (currentState != null) {
			outState.putString(INTENT_SM_USER_STATE, currentState.name());
		}
		if (libraryMode != null) {
			outState.putString(INTENT_LIBRARY_MODE, libraryMode.toString());
		}
		if (selectedArtist != null) {
			outState.putParcelable(INTENT_ARTIST_DATA, selectedArtist);			
		}
		if (selectedAlbum != null) {
			outState.putParcelable(INTENT_ALBUM_DATA, selectedAlbum);			
		}
	}
	
	/**
	 * Each call replaces the cursor fields that onListItemClick later reads; PLAYLISTS builds
	 * nothing, so its list is not filled here.
	 */
	private void populate() {
        switch(currentState) {
        	case FEEDS:
                eventCursor = new SocialEventListCursor(this, listView, MAX_SIZE);
                SocialEventListCursorAdapter eventAdapter = new SocialEventListCursorAdapter(this, R.layout.image_list_item, eventCursor, null);
                populateList(eventCursor, eventAdapter, true, true);
                break;
        	case LIBRARY: {
        		if (libraryMode == LibraryMode.ARTISTS) {
                    artistCursor = new SocialArtistListCursor(this, listView, MAX_SIZE);
                    artistAdapter = new SocialArtistListCursorAdapter(this, R.layout.image_list_item, artistCursor);
                    populateList(artistCursor, artistAdapter, true, true);        			
        		}
        		else if (libraryMode == LibraryMode.ALBUMS) {
                    albumCursor = new SocialAlbumListCursor(this, listView, MAX_SIZE);
                    SocialAlbumListCursorAdapter albumAdapter = new SocialAlbumListCursorAdapter(this, R.layout.image_list_item, albumCursor);
                    populateList(albumCursor, albumAdapter, true, true);        			        			
        		}
        		break;
        	}
        }
	}
	
	
	@Override
    protected void refresh() {
		populate();
    }

	@Override
	protected boolean supportsRefresh() {
		return true;
	}
	
	 /**
	  * FEEDS gives the no-events text, an artist list the no-artists text, and every other case
	  * the base class message.
	  */
	 @Override
	    protected int getNoInfoMsgId() {
	        return currentState == UserButtonState.FEEDS ?
	        		R.string.no_events : 
	        		(currentState == UserButtonState.LIBRARY && libraryMode == LibraryMode.ARTISTS) ?
	        				R.string.no_artists :
	        		 super.getNoInfoMsgId();
	    }

	 	@Override
	    protected int getContentLayoutId() {
			return R.layout.socialui_user_data_list;
	    }

	 	
	 	/**
	 	 * Returns the server URL for rows start to start+count of the current list, or null when
	 	 * there is nothing to fetch. The album list needs the selected artist's id as an int: an
	 	 * id of "12" gives the albums URL, while a non-numeric id throws, is logged, and yields
	 	 * null.
	 	 */
	 	@Override
		public String getDataUrl(int start, int count) {
			int userId = userData.getId();
	    	switch(currentState) {
	    		case FEEDS:
	    			return server.getUserFeedUrl(userId, start, count);
	    		case LIBRARY:
	    			if (libraryMode == LibraryMode.ARTISTS) {
	    				return server.getUserArtistsUrl(userId, start, count);	    				
	    			}
	    			else if (libraryMode == LibraryMode.ALBUMS) {
	    				if (selectedArtist != null) {
		    				try {
		    					int artistId = Integer.parseInt(selectedArtist.getArtistId());
		    					return server.getUserAlbumsUrl(userId, artistId, start, count);
		    				}
		    				catch (Exception e) {
		    					log.error(getClass(), "getDataUrl:", e);
		    				}
	    				}
		    			return null;
	    			}	    			
	    		case PLAYLISTS:
	    			return null;
	    	}
			
			return null;
		}


		/**
		 * The position argument is not used; the row comes from the current position of the cursor
		 * built in populate, so that cursor must match the state.
		 */
		@Override
	    protected void onListItemClick(int position) {
	    	switch(currentState) {
    		case FEEDS:
    			Event event = eventCursor.getEvent();
    			// Song events open the track and user events the user; other event types do
    			// nothing.
    			if (event.getType().isSongEvent()) {
                    long trackId = event.getObjectId();
                    launchSong(trackId);    				
    			}
    			else if (event.getType().isUserEvent()) {

                    // The object id is narrowed to int for user ids.
                    int userId = (int)event.getObjectId();
                    launchUser(userId);    				
    			}
    			break;
    		case LIBRARY: 
    			if (libraryMode == LibraryMode.ARTISTS) {
    				selectedArtist = artistCursor.getArtist();
    				// Artists without tracks are ignored; otherwise this activity starts again in
    				// ALBUMS mode for the same user, carrying the artist so getDataUrl can build
    				// the albums URL.
    				if (selectedArtist != null && selectedArtist.getTrackCount() > 0) {
						Intent intent = new Intent();
						intent.setClass(this, SocialUserListActivity.class);
						intent.setAction("android.intent.action.VIEW");

						intent.putExtra(INTENT_SM_USER_DATA, userData);
						intent.putExtra(INTENT_ARTIST_DATA, selectedArtist);
						intent.putExtra(INTENT_SM_USER_STATE, currentState.name());
						intent.putExtra(INTENT_LIBRARY_MODE, LibraryMode.ALBUMS.name());
						startActivity(intent);    					
    				}
    			}
    			else if (libraryMode == LibraryMode.ALBUMS) {
    				selectedAlbum = albumCursor.getAlbum();
    				// Both the artist passed in the intent and the tapped album are needed; the
    				// artist id is parsed as a long for the track browser.
    				if (selectedArtist != null && selectedAlbum != null) {
						Intent intent = new Intent();
						intent.setClass(this, TrackBrowserActivity.class);
						intent.setAction("android.intent.action.VIEW");

						intent.putExtra("smUserLib", userData.getId());
						intent.putExtra("smUserName", userData.getName());
						intent.putExtra("artist",
							Long.parseLong(selectedArtist.getArtistId()));
						intent.putExtra("album", (long)selectedAlbum.getAlbumId());
						// The title is the user name, a bullet and the tracks title; the second
						// line reads artist, a dash and album, e.g. "X - Y".
						StringBuilder sb = new StringBuilder(userData.getName());
						sb.append("  \u2022  ");
						sb.append(getString(R.string.tracks_title));
						intent.putExtra("title", sb.toString());
						sb = new StringBuilder(selectedArtist.getArtistName());
						sb.append(" - ");
						sb.append(selectedAlbum.getAlbumName());
						intent.putExtra("aux_title", sb.toString());
						startActivity(intent);    					
    				}
    			}
    			break;
    			

	    	}
	    }
	 	
		/**
		 * Updates the state when a tab is picked and reloads the list only while the activity is
		 * visible; the title is not rebuilt here.
		 */
		SocialUserButtonBar.UserTabClick userTabClick =  
		 	new SocialUserButtonBar.UserTabClick() {
			 
			 public void onTabClicked(UserButtonState newState) {
				 currentState = newState;
				 if (visible) {
					 populate();
				 }
			 }
		};
}
