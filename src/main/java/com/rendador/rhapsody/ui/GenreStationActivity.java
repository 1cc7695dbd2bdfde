/*
 * Station list for one genre passed in the intent, titled with the genre name and backed by a
 * GenreStationCursor.
 */
package com.rendador.rhapsody.ui;

import android.content.Intent;
import android.os.Bundle;

import com.rendador.basic.R;
import com.rendador.data.GenericDataCursor;
import com.rendador.rhapsody.data.Genre;

public class GenreStationActivity extends StationActivity
{
    public static final String EXTRA_GENRE     = "genre";

    private Genre genre;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Runs after super.onCreate has called handleIntent, so genre is already set; this title
        // replaces any title from the intent or saved state.
        setTitleText(getString(R.string.genre_stations_header, genre.getName()));
        
    }
    
    @Override
    protected void handleIntent(Intent intent)
    {
        super.handleIntent(intent);

        genre = (Genre) intent.getParcelableExtra(EXTRA_GENRE);
        
        // The screen cannot work without a genre, so creation fails at once.
        if (genre == null)
            throw new RuntimeException("Missing genreId param");
    }

    @Override
    protected GenericDataCursor getCursor()
    {
        return new GenreStationCursor(this, listView, genre);
    }
    
    @Override
    protected boolean shouldRequery()
    {
        return false;
    }
    
    @Override
    protected int getNoInfoMsgId() { return R.string.server_data_error; }
    

    
}
