/*
 * Holds one artist's id, name, track count and small and large image URLs, built from a JSON
 * object or restored from an Android Parcel. The JSON constructor records in a valid flag whether
 * parsing succeeded, so callers should check isValid before trusting the fields. writeToParcel and
 * the Parcel constructor must keep the same field order: id, name, count, small URL, large URL.
 */
package com.rendador.social;

import android.os.Parcel;
import android.os.Parcelable;

import com.rendador.external.android.Images;
import com.rendador.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Artist implements Parcelable {

	private static Logger log = Logger.getRootLogger();
		
	public Artist() {
	}
	
	public Artist(JSONObject jo) {
		try {
			// Set first so it stays true only if no exception follows; a missing "id" or "name"
			// key throws and clears it.
			valid = true;
			
			this.artistId = jo.getInt("id");
			this.artistName = jo.getString("name");
			// optInt gives 0 when "trackcount" is absent, so a missing count is not an error.
			this.trackCount = jo.optInt("trackcount");
			
			Images images = Images.parseImages(jo.optJSONArray("images"));
			// With no parsable images, both URLs stay null.
			if ( images != null ) {
				this.imageURLSmall = images.smallImage.getUrl();
				this.imageURLLarge = images.largeImage.getUrl();				
			}
		} catch (JSONException je) {
			log.error("Artist.ctor: malformed json: " + jo + ":", je);
			valid = false;
		} catch (Exception ex) {
			log.error("Artist.ctor: " + jo + ":", ex);
			valid = false;
		}
	}
	
	private boolean valid;
	public boolean isValid() {
		return valid;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; any change to one must be
	 * mirrored in the other.
	 */
	public Artist(Parcel p) {
		this.artistId = p.readInt();
		this.artistName = p.readString();
		this.trackCount = p.readInt();
		this.imageURLSmall = p.readString();
		this.imageURLLarge = p.readString();
	}
		
	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(this.artistId);
		p.writeString(this.artistName);
		p.writeInt(this.trackCount);
		p.writeString(this.imageURLSmall);
		p.writeString(this.imageURLLarge);
	}
	
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<Artist> CREATOR = new Parcelable.Creator<Artist> () {
		public Artist createFromParcel(Parcel p) {
			return new Artist(p);
		}
		
		public Artist[] newArray(int size) {
			return new Artist[size];
		}
	};

	private int artistId;
	private String artistName;
	private int trackCount;	
	private String imageURLSmall;
	private String imageURLLarge;
	
	public int getArtistId() {
		return artistId;
	}

	public String getArtistName() {
		return artistName;
	}

	public int getTrackCount() {
		return trackCount;
	}

	public String getImageURLSmall() {
		return imageURLSmall;
	}

	public String getImageURLLarge() {
		return imageURLLarge;
	}
	
}
