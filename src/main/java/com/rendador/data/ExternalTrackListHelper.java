/*
 * Supplies a track list taken from the remote queue, with tracks whose id is in the exclude set
 * removed. When the result is null or empty it posts userMsg to the handler, with arg1 0 if the
 * queue itself was null and 1 if it was empty or everything was excluded, and returns null rather
 * than an empty list.
 */
package com.rendador.data;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.rendador.music.MusicUtils;
import com.rendador.ui.data.Track;
import com.rendador.ui.data.TrackList;
import com.rendador.ui.data.TrackListHelper;

import java.util.HashSet;

public class ExternalTrackListHelper implements TrackListHelper {
	Activity activity;
	Handler msgHandler;
	int userMsg;
	HashSet<Long> exclude;
	
	public ExternalTrackListHelper(Activity activity, Handler msgHandler, int userMsg, HashSet<Long> exclude) {
		this.activity = activity;
		this.msgHandler = msgHandler;
		this.userMsg = userMsg;
		this.exclude = exclude;
	}

	public TrackList getTracks() {
		TrackList tracks = null;
		tracks = MusicUtils.getRemoteQueue();
		if (exclude != null && exclude.size() > 0 && tracks != null && tracks.size() > 0) {
			TrackList retList = new TrackList();
			for (Track t : tracks) {
				if (!exclude.contains(t.getGsid())) {
					retList.add(t);
				}
			}
			tracks = retList;
		}
		if (tracks == null || tracks.size() == 0) {
			int errId = (tracks == null) ? 0 : 1;
			msgHandler.sendMessage(Message.obtain(msgHandler, userMsg, errId, 0));
			tracks = null;
		}
		return tracks;
	}

}
