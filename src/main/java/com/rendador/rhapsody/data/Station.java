/*
 * Represents a radio station as a Source identified by a type and a string station id, with a
 * numeric id, display text and image URLs. Stations come from vendor JSON, from explicit fields,
 * or from a song or artist that seeds a station of the matching type. fromJson and toJson
 * round-trip the type, ids, name, description and image id. The Parcel pair also carries the
 * tagline and image URLs. Equality and hashing use only the type and numeric id.
 */
package com.rendador.rhapsody.data;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.rendador.RendaDorApp;
import com.rendador.basic.R;
import com.rendador.data.Artist;
import com.rendador.external.android.Images;
import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.rhapsody.util.RhapsodyWorker;
import com.rendador.ui.data.Source;
import com.rendador.util.Server.PlaylistType;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Station extends Source implements Parcelable {

    private long id;
    private String name;
    private String desc;
    private String tagline;
    private String imageId;
    private String imageURLSmall;
    private String imageURLLarge;
    private PlaylistType type;

    public Station(JSONObject jstation) throws JSONException {
        // The superclass stores the station id as sourceId, which the next lines use for the
        // numeric id and the image lookup.
        super(PlaylistType.VENDOR_STATION.name(), jstation.getString("stationId"));

        this.type = PlaylistType.VENDOR_STATION;
        this.id = RhapsodyServer.getId(this.sourceId);
        this.name = jstation.getString("name");
        // A missing description or tagline becomes an empty string rather than null.
        this.desc = jstation.optString("description", "");
        this.tagline = jstation.optString("tagline", "");
        setImages(RhapsodyServer.getStationImages(this.sourceId));
    }
    
    public Station(PlaylistType type, long id, String stationId, String name,
            String desc, String imageId) {
        // The station id is lowercased with Locale.US, so casing does not depend on the device
        // locale. It then gets the type's prefix if it lacks one; a null stationId throws here.
        super(type.name(), RhapsodyWorker.ensurePrefix(stationId.toLowerCase(Locale.US), type.prefix));

        this.type = type;
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.imageId = imageId;
        // getImageId falls back to the station id when no image id was given.
        String imgId = getImageId();
        if (imgId != null)
            setImages(RhapsodyServer.getStationImages(type, imgId));
    }

    public Station(RhapsodyTrack song) {
        // A song station is seeded by the track id and shows the track's album art.
        this(PlaylistType.SONG_STATION, RhapsodyServer.getId(song.getId()), song.getId(),
                song.getTitle(), null, song.getVendorAlbumId());
    }
    
    public Station(Artist artist) {
        // No image id is passed, so images are looked up by the artist station's id.
        this(PlaylistType.ARTIST_STATION, RhapsodyServer.getId(artist.getArtistId()),
                    artist.getArtistId(), artist.getArtistName(), null, null);
    }
    
    public static Station fromJson(JSONObject stationInfo) throws JSONException {
        // desc and imageId may be null and are then left out by toJson
        return new Station(PlaylistType.valueOf(stationInfo.getString("type")), 
                           stationInfo.getLong("id"), stationInfo.getString("stationId"),
                           stationInfo.getString("name"), stationInfo.optString("desc", null),
                           stationInfo.optString("imageId", null));
    }
    
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type.name());
        json.put("id", id);
        json.put("stationId", this.sourceId);
        json.put("name", name);
        json.put("desc", desc);
        json.put("imageId", imageId);
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Superclass fields go first; the Parcel constructor must read them back in this same
        // order.
        super.writeToParcel(out, flags);
        // The type travels as its ordinal, so both ends depend on PlaylistType keeping the same
        // order. An index out of range is caught on reading and becomes VENDOR_STATION.
        out.writeInt(type.ordinal());
        out.writeLong(id);
        out.writeString(name);
        out.writeString(desc);
        out.writeString(tagline);
        out.writeString(imageId);
        out.writeString(imageURLSmall);
        out.writeString(imageURLLarge);
    }

    public Station(Parcel in) {
        super(in);
        try {
            type = PlaylistType.values()[in.readInt()];
        } catch (Exception ex) {
            type = PlaylistType.VENDOR_STATION;
        }
        id = in.readLong();
        name = in.readString();
        desc = in.readString();
        tagline = in.readString();
        imageId = in.readString();
        imageURLSmall = in.readString();
        imageURLLarge = in.readString();
    }
    
    public String getTitle() {
        final String title;
        Resources res = RendaDorApp.getInstance().getResources();
        // Artist and song stations format their name into a localized title, vendor stations use
        // the name as is, and other types have no title.
        if (type == PlaylistType.ARTIST_STATION || type == PlaylistType.SONG_STATION)
            title = res.getString(R.string.radio_station_title, name);
        else if (type == PlaylistType.VENDOR_STATION)
            title = name;
        else
            title = null;
        return title;
    }

    public PlaylistType getType() {
        return type;
    }

    /**
     * The numeric station ID. See also {@link #getStationId()}
     */
    public long getId() {
        return id;
    }

    /**
     * The station ID string. See also {@link #getId()}
     */
    public String getStationId() {
        return sourceId;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getTagline() {
        return tagline;
    }

    public String getImageId() {
        return imageId != null ? imageId : this.sourceId;
    }

    public void setImages(Images images) {
        // A null argument leaves the current URLs unchanged.
        if (images != null) {
            imageURLSmall = images.smallImage.getUrl();
            imageURLLarge = images.largeImage.getUrl();
        }
    }

    public String getImageURLSmall() {
        return imageURLSmall;
    }
    
    public String getImageURLLarge() {
        return imageURLLarge;
    }
    
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof Station) {
            Station s = (Station) o;
            // The station id string, name and images are ignored: two stations of the same type
            // and numeric id are equal.
            return s.type == type && s.id == id;
        }
        
        return false;
    }
    
    @Override
    public int hashCode() {
        // Built from the same two fields as equals; for id 1 and ordinal 2 it gives (1 + 527) * 31
        // + 2 = 16370. The cast keeps only the low 32 bits of id.
        return ((int) id + 527) * 31 + (int) type.ordinal();
    }
    
    @Override
    public String toString() {
        return super.toString() + ": type = " + type + ", name = " + name
                + ", desc = " + desc + ", imageId = " + imageId;
    }

    public static final Parcelable.Creator<Station> CREATOR = new Parcelable.Creator<Station>() {
        public Station createFromParcel(Parcel in) {
            return new Station(in);
        }

        public Station[] newArray(int size) {
            return new Station[size];
        }
    };
    
}
