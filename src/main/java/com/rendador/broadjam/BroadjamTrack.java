/*
 * Extends Track with the server's id, play count, score and a share flag. It keeps Parcelable
 * support by writing these fields after the Track fields.
 */
package com.rendador.broadjam;

import android.os.Parcel;
import android.os.Parcelable;

import com.rendador.ui.data.Track;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadjamTrack extends Track {
	
	private String id;
	private int plays;
	private int score;
	private boolean shareable;

	public BroadjamTrack(JSONObject item, boolean displayShare) throws JSONException {
		super(item, null, null);

		id = item.getString("id");
		// optInt yields 0 when "plays" or "score" is absent, while a missing "id" throws.
		plays = item.optInt("plays");
		score = item.optInt("score");
		shareable = displayShare;
	}
	
	public BroadjamTrack(Parcel parcel) {
		super(parcel);

		// Reads must follow the same order writeToParcel uses, after super(parcel) has consumed
		// the Track fields.
		id = parcel.readString();
		plays = parcel.readInt();
		score = parcel.readInt();
		shareable = parcel.readInt() != 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		
        parcel.writeString(id);
        parcel.writeInt(plays);
        parcel.writeInt(score);
        parcel.writeInt(shareable ? 1 : 0);
	}

	public static final Parcelable.Creator<BroadjamTrack> CREATOR = new Parcelable.Creator<BroadjamTrack>() {
	    public BroadjamTrack createFromParcel(Parcel source) { return new BroadjamTrack(source); }
	    public BroadjamTrack[] newArray(int size) { return new BroadjamTrack[size]; }
	};

	public String getId() {
		return id;
	}
	
	public int getPlays() {
		return plays;
	}
	
	public int getScore() {
		return score;
	}
	
	public void setShareable(boolean shareable) {
		this.shareable = shareable;
	}
	
	/**
	 * Shareable only when the flag is set and the inherited shareURL is non-null, so
	 * setShareable(true) alone is not enough.
	 */
	public boolean isShareable() {
		return shareable && shareURL != null;
	}

}
