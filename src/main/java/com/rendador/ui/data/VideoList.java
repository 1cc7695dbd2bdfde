/*
 * Holds Videos in an ArrayList built from a JSON array, from another list, or by merging given
 * videos with tracks while skipping any id that is already present or excluded.
 */
package com.rendador.ui.data;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoList extends ArrayList<Video> {
	public VideoList() {
	}

	public VideoList(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * A null array yields an empty list, and every element must be a JSON object or the cast
	 * throws.
	 */
	public VideoList(JSONArray data) throws JSONException {
		if (null != data) {
			int len = data.length();
			this.ensureCapacity(len);
			for (int i = 0; i < len; i++) {
				this.add(new Video((JSONObject) data.get(i)));
			}
		}
	}

	public VideoList(ArrayList<Video> videos) {
		if (videos != null)
			this.addAll(videos);
	}

	/**
	 * videos and badVideos must be non-null, while tracks may be null. For example, videos with
	 * ids 1 and 2, badVideos with id 3 and tracks 2, 3, 4 give videos 1 and 2, then a new Video
	 * for track 4.
	 */
	public VideoList(TrackList tracks, ArrayList<Video> videos, ArrayList<Video> badVideos) {
		// Add the given videos
		HashSet<Long> alreadySeen = new HashSet<Long>();
		for (Video video : videos) {
			this.add(video);
			alreadySeen.add(video.getId());
		}
		
		// Remember the excluded videos so they aren't added again from the tracks
		for (Video video : badVideos) {
			alreadySeen.add(video.getId());
		}
		
		if (tracks != null) {
			for (Track track : tracks) {
				if (!alreadySeen.contains(track.getGsid()))
					this.add(new Video(track));
			}
		}
	}
}
