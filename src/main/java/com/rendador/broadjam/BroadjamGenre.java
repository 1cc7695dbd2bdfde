/*
 * Holds one genre entry parsed from a server JSON object and carries it between activities as a
 * Parcelable. The JSON constructor reads id, name, description, completed and images with get
 * calls, so a missing key throws JSONException; credit, both track lists and children are
 * optional. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them. That order is four strings, the completed flag and an images presence flag, then each list
 * or array prefixed by its length, where -1 stands for null.
 */
package com.rendador.broadjam;

import android.os.Parcel;
import android.os.Parcelable;

import com.rendador.external.android.Images;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadjamGenre implements Parcelable {

    private String id;
    private String name;
    private String description;
    private String credit;
    private boolean completed;
    /**
     * When parsed from JSON, this same object is also handed to every track in sourceTracks and
     * tracks.
     */
    private Images images;
    private BroadjamTrackList sourceTracks;
    private BroadjamTrackList tracks;
    private String[] children;


    public BroadjamGenre(JSONObject jcontest) throws JSONException {
    	super();
    	id = jcontest.getString("id");
    	name = jcontest.getString("name");
    	description = jcontest.getString("description");
    	// optString returns an empty string, not null, when "credit" is absent.
    	credit = jcontest.optString("credit");
    	completed = jcontest.getBoolean("completed");
    	images = Images.parseImages(jcontest.getJSONArray("images"));
    	JSONArray jtracks = jcontest.optJSONArray("sourceTracks");
    	if (jtracks != null) {
    		sourceTracks = new BroadjamTrackList(jtracks, images, true);
    	}
    	jtracks = jcontest.optJSONArray("tracks");
    	if (jtracks != null) {
    		tracks = new BroadjamTrackList(jtracks, images, true);
    	}
    	
    	// An empty "children" array leaves children null, so hasChildren is false both when the
    	// key is missing and when it lists nothing.
    	JSONArray jchildren = jcontest.optJSONArray("children");
		if (jchildren != null) {
			int len = jchildren.length();
			if (len != 0) {
			    String[] children = new String[len];
			    for(int i = 0; i < len; i++) {
		            children[i] = jchildren.getString(i);
		        }
			    this.children = children;			
			}			
		}
    }

    public BroadjamGenre(Parcel parcel) {
        super();
        id = parcel.readString();
        name = parcel.readString();
        description = parcel.readString();
        credit = parcel.readString();
        completed = (parcel.readInt() == 1);
        // writeToParcel puts a 1 before the Images data only when images is present; a 0 means no
        // Images data follows.
        if (parcel.readInt() == 1) {
            images = new Images(parcel);
        }
        // Size -1 stands for a null list, while 0 gives an empty list, so an empty track list
        // comes back non-null.
        int size = parcel.readInt();
        if (size >= 0) {
            sourceTracks = new BroadjamTrackList(size);
            parcel.readTypedList(sourceTracks, BroadjamTrack.CREATOR);
        }
        size = parcel.readInt();
        if (size >= 0) {
            tracks = new BroadjamTrackList(size);
            parcel.readTypedList(tracks, BroadjamTrack.CREATOR);
        }
        
        // The length written ahead of the array is used to size the array that readStringArray
        // fills.
        int len = parcel.readInt();
        if(len >= 0) {
            children = new String[len];
            parcel.readStringArray(children);
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeString(description);
        parcel.writeString(credit);
        parcel.writeInt(completed ? 1 : 0);
        if (images != null) {
            parcel.writeInt(1);
            images.writeToParcel(parcel, flags);
        }
        else {
            parcel.writeInt(0);
        }
        // writeTypedList writes each BroadjamTrack through its writeToParcel, and readTypedList
        // rebuilds them through BroadjamTrack.CREATOR.
        if (sourceTracks != null) {
            parcel.writeInt(sourceTracks.size());
            parcel.writeTypedList(sourceTracks);
        }
        else {
            parcel.writeInt(-1);
        }
        if (tracks != null) {
            parcel.writeInt(tracks.size());
            parcel.writeTypedList(tracks);
        }
        else {
            parcel.writeInt(-1);
        }
        if(children != null) {
            parcel.writeInt(children.length);
            parcel.writeStringArray(children);
        } else {
            parcel.writeInt(-1);
        }
    }

    public static final Parcelable.Creator<BroadjamGenre> CREATOR = new Parcelable.Creator<BroadjamGenre>() {
        public BroadjamGenre createFromParcel(Parcel source) { return new BroadjamGenre(source); }
        public BroadjamGenre[] newArray(int size) { return new BroadjamGenre[size]; }
    };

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

    /**
     * Returns null when no images were parsed or parcelled.
     */
    public String getImageURLSmall() {
        return images == null ? null : images.getSmallURL();
    }

    public String getImageURLLarge() {
        return images == null ? null : images.getLargeURL();
    }

    public BroadjamTrackList getSourceTracks() {
        return sourceTracks;
    }

    /**
     * Replaces the track list; the new list is the one writeToParcel sends when this genre is
     * parcelled.
     */
    public void setTracks(BroadjamTrackList tracks) {
        this.tracks = tracks;
    }

    public BroadjamTrackList getTracks() {
        return tracks;
    }
    
    public String[] getChildren() {
        return children;
    }
    
    public boolean hasChildren() {
        return children != null;
    }
}
