package com.rendador.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The text and link shared for a song. A long URL is shortened before sharing, and the message
 * then carries the short one.
 */
public class ShareData implements Parcelable {

    private String msg;
    private String url;
    private boolean longUrl;

    public ShareData(String msg, String url, boolean longUrl) {
        this.msg = msg;
        this.url = url;
        this.longUrl = longUrl;
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    private ShareData(Parcel in) {
        msg = in.readString();
        url = in.readString();
        longUrl = in.readInt() != 0;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isLongUrl() {
        return longUrl;
    }

    public static final Parcelable.Creator<ShareData> CREATOR = new Parcelable.Creator<ShareData>() {
        public ShareData createFromParcel(Parcel in) {
            return new ShareData(in);
        }

        public ShareData[] newArray(int size) {
            return new ShareData[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(msg);
        out.writeString(url);
        out.writeInt(longUrl ? 1 : 0);
    }
}
