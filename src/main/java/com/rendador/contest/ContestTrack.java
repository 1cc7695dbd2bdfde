/*
 * A Track that also records the name of the contest it belongs to. The name is taken as an
 * argument when the track is built from JSON, and it travels through a Parcel after the Track
 * fields.
 */
package com.rendador.contest;

import android.os.Parcel;
import android.os.Parcelable;

import com.rendador.ui.data.Track;

import org.json.JSONException;
import org.json.JSONObject;

public class ContestTrack extends Track {
    public static final Parcelable.Creator<ContestTrack> CREATOR = new Parcelable.Creator<ContestTrack>() {
        public ContestTrack createFromParcel(Parcel source) {
            return new ContestTrack(source);
        }
        public ContestTrack[] newArray(int size) {
            return new ContestTrack[size];
        }
    };

    private String contestName;
    
    public ContestTrack(JSONObject track, String contestName) throws JSONException {
        super(track, null, null);
        this.contestName = contestName;
    }
    
    public ContestTrack(Parcel p) {
        super(p);
        // Read after the Track fields, in the same order writeToParcel writes them; changing one
        // side alone misreads the name.
        contestName = p.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(contestName);
    }
    
    public String getContestName() {
        return contestName;
    }
}
