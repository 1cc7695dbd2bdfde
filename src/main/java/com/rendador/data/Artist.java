/*
 * Holds an artist's id, name, biography, track count and image URLs. An Artist is built from JSON,
 * from an id and a name, or from a Parcel. Each JSON-built artist takes the next value of a shared
 * counter as its numeric id, and the Parcel keeps that id. valid tells whether JSON parsing
 * finished without an exception. Empty image URLs stand for no image and are returned as null.
 */
package com.rendador.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.rendador.external.android.Images;
import com.rendador.log.Logger;
import com.rendador.ui.data.ItemListData;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class Artist implements Parcelable, ItemListData {
	private static Logger log = Logger.getRootLogger();
	/**
	 * Shared by every Artist; incrementAndGet makes the first JSON-built artist 1, even across
	 * threads.
	 */
	private static AtomicLong curId = new AtomicLong();
	
    protected String artistId;
    private String artistName;
    private String bio;
    private int    trackCount;
    private String imageURLSmall;
    private String imageURLLarge;
    private boolean valid;
    private long id;
    
    public static final Parcelable.Creator<Artist> CREATOR = new Parcelable.Creator<Artist>() {
        public Artist createFromParcel(Parcel source) {
            return new Artist(source);
        }
        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };
    
    /**
     * Sets only the two names. The numeric id stays 0, valid stays false and both image URLs stay
     * null.
     */
    public Artist(String artistId, String artistName) {
        this.artistId=artistId;
        this.artistName = artistName; 
    }
    
    public Artist(JSONObject artist) {
        try {
        	valid = true;
        	// The counter advances even when parsing later fails, so ids stay unique but may skip
        	// values.
        	id = curId.incrementAndGet();
            // The artist id is read from "id", or from "artistId" when "id" is absent. If neither
            // exists, getString throws and the artist is marked invalid.
            this.artistId = artist.optString("id", null);
            if (this.artistId == null) {
                this.artistId = artist.getString("artistId");
            }
            this.artistName = artist.getString("name");
            this.bio = artist.optString("bio", null);
            // A missing trackcount counts as 0, and a missing bio stays null.
            this.trackCount = artist.optInt("trackcount");        
            Images images = Images.parseImages(artist.optJSONArray("images"));
            if (images != null) {
                setImages(images);
            }
            else {
                // Empty strings, not null, mark a missing image here; the getters turn them into
                // null.
                imageURLSmall = "";
                imageURLLarge = "";
            }
        } catch (JSONException e) {
            log.error("Artist.ctor: malformed json: " + artist + ":", e);
            valid = false;
        } catch (Exception e) {
            log.error("Artist.ctor: " + artist + ":", e);
            valid = false;
        }       
    }
    
    public boolean isValid() {
        return valid;
    }
    
    /**
     * Must mirror writeToParcel field by field, starting with the numeric id.
     */
    public Artist(Parcel p) {
        this.id               = p.readLong();
        this.artistId         = p.readString();
        this.artistName       = p.readString();
        this.bio              = p.readString();
        this.trackCount       = p.readInt();
        this.imageURLSmall    = p.readString();
        this.imageURLLarge    = p.readString();
    }
    
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.artistId);
        dest.writeString(this.artistName);
        dest.writeString(this.bio);
        dest.writeInt(this.trackCount);
        dest.writeString(this.imageURLSmall);
        dest.writeString(this.imageURLLarge);
    }

    public int describeContents() {
        return 0;
    }
    
    public String getArtistId() {
        return artistId;
    }
    
    public long getId() {
    	return id;
    }

    public void setArtistName(String artistName) { 
        this.artistName = artistName; 
    }
    public String getArtistName() { 
        return artistName; 
    }
    public void setBio(String bio) { 
        this.bio = bio;
    }
    public String getBio() { 
        return bio; 
    }

    public int getTrackCount() {
        return trackCount;
    }
    
    /**
     * Overwrites both URLs from the small and large entries of the given Images.
     */
    public void setImages(Images images) {
        imageURLSmall = images.smallImage.getUrl();
        imageURLLarge = images.largeImage.getUrl();
    }
    
    public String getImageURLSmall() {
        // Maps the empty marker to null, so an artist built without images reports no URL.
        return "".equals(imageURLSmall) ? null : imageURLSmall;
    }
    
    public String getImageURLLarge() {
        return "".equals(imageURLLarge) ? null : imageURLLarge;
    }
    
    public String toString() {
    	StringBuilder sb = new StringBuilder(super.toString());
    	sb.append(": id = ");
    	sb.append(id);
    	sb.append(", artistId = ");
    	sb.append(artistId);
    	sb.append(", name = ");
    	sb.append(artistName);
    	return sb.toString();
    }
}
