/*
 * Station cursor for one genre that uses the stations already stored on the genre when there are
 * any, and otherwise queries the server page by page. isQueryCursor picks the mode from the list
 * read from genre.getStations() at construction time.
 */
package com.rendador.rhapsody.ui;

import android.app.Activity;
import android.widget.ListView;

import com.rendador.data.GenericColumnData;
import com.rendador.rhapsody.data.Genre;
import com.rendador.rhapsody.data.Station;
import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.rhapsody.net.RhapsodyUrlManager;

import java.util.ArrayList;
import java.util.List;

public class GenreStationCursor extends StationCursor
{
    private final Genre genre;
    private List<Station> stations;
    private final RhapsodyUrlManager  urlMgr;

    public GenreStationCursor(Activity activity, ListView listView, Genre genre)
    {
        super(activity, listView);

        this.genre = genre;
        stations = genre.getStations();
        urlMgr = RhapsodyServer.getInstance().getUrlMgr();
    }

    @Override
    protected boolean isQueryCursor()
    {
        return stations == null || stations.size() == 0;
    }

    /**
     * Ignores the paging arguments, adds every stored station at once, and sets the total to that
     * number; with no stored stations it returns 0.
     */
    @Override
    protected int localFetch(int nextIndex, int numResults, ArrayList<GenericColumnData> newData) {
        if (stations != null)
            for (Station station : stations)
                newData.add(toData(station));
        
        int num = newData.size();
        totalResults.set(num);
        return num;
    }

    /**
     * The URL asks for the range from start to start + numResults; for example, start 20 with
     * numResults 20 gives 20 to 40.
     */
    public String getDataUrl(int start, int numResults)
    {
        return urlMgr.buildGetProgrammedStationsForGenreUrl(genre.getGenreId(), start, start + numResults); 
    }
}
