package com.rendador.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One candidate of a song identification: the tags the server matched, with the album's images
 * and match score. It is a CoreMetaData, so a picked candidate goes straight to the tag editor.
 */
public class SongIdData extends CoreMetaData {

    private String imageURLSmall;
    private String imageURLLarge;
    private double albumScore;

    /**
     * Missing strings stay null and missing numbers 0.
     */
    public SongIdData(JSONObject json) {
        super(json.optString("artist", null), json.optString("album", null),
                json.optString("title", null), json.optString("genre", null),
                json.optInt("year"), json.optInt("track"), null);
        imageURLSmall = json.optString("imageURLSmall", null);
        imageURLLarge = json.optString("imageURLLarge", null);
        albumScore = json.optDouble("albumScore", 0);
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    private SongIdData(Parcel in) {
        super(in);
        imageURLSmall = in.readString();
        imageURLLarge = in.readString();
        albumScore = in.readDouble();
    }

    public String getImageURLSmall() {
        return imageURLSmall;
    }

    public String getImageURLLarge() {
        return imageURLLarge;
    }

    public double getAlbumScore() {
        return albumScore;
    }

    public static final Parcelable.Creator<SongIdData> CREATOR = new Parcelable.Creator<SongIdData>() {
        public SongIdData createFromParcel(Parcel in) {
            return new SongIdData(in);
        }

        public SongIdData[] newArray(int size) {
            return new SongIdData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(imageURLSmall);
        out.writeString(imageURLLarge);
        out.writeDouble(albumScore);
    }
}
