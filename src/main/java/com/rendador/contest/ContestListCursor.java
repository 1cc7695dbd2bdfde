/*
 * Pages a server's contest list into a list view through the JSONDataCursor base class, asking for
 * 25 entries at a time and capping the list at 400. getDataUrl builds the URL for each page from a
 * start index and a count. parseJson turns the JSON reply into rows and returns how many it read.
 * Entries that carry a "heading" become heading rows, and every other entry becomes a Contest row
 * with its small image URL, whose thumbnails use the contest image cache set in the constructor.
 */
package com.rendador.contest;

import android.app.Activity;
import android.widget.ListView;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.data.GenericColumnData;
import com.rendador.data.JSONDataCursor;
import com.rendador.log.Logger;
import com.rendador.util.FileBackedMemoryCacheMap;
import com.rendador.util.Server;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContestListCursor extends JSONDataCursor {
    /**
     * Page size and overall cap, both handed to the base class in the constructor.
     */
    private static final int FETCH_SIZE = 25;
    private static final int MAX_CONTESTS = 400;
    private Server server;
    private static final Logger log = Logger.getRootLogger();
    
    public ContestListCursor(Activity activity, ListView owner, Contest searchedContest) {        
        super(activity, owner, R.drawable.default_artist_list, FETCH_SIZE, MAX_CONTESTS, 0);
        setThumbCache(FileBackedMemoryCacheMap.contestCache);
        // The contest server's base address comes from the app property ContestUrl, and every page
        // URL is built against it.
        server = Server.getInstance(AndroidUtil.getProperties().getProperty("ContestUrl"));
    }
    
    @Override
    public Contest getData() {
        return (Contest)super.getData();
    }
    
    /*
     * (non-Javadoc)
     * @see com.rendador.data.JSONDataCursor#getDataUrl(int, int)
     */
    @Override
    public String getDataUrl(int startIndex, int numItems) {
        // Paging window, sent as alternating name and value pairs: startIndex 50 with numItems 25
        // gives start=50 and count=25.
        String[] params = new String[] {
                "start",            Integer.toString(startIndex),
                "count",            Integer.toString(numItems),
        };
        
        String path = server.getNewUrl("getContests", params);
        String url  = path.toString();
        return url;
    }

    /*
     * (non-Javadoc)
     * @see com.rendador.data.JSONDataCursor#parseJson(org.json.JSONObject, java.util.List, int, int)
     */
    @Override
    public int parseJson(JSONObject jo, List<GenericColumnData> data, int from, int count) {
        int len = 0;
        boolean more = false;
        // Number of rows present before this call; the catch blocks trim the list back to this
        // mark.
        int startSize = data.size();
        
        // A null or empty reply, or one with an error field, leaves len at 0 and more false, so
        // the total below gets fixed and no further page is needed.
        if (jo != null && jo.length() != 0) {
            try {
                String error = jo.optString("error", null);
                if (error == null) {                

                    JSONArray contests = jo.getJSONArray("contests");
                    int num = contests.length();
                    for (int i = 0; i < num; i++) {
                        JSONObject jcontest = (JSONObject)contests.get(i);
                        String heading = jcontest.optString("heading", null);
                        if (heading != null) {
                            String headingName = heading;
                            data.add(new GenericColumnData(headingName));
                        } else {
                            data.add(toData((new Contest(jcontest))));
                        }
                    }
                    // len is set only after every entry has been appended. An exception inside the
                    // loop therefore leaves len at 0, and the catch blocks remove every row this
                    // call added. A failure reading more afterwards removes none.
                    len = num;
                    more = jo.getBoolean("more");
                } else {
                    log.error("ContestListCursor.parseJson: server error: " + error);
                }
            } catch (JSONException e) {
                log.error("ContestListCursor.parseJson: malformed json:", e, jo);
                data.subList(startSize + len, data.size()).clear();
            } catch (Exception e) {
                log.error("ContestListCursor.parseJson: " + jo + ":", e);
                data.subList(startSize + len, data.size()).clear();
            }
        }

        // Fixes the total once the server reports no more, or sends a short page: with count 25
        // and 10 entries returned, the total becomes the current count plus 10.
        if (!more || len < count) {
            totalResults.set(getCount() + len);
        }
        return len;
    }

    private GenericColumnData toData(Contest contest) {
        return new GenericColumnData(contest, contest.getImageURLSmall());
    }
}
