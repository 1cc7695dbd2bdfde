/*
 * Pages genre data from the server named by the BroadjamUrl property into a list of row data for
 * the genre list. The JSONDataCursor base asks getDataUrl for each page's request URL and passes
 * the parsed response to parseJson. parseJson appends rows and reports how many arrived.
 * FETCH_SIZE and MAX_CONTESTS are handed to the base constructor.
 */
package com.rendador.broadjam;

import android.app.Activity;
import android.widget.ListView;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.R;
import com.rendador.data.GenericColumnData;
import com.rendador.data.JSONDataCursor;
import com.rendador.log.Logger;
import com.rendador.util.Server;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadjamGenreListCursor extends JSONDataCursor {
    private final static Logger log = Logger.getRootLogger();
    private static final int FETCH_SIZE = 25;
    private static final int MAX_CONTESTS = 400;
    
    private Server server;
    
    public BroadjamGenreListCursor(Activity activity, ListView owner, BroadjamGenre contest) {
        super(activity, owner, R.drawable.default_artist_list , FETCH_SIZE, MAX_CONTESTS, 0);
        server = Server.getInstance(AndroidUtil.getProperties().getProperty("BroadjamUrl"));
    }
    
    @Override
    public BroadjamGenre getData() {
        return (BroadjamGenre)super.getData();
    }

    @Override
    public String getDataUrl(int startIndex, int count) {
        String[] params = new String[] {
                "start", Integer.toString(startIndex),
                "count", Integer.toString(count)
        };
        return server.getNewUrl("getBroadjamGenres", params);
    }

    @Override
    public int parseJson(JSONObject json, List<GenericColumnData> data,
            int currentSize, int requestedCount) {
        int responseSize = 0;
        boolean more = false;
        int startSize = data.size();
        
        if ((json == null) || (json.length() == 0)) {
        }
        else {
            try {
                String error = json.optString("error", null);
                if (error == null) {
                    JSONArray jcontests = json.getJSONArray("contests");
                    int len = jcontests.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject jcontest = (JSONObject)jcontests.get(i);
                        // An entry with a "heading" key becomes a plain text row; every other
                        // entry is parsed as a BroadjamGenre and stored with its small image URL.
                        String heading = jcontest.optString("heading", null);
                        if(heading != null) {
                            data.add(new GenericColumnData(heading));
                        }
                        else {
                            data.add(toData(new BroadjamGenre(jcontest)));
                        }
                    }
                    // Heading rows count toward responseSize. If parsing throws partway through,
                    // rows already added are removed from data and responseSize stays 0.
                    responseSize = len;
                    more = json.getBoolean("more");
                }
                else {
                    log.error("BroadjamGenreListCursor.parseJson: server error: " + error);
                }
            }
            catch (JSONException e) {
                log.error("BroadjamGenreListCursor.parseJson: malformed json:", e, json);
                // If only the "more" flag is missing, responseSize already equals len, so the
                // parsed rows are kept; with more still false, the list is treated as complete.
                data.subList(startSize + responseSize, data.size()).clear();
            }
            catch( Exception e ) {
                log.error("BroadjamGenreListCursor.parseJson: " + json + ":", e );
                data.subList(startSize + responseSize, data.size()).clear();
            }
        }

        // totalResults is fixed once the server reports no more rows or returns a short page; for
        // example, 50 rows already counted plus 10 of 25 requested sets it to 60. An error or
        // empty response returns 0 and fixes the total at the current count.
        if (!more || responseSize < requestedCount) {
            totalResults.set(getCount() + responseSize);
        }
        return responseSize;
    }
    
    private GenericColumnData toData(BroadjamGenre contest) {
        return new GenericColumnData(contest, contest.getImageURLSmall());
    }
}
