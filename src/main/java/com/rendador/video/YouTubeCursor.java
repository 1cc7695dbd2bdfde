/*
 * Pages through a JSON video search feed for one artist and song, turning each feed entry into a
 * YouTubeData row that is paired with a thumbnail URL for the list. The JSONDataCursor base asks
 * getDataUrl for the address of each batch and hands the parsed reply to parseJson, which records
 * the total hit count and appends rows to the storage list it is given. A single static cursor is
 * kept between calls: getCursor reuses it when the artist and song match, and checkCache and
 * clearCache drop it once the current track differs. YouTubeData holds the fields of one row and
 * can be written to a Parcel and read back from one.
 */
package com.rendador.video;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ListView;

import com.rendador.basic.R;
import com.rendador.data.GenericColumnData;
import com.rendador.data.JSONDataCursor;
import com.rendador.log.Logger;
import com.rendador.music.MusicUtils;
import com.rendador.util.Web2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeCursor extends JSONDataCursor {
     
    /**
     * Base feed address, read from the YouTubeUrl app property with a built-in default; it ends
     * with the query parameter so the search terms can be appended straight after it.
     */
    private static final String baseURL = com.rendador.RendadorAppProperties.getProperties()
            .getProperty("YouTubeUrl", "http://gdata.youtube.com/") + "feeds/mobile/videos?q=";
    private static final String startParam = "&start-index=";
    private static final String resultsParam = "&max-results=";
    /**
     * Fixed trailing parameters that select API version 2, the Music category, JSON output and a
     * fixed format list.
     */
    private static final String otherParams = "&v=2&category=Music&alt=json&format=1,6";
    private String artist;
    private String song;
    
    
    /**
     * Handed to the JSONDataCursor constructor as the batch size, together with MAX_SIZE.
     */
    private final static int BATCH_SIZE = 10;
    private final static int MAX_SIZE = 200;
    
    // JSON keys
    private static final String KEY_feed = "feed";
    private static final String KEY_openSearch$totalResults = "openSearch$totalResults";
    private static final String KEY_$t = "$t";
    private static final String KEY_entry = "entry";
    private static final String KEY_gd$rating = "gd$rating";
    private static final String KEY_average = "average";
    private static final String KEY_numRaters = "numRaters";
    private static final String KEY_yt$statistics = "yt$statistics";
    private static final String KEY_viewCount = "viewCount";
    private static final String KEY_published = "published";
    private static final String KEY_title = "title";
    private static final String KEY_media$group = "media$group";
    private static final String KEY_media$content = "media$content";
    private static final String KEY_duration = "duration";
    private static final String KEY_url = "url";
    private static final String KEY_media$thumbnail = "media$thumbnail";
        
    /**
     * Private so that instances come only from getCursor; a null artist is stored as an empty
     * string, so getDataUrl's length check and the artist comparisons in getCursor and checkCache
     * have an object to call on.
     */
    private YouTubeCursor(Activity activity, ListView lv, String artist, String song) {
        super(activity, lv, R.drawable.youtube_default, BATCH_SIZE, MAX_SIZE, 1);
        if (artist == null) {
            artist = "";
        }
        this.artist = artist;
        this.song = song;
    }
    
    
    /**
     * The one cursor shared across callers; getCursor replaces or reuses it, and clearCache and
     * checkCache drop it.
     */
    private static YouTubeCursor cachedCursor;
    public static YouTubeCursor getCursor(Activity activity, ListView lv, String artist, String song) {
        // An open cursor for the same artist and song takes the new activity and is restarted
        // rather than rebuilt; an open cursor for another query is closed before being replaced; a
        // closed or absent cursor is simply replaced.
        if (cachedCursor != null && !cachedCursor.isClosed()) {
            if (cachedCursor.getArtist().equals(artist) && cachedCursor.getSong().equals(song)) {
                cachedCursor.activity = activity;
                cachedCursor.restart();
            } else {
                cachedCursor.close();
                cachedCursor = new YouTubeCursor(activity, lv, artist, song);
            }
        } else {
            cachedCursor = new YouTubeCursor(activity, lv, artist, song);
        }
        return cachedCursor;
    }
    
    
    /**
     * Closes the cached cursor if it is still open and forgets it in every case, so the next
     * getCursor call builds a fresh one.
     */
    public static void clearCache() {
        if (cachedCursor != null && !cachedCursor.isClosed()) {
            
            cachedCursor.close();
        }
        cachedCursor = null;
    }
    
    /**
     * Checks if the cache can be reused for the current track;
     * if the cache can not be reused, we clean it
     */
    public static boolean checkCache() {
        String artist = MusicUtils.getCurrentArtistName();
        String song = MusicUtils.getCurrentTrackName();
        if (cachedCursor != null) {
            if (!cachedCursor.getArtist().equals(artist) || !cachedCursor.getSong().equals(song)) {
                clearCache();
            }
        }
        // True only when a cursor survives the check, so the caller can tell whether a search for
        // the current track is already held.
        return (cachedCursor != null);
    }
    
    
    /**
     * Casts the base class's data for the current row; every row parseJson stores is built around
     * a YouTubeData.
     */
    public YouTubeData getYouTubeData() {
        return (YouTubeData)this.getData();
    }
    public String getArtist() {
        return artist;
    }
    public String getSong() {
        return song;
    }
    @Override
    public String getDataUrl(int beginIndex, int endIndex) {
        // Example: artist "A B", song "C", beginIndex 1, endIndex 10 gives baseURL + sanitized "A
        // B" + '+' + sanitized "C" + "&start-index=1&max-results=10" + otherParams. With an empty
        // artist the '+' separator is left out, and endIndex is sent as the max-results count.
        StringBuffer sb = new StringBuffer();
        sb.append(baseURL);
        if (artist.length() != 0) {
            sb.append(Web2.sanitize(artist));
            sb.append('+');
        }
        sb.append(Web2.sanitize(song));
        sb.append(startParam);
        sb.append(beginIndex);
        sb.append(resultsParam);
        sb.append(endIndex);
        sb.append(otherParams);
        return sb.toString();
    }

    
    private static final Logger log = Logger.getRootLogger();
    /**
     * Reads the feed object, stores its total hit count in totalResults, then walks the entry
     * array; returns the number of rows appended to storage, which is 0 when the feed has no entry
     * key. currentSize and downloadCount are not read here.
     */
    @Override
    public int parseJson(JSONObject jsonObject, List<GenericColumnData> storage, int currentSize, int downloadCount) {
        int addedCount = 0;
        try {
            jsonObject = jsonObject.getJSONObject(KEY_feed);
            
            JSONObject temp = jsonObject.getJSONObject(KEY_openSearch$totalResults);
            // Set before the entry check, so a page with no entries still reports the total hit
            // count.
            totalResults.set(temp.getInt(KEY_$t));
            
            if (!jsonObject.has(KEY_entry)) {
                return addedCount;
            }
            JSONArray jsonArray = jsonObject.getJSONArray(KEY_entry);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Null slots are skipped and not counted.
                if (jsonArray.isNull(i)) {
                    continue;
                }
                YouTubeData youTubeData = new YouTubeData();
                JSONObject obj = jsonArray.getJSONObject(i);
                
                // get the popularity data
                if (obj.has(KEY_gd$rating)) {
                    temp = obj.getJSONObject(KEY_gd$rating);
                    youTubeData.rating = temp.getDouble(KEY_average);
                    youTubeData.numRaters = temp.getString(KEY_numRaters);
                }
                if (obj.has(KEY_yt$statistics)) {
                    temp = obj.getJSONObject(KEY_yt$statistics);
                    youTubeData.views = temp.getString(KEY_viewCount);
                }
                
                // the publishing date
                if (obj.has(KEY_published)) {
                    temp = obj.getJSONObject(KEY_published);
                    String date = temp.getString(KEY_$t);
                    // Keeps only the text before the first 'T' of the published timestamp.
                    int idx = date.indexOf('T');
                    youTubeData.date = date.substring(0, idx);
                }
                
                // Title, the first media content entry's duration and url, and the first thumbnail
                // url are required; if any is missing the entry is dropped without being counted
                // and the loop goes on to the next one.
                try {
                // basic data
                temp = obj.getJSONObject(KEY_title);
                youTubeData.title = temp.getString(KEY_$t);
                JSONObject mediaGroup = obj.getJSONObject(KEY_media$group);
                JSONArray jarray = mediaGroup.getJSONArray(KEY_media$content);
                temp = jarray.getJSONObject(0);
                youTubeData.duration = temp.getString(KEY_duration);
                youTubeData.url = temp.getString(KEY_url);
                jarray = mediaGroup.getJSONArray(KEY_media$thumbnail);

                String imageUrl = jarray.getJSONObject(0).getString(KEY_url);
                GenericColumnData genericColumnData = new GenericColumnData(youTubeData, imageUrl);
                storage.add(genericColumnData);
                addedCount++;
                } catch (JSONException e) {
                    // some items do not have all the information, just eat the exception
                }     
            }
            
        } catch (JSONException e) {
            // Rows appended before this error remain in storage and are included in the returned
            // count.
            log.error("YouTubeCursor.parseJson: outer " +
                        "exception ", e);
        }
        return addedCount;
    }
    
    /**
     * Values for one video row; rating starts as NaN so a row without rating data can be told
     * apart from a rated one.
     */
    public static class YouTubeData implements Parcelable {
        private String title;
        private String views;
        private double rating = Double.NaN;
        private String numRaters;
        private String url;
        private String duration;
        private String date;
        
        public int describeContents() {
            return 0;
        }
        /**
         * The write order must match the read order in createFromParcel; a new field has to go at
         * the same place in both.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(views);
            dest.writeDouble(rating);
            dest.writeString(numRaters);
            dest.writeString(url);
            dest.writeString(duration);
            dest.writeString(date);
        }

        public static final Parcelable.Creator<YouTubeData> CREATOR = new Parcelable.Creator<YouTubeData>() {
            public YouTubeData createFromParcel(Parcel source) {
                YouTubeData rval = new YouTubeData();
                rval.title = source.readString();
                rval.views = source.readString();
                rval.rating = source.readDouble();
                rval.numRaters = source.readString();
                rval.url = source.readString();
                rval.duration = source.readString();
                rval.date = source.readString();
                return rval;
            }

            public YouTubeData[] newArray(int size) {
                return new YouTubeData[size];
            }
        };
        public String getDate() {
            return date;
        }
        public String getViews() {
            return views;
        }
        public String getDuration() {
            return duration;
        }
        public String getNumRaters() {
            return numRaters;
        }
        public double getRating() {
            return rating;
        }
        public String getTitle() {
            return title;
        }
        public String getUrl() {
            return url;
        }
        
    }
}
