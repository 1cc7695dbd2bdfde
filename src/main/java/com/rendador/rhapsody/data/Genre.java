/*
 * Models a genre as a tree: the JSON constructor reads genreId and name, derives a numeric id, and
 * recursively builds a child Genre for each entry of childGenres. Image URLs come from
 * RhapsodyServer for non-root genres. The station list starts empty and is filled later through
 * setStations. As a Parcelable, the Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.rendador.rhapsody.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.rendador.external.android.Images;
import com.rendador.rhapsody.net.RhapsodyServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Genre implements Parcelable {
    
    private final long id;
    private final String genreId;
    private final String name;
    /**
     * Non-null after the JSON and name constructors, which use an empty list when there are no
     * children.
     */
    private final ArrayList<Genre> children;
    private String imageURLSmall;
    private String imageURLLarge;
    private ArrayList<Station> stations = new ArrayList<Station>(0);
    
    /**
     * Passed to readArrayList so nested Genre and Station entries can be rebuilt through their
     * CREATOR fields.
     */
    private static final ClassLoader loader = Genre.class.getClassLoader();
    
    public static final Parcelable.Creator<Genre> CREATOR = new Parcelable.Creator<Genre>() {
        public Genre createFromParcel(Parcel in) {
            return new Genre(in);
        }

        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };

    /**
     * readArrayList returns a raw ArrayList, which is assigned straight to the typed fields.
     */
    @SuppressWarnings("unchecked")
    public Genre(Parcel in) {
        id = in.readLong();
        genreId = in.readString();
        name = in.readString();
        imageURLSmall = in.readString();
        imageURLLarge = in.readString();
        children = in.readArrayList(loader);
        stations = in.readArrayList(loader);
    }
    
    public Genre(String name, String genreId) {
        this.name = name;
        this.genreId = genreId;
        this.id = 0;
        this.children = new ArrayList<Genre>(0);
    }
    
    public Genre(JSONObject jgenre) throws JSONException {
        genreId = jgenre.getString("genreId");
        id = RhapsodyServer.getId(genreId);
        name = jgenre.getString("name");
        // Root genres get no images, so both URLs stay null for them.
        if (!RhapsodyServer.isRootGenre(genreId)) {
            setImages(RhapsodyServer.getGenreImages(genreId));
        }

        JSONArray jchildren = jgenre.optJSONArray("childGenres");
        if (jchildren != null) {
            int len = jchildren.length();
            ArrayList<Genre> children = new ArrayList<Genre>(len);
            for (int ii = 0; ii < len; ii++) {
                // The cast fails if an entry is not a JSON object; each child is parsed with this
                // same constructor, so the whole subtree is built at once.
                JSONObject jchild = (JSONObject) jchildren.get(ii);
                children.add(new Genre(jchild));
            }
            this.children = children;
        } else {
            this.children = new ArrayList<Genre>(0);
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(genreId);
        out.writeString(name);
        out.writeString(imageURLSmall);
        out.writeString(imageURLLarge);
        out.writeList(children);
        out.writeList(stations);
    }
    
    public long getId() {
        return id;
    }

    public String getGenreId() {
        return genreId;
    }

    public String getName() {
        return name;
    }
    
    public List<Genre> getChildren() {
        return children;
    }
    
    public void setImages(Images images) {
        // Both smallImage and largeImage must be present, since images is not checked for null
        // here, unlike Station.setImages.
        imageURLSmall = images.smallImage.getUrl();
        imageURLLarge = images.largeImage.getUrl();
    }
    
    public String getImageURLSmall() {
        return imageURLSmall;
    }
    
    public String getImageURLLarge() {
        return imageURLLarge;
    }
    
    /**
     * Keeps the caller's list itself, so later changes to it show through getStations and
     * getNumStations.
     */
    public void setStations(ArrayList<Station> stations) {
        this.stations = stations;
    }

    public List<Station> getStations() {
        return stations;
    }
    
    public int getNumStations() {
        return stations.size();
    }
    
    @Override
    public String toString() {
        return super.toString() + ": " + id + ": name = " + name;
    }
}
