/*
 * Base type for the entries kept in item lists: id, name, image id, path and a timestamp, plus
 * per-kind art lookup and playback. Each subclass returns a fixed ItemType, and that type is the
 * tag fromJson and fromParcel switch on to rebuild the right subclass. A new kind therefore needs
 * an enum constant and a case in both switches. Subclass JSON and Parcel constructors chain to the
 * protected ones here, which read the base fields before any subclass extras.
 */
package com.rendador.ui.data;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.rendador.basic.R;
import com.rendador.music.AlbumArt;
import com.rendador.music.AlbumArtHandler;
import com.rendador.music.MusicUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Item implements Parcelable {
    protected long id;
    protected String name;
    protected long imageId;
    protected String path;
    private long time;

    // only set in the constructor
    private final ItemType type;

    protected Item(long id, String name, long imageId, String path) {
        this.id = id;
        this.name = name;
        this.imageId = imageId;
        this.path = path;

        // This is a virtual call made before subclass fields are set. It works because every
        // subclass shown returns a constant.
        this.type = getType();
        // The JSON and Parcel constructors overwrite this with the stored value right after.
        this.time = System.currentTimeMillis();
    }

    public abstract ItemType getType();
    public abstract AlbumArtHandler.ArtRequest getArtRequest(int index, int size);
    public abstract void play(Activity activity, ItemListener listener);

    public static interface ItemListener{
        public void onResult(boolean success);
    }
    
    private static final String KEY_TYPE = "type";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_IMAGE_ID = "imageId";
    private static final String KEY_PATH = "path";
    private static final String KEY_TIME = "time";
    protected static final String KEY_IMAGE_URL = "imageUrl";

    /**
     * Returns null only for an ItemType without a case here. A tag not in the enum makes valueOf
     * throw IllegalArgumentException, not JSONException.
     */
    public static Item fromJson(JSONObject json) throws JSONException {
        Item item = null;        
        ItemType type = ItemType.valueOf(json.getString(KEY_TYPE));

        switch (type) {
        case TRACK:
        	item = new TrackItem(json);
            break;
        case PLAYLIST:
        	item = new PlaylistItem(json);
            break;
        case ARTIST:
        	item = new ArtistItem(json);
            break;
        case ALBUM:
        	item = new AlbumItem(json);
            break;
        case GENRE:
        	item = new GenreItem(json);
            break;
        case RADIO:
        	item = new RadioItem(json);
        	break;
        }
        return item;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // The enum name is the tag fromJson reads back, so renaming a constant makes previously
        // saved entries unreadable.
        json.put(KEY_TYPE, getType().name());
        json.put(KEY_ID, id);
        json.put(KEY_NAME, name);
        json.put(KEY_IMAGE_ID, imageId);
        json.put(KEY_PATH, path);
		json.put(KEY_TIME, time);
        return json;
    }
	
    protected Item(JSONObject json) throws JSONException {
        // Missing keys fall back to id 0, imageId 0 and an empty name and path rather than
        // failing.
        this(json.optLong(KEY_ID),
        	json.optString(KEY_NAME, ""),
        	json.optLong(KEY_IMAGE_ID),
        	json.optString(KEY_PATH, ""));
        // Overwrites the current time set by the chained constructor. Entries saved without a time
        // get the load time.
        time = json.optLong(KEY_TIME, System.currentTimeMillis());
    }
    
    protected Item(Parcel parcel) {
        // Reads in the order writeToParcel writes, after fromParcel has already consumed the type
        // tag.
        this(parcel.readLong(),
        	parcel.readString(),
        	parcel.readLong(),
        	parcel.readString());
        time = parcel.readLong();
    }
    
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
        // The tag goes first so fromParcel can pick the subclass. Subclasses append their own data
        // after time, as RadioItem does with its station.
        parcel.writeString(type.name());
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeLong(imageId);
        parcel.writeString(path);
        parcel.writeLong(time);
	}

    public static final Creator<Item> CREATOR
    	= new Creator<Item>() {
        public Item createFromParcel(Parcel source) {
            return Item.fromParcel(source);
        }
        
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };
    
    /**
     * Reads one string as the tag, then lets the subclass constructor read the rest, so the parcel
     * must be positioned at the start of an item.
     */
    public static Item fromParcel(Parcel parcel) {
        Item item = null;        
        ItemType type = ItemType.valueOf(parcel.readString());

        switch (type) {
        case TRACK:
        	item = new TrackItem(parcel);
            break;
        case PLAYLIST:
        	item = new PlaylistItem(parcel);
            break;
        case ARTIST:
        	item = new ArtistItem(parcel);
            break;
        case ALBUM:
        	item = new AlbumItem(parcel);
            break;
        case GENRE:
        	item = new GenreItem(parcel);
            break;
        case RADIO:
        	item = new RadioItem(parcel);
        	break;
        }
        return item;
    }
    
    @Override
	public int describeContents() {
		return 0;
	}

    public Bitmap getDefaultImage() {
        return AlbumArt.getDefaultArtwork();
    }
    
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return null;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getProgressText() {
        return 0;
    }

    /**
     * Shared playback for cursor-based items. A null cursor gives a playback_failed toast, an
     * empty one gives a no_songs_found toast, and only a non-empty one reaches MusicUtils.playAll.
     * A non-null cursor is always closed. The listener, if any, gets false unless playAll
     * succeeded.
     */
    protected void play(Activity activity, ItemListener listener, Cursor c, int which) {
	    	boolean ret =false;
	    	if (c!=null) {
		    	if (c.getCount()!=0) {
		    		ret = MusicUtils.playAll(activity, c, false, 0, which, name);
		    	}
		    	else {
		    		Toast.makeText(activity, R.string.no_songs_found, Toast.LENGTH_SHORT).show();
		    	}	
		    	c.close();
	    	}
	    	else {
	    		Toast.makeText(activity, R.string.playback_failed, Toast.LENGTH_SHORT).show();
	    	}
	    	if (listener!=null)
	    		listener.onResult(ret);
	    }
    
    @Override
    public String toString() {
        return super.toString() + ": type = " + type +
                ", id = " + id + ", name = " + name +
                ", imageId = " + imageId + ", path = " + path;
    }

    public enum ItemType {TRACK, PLAYLIST, ARTIST, ALBUM, GENRE, RADIO};
}
