package com.rendador.external.android;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small and a large version of one picture.
 */
public class Images {
    public Image smallImage;
    public Image largeImage;

    public Images(Image small, Image large) {
        smallImage = small;
        largeImage = large;
    }

    /**
     * The order matches writeToParcel: a 1/0 flag before each image.
     */
    public Images(Parcel in) {
        if (in.readInt() == 1) {
            smallImage = new Image(in);
        }
        if (in.readInt() == 1) {
            largeImage = new Image(in);
        }
    }

    /**
     * Picks the narrowest and the widest of a JSON array of {url, width, height} objects. Returns
     * null for a null or empty array, or one without any url.
     */
    public static Images parseImages(JSONArray arr) {
        if (arr == null) {
            return null;
        }
        Image small = null;
        Image large = null;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject jo = arr.optJSONObject(i);
            if (jo == null) {
                continue;
            }
            String url = jo.optString("url", null);
            if (url == null || url.length() == 0) {
                continue;
            }
            Image im = new Image(jo.optInt("width"), jo.optInt("height"), url);
            if (small == null || im.getWidth() < small.getWidth()) {
                small = im;
            }
            if (large == null || im.getWidth() > large.getWidth()) {
                large = im;
            }
        }
        return small == null ? null : new Images(small, large);
    }

    public String getSmallURL() {
        return smallImage == null ? null : smallImage.getUrl();
    }

    public String getLargeURL() {
        return largeImage == null ? null : largeImage.getUrl();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(smallImage != null ? 1 : 0);
        if (smallImage != null) {
            smallImage.writeToParcel(dest, flags);
        }
        dest.writeInt(largeImage != null ? 1 : 0);
        if (largeImage != null) {
            largeImage.writeToParcel(dest, flags);
        }
    }
}
