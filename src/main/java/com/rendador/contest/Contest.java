/*
 * Holds one contest's details and passes them between activities as a Parcelable. It is built
 * either from server JSON or from a Parcel, and it writes itself back to a Parcel. The JSON
 * constructor requires id, name, description, completed and images, and treats credit,
 * sourceTracks, tracks and children as optional. Each track list receives the parsed images and
 * the contest name. The Parcel layout is a fixed order with markers: 1 or 0 for whether images
 * follow, and a length or -1 for each track list and for children. A null field therefore comes
 * back as null, provided reading follows the writing order exactly.
 */
package com.rendador.contest;

import android.os.Parcel;
import android.os.Parcelable;

import com.rendador.external.android.Images;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contest implements Parcelable {
	public static final Parcelable.Creator<Contest> CREATOR = new Parcelable.Creator<Contest>() {
		public Contest createFromParcel(Parcel in) {
			return new Contest(in);
		}

		public Contest[] newArray(int size) {
			return new Contest[size];
		}
	};

	private String id;
	private String name;
	private String description;
	private String credit;
	private boolean completed;
	private Images images;
	private ContestTrackList sourceTracks;
	private ContestTrackList tracks;
	private String[] children;

	public Contest(JSONObject jobj) throws JSONException {
		id = jobj.getString("id");
		name = jobj.getString("name");
		description = jobj.getString("description");
		// optString without a fallback gives an empty string when "credit" is absent.
		credit = jobj.optString("credit");
		completed = jobj.getBoolean("completed");
		
		{	
			JSONArray jimages = jobj.getJSONArray("images");
			images = Images.parseImages(jimages);
		}
		JSONArray jtracks;
		jtracks = jobj.optJSONArray("sourceTracks");
		if (jtracks != null) 
			sourceTracks = new ContestTrackList(jtracks, images, name);
		jtracks = jobj.optJSONArray("tracks");
		if (jtracks != null) 
			tracks = new ContestTrackList(jtracks, images, name);
		
		JSONArray jchildren = jobj.optJSONArray("children");
		if (jchildren != null) {
			int len = jchildren.length();
			// An empty children array leaves children null, so hasChildren is false whether the
			// array is missing or empty.
			if (len != 0) {
				String[] children = new String[len];
				for (int i = 0; i < len; i++)
					children[i] = jchildren.getString(i);
				this.children = children;
			}
		}
	}

	public Contest(Parcel in) {
		id = in.readString();
		name = in.readString();
		description = in.readString();
		credit = in.readString();
		// The boolean travels as an int, 1 for true.
		completed = in.readInt() == 1;
		int hasImages = in.readInt();
		if (hasImages == 1)
			images = new Images(in);

		int len = in.readInt();
		// -1 marks a null list; 0 restores an empty list.
		if (len >= 0) {
			sourceTracks = new ContestTrackList(len);
			in.readTypedList(sourceTracks, ContestTrack.CREATOR);
		}
		len = in.readInt();
		if (len >= 0) {
			tracks = new ContestTrackList(len);
			in.readTypedList(tracks, ContestTrack.CREATOR);
		}
		len = in.readInt();
		if (len >= 0) {
			// readStringArray fills an array that must already have the written length.
			children = new String[len];
			in.readStringArray(children);
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(name);
		out.writeString(description);
		out.writeString(credit);
		out.writeInt(completed ? 1 : 0);
		if (images != null) {
			out.writeInt(1);
			images.writeToParcel(out, flags);
		} else
			out.writeInt(0);
		// The length goes first so the reader can size the list or see -1 for null.
		if (sourceTracks != null) {
			out.writeInt(sourceTracks.size());
			out.writeTypedList(sourceTracks);
		} else
			out.writeInt(-1);
		if (tracks != null) {
			out.writeInt(tracks.size());
			out.writeTypedList(tracks);
		} else
			out.writeInt(-1);
		if (children != null) {
			out.writeInt(children.length);
			out.writeStringArray(children);
		} else
			out.writeInt(-1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCredit() {
		return credit;
	}

	public boolean isCompleted() {
		return completed;
	}
	
	public String getImageURLSmall() {
		return images == null ? null : images.getSmallURL();
	}
	
	public String getImageURLLarge() {
		return images == null ? null : images.getLargeURL();
	}
	
	public ContestTrackList getSourceTracks() {
		return sourceTracks;
	}
	
	public void setTracks(ContestTrackList tracks) {
		this.tracks = tracks;
	}

	public ContestTrackList getTracks() {
		return tracks;
	}

	public String[] getChildren() {
		return children;
	}
	
	/**
	 * True only for a non-empty children array from JSON, or any array that came through a Parcel.
	 */
	public boolean hasChildren() {
		return children != null;
	}
}
