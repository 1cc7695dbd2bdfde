/*
 * Holds one album's id, name, track count, year and small and large image URLs, built from a JSON
 * object or restored from a Parcel. The JSON constructor records in valid whether parsing
 * finished; any exception sets it to false and keeps whatever fields were set before the failure.
 */
package com.rendador.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.rendador.external.android.Images;
import com.rendador.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Album implements Parcelable {
	private static Logger log = Logger.getRootLogger();
	
	private int        albumId;
    private String     albumName;
    private int        trackCount;
    private String     imageURLSmall;
    private String     imageURLLarge;
    private int        year;
    private boolean    valid;
    
    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        public Album createFromParcel(Parcel source) {
            return new Album(source);
        }
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
    
    /**
     * Leaves every field at its default, so isValid returns false.
     */
    public Album() { 
    }
    
    public Album(JSONObject album) {
        try {
            valid = true;
            
        	// id, name and trackcount are required, and getInt or getString throws when one is
        	// absent. year falls back to 0, and a missing images array leaves both URLs null.
        	albumId           = album.getInt("id");
            albumName         = album.getString("name");
            trackCount        = album.getInt("trackcount");
            year              = album.optInt("year");
            Images images     = Images.parseImages(album.optJSONArray("images"));
            if (images != null) {
                imageURLSmall = images.smallImage.getUrl();
                imageURLLarge = images.largeImage.getUrl();
            }
        } catch (JSONException e) {
            log.error("Album.ctor: malformed json: " + album + ":", e);
            valid = false;
        } catch (Exception e) {
            log.error("Album.ctor: " + album + ":", e);
            valid = false;
        }  
    }  
    
    public boolean isValid() {
        return valid;
    }
    
    /**
     * Fields are read in exactly the order writeToParcel writes them: id, name, track count, year,
     * small URL, large URL. Changing one side alone shifts every later field.
     */
    public Album(Parcel p) {
        this.albumId          = p.readInt();
        this.albumName        = p.readString();
        this.trackCount       = p.readInt();
        this.year             = p.readInt();
        this.imageURLSmall    = p.readString();
        this.imageURLLarge    = p.readString();
    }
    
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.albumId);
        dest.writeString(this.albumName);
        dest.writeInt(this.trackCount);
        dest.writeInt(this.year);
        dest.writeString(this.imageURLSmall);
        dest.writeString(this.imageURLLarge);
    }

    public int describeContents() {
        return 0;
    }
    
    public int getAlbumId() {
        return albumId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public int getYear() {
        return year;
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
