/*
 * Base for social list screens that can open a song or a user profile from a row. Songs are looked
 * up through an InfoManager built with handler and MSG_INFO. When a song is not yet available, its
 * id waits in pendingGsid, and the info delivered to handler is matched against it before playback
 * is queued. Users are opened from the UserData cache or first fetched as JSON from the social
 * server. The profile screen is started for a result, which refreshes the cache and is passed to
 * onReturnedUserData for subclasses.
 */
package com.rendador.social;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rendador.RendaDorClient;
import com.rendador.basic.R;
import com.rendador.data.ImageListActivityBase;
import com.rendador.info.InfoManager;
import com.rendador.info.SongInfo;
import com.rendador.music.MediaPlaybackActivity;
import com.rendador.music.MusicUtils;
import com.rendador.ui.data.Track;
import com.rendador.ui.data.TrackList;
import com.rendador.util.Web2;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SocialListActivityBase extends ImageListActivityBase {
	
	private static final int MSG_INFO = 1;
	private InfoManager infoMgr;
	private SocialServer server;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        infoMgr = new InfoManager(handler, MSG_INFO, RendaDorClient.getInstance(this));
        server = SocialServer.getSocialServer();
	}
	
	protected void launchSong(long objectId) {
		// A null result means the info is not ready; pendingGsid records the song so handler can
		// queue it once it arrives.
		SongInfo songInfo = infoMgr.get(-1, objectId, false);
		if (songInfo != null) {
			queueSong(songInfo);
		}
		else {
			pendingGsid = objectId;
			showProgress(R.string.downloading);
		}
	}
	
	protected void launchUser(UserData data) {
		if (data != null) {
			Intent userIntent = new Intent();
			userIntent.setClass(this, UserView.class);
			userIntent.putExtra("userData", data);
			// 77777 is the request code that onActivityResult checks for.
			startActivityForResult(userIntent, 77777);
		}
	}
	
	/**
	 * Hook for subclasses; does nothing here.
	 */
	protected void onReturnedUserData(UserData data) {};
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 77777) {
			// The returned user replaces the cached copy before subclasses see it; a result
			// without userDataResult is ignored.
			UserData returnedData = data.getParcelableExtra("userDataResult");
			if (returnedData != null) {
				UserData.updateCache(returnedData);
				onReturnedUserData(returnedData);
			}
		} 
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	protected void launchUser(int userId) {
		// A cache hit opens the profile at once. A miss fetches the user in the background, clears
		// launchUserFailed and shows progress until the response handler runs.
		UserData ud = UserData.getFromCache(userId);
		if (ud != null) {
			launchUser(ud);
		}
		else {
			launchUserWeb = new Web2(
				server.getUserDataUrl(userId),
				this,
				launchUserResponseHandler,
				webStatusHandler);
			
			launchUserFailed = false;			
			showProgress(getDownloadingStringId());
			launchUserWeb.getUTF8ContentInBackground(60000, 1);
		}
	}
	
	private Web2.ResponseHandler launchUserResponseHandler = new Web2.ResponseHandler() {
		public void onCancel(Uri requestingUri) {
			// A cancel does not count as a failure: the flag is cleared and the list is shown
			// again.
			launchUserFailed = false;
			launchUserWeb = null;
			showList();
		}

		public void onCompletion(Uri requestingUri, String contentType, String resultString, int value) {
			// Only a 200 response whose JSON yields a valid user is cached and opened. A bad
			// status, null body, JSON error or invalid user all reach the failure message below.
			if (value == 200 && resultString != null) {
				try {
					JSONObject obj = new JSONObject(resultString);					
					UserData data = new UserData(obj);
					if (data != null && data.isValid()) {
						UserData.putInCache(data);
						launchUserWeb = null;
						launchUser(data);
						return;
					}
				}
				catch (JSONException e) {
					// Fall through
				}
			}
			showErrorCondition(R.string.launch_user_failed);
			launchUserFailed = true;
			launchUserWeb = null;
		}
	};
	
	private void queueSong(Track song) {
		// A song without a location gets an error instead. Otherwise it is opened as a one-track
		// list, and the playback screen starts with CLEAR_TOP only if openRemoteTracks returns
		// true.
		if (song.getLocation() != null) {
    		TrackList tl = new TrackList(1);
    		tl.add(song);
    		if (MusicUtils.openRemoteTracks(tl, 0, 3, song.getTitle())) {
    	        Intent intent = new Intent(this, MediaPlaybackActivity.class);
    	        intent.setAction(Intent.ACTION_VIEW);
    	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
    		}
        }
        else {
            showErrorCondition(R.string.download_no_preview);
        }
	}
	
	private Handler handler = new Handler() {
        public void handleMessage(Message message) {
        	// Messages arriving while the screen is not visible are dropped, leaving pendingGsid
        	// set. Info for a song id other than pendingGsid is ignored.
        	if (visible) {
        		switch (message.what) {
        		case MSG_INFO:
        			if (pendingGsid != -1) {
	            		SongInfo info = (SongInfo)message.obj;
	                    int res = info.getResult();
	            		if (pendingGsid == info.getGsid()) {
	            			pendingGsid = -1;
	    	                // A result of 0 queues the song; any other value shows the download
	    	                // error, with the pending id already cleared.
	    	                if (res == 0) {
	    	                	queueSong(info);
	    	                }
	    	                else {
	    	                    showErrorCondition(R.string.download_error_message);
	    	                }
	            		}
        			}
        			break;
        		}
        	}
        }
	};
	
}
