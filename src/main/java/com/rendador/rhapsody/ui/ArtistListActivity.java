/*
 * Lists artists related to a given artist, grouped under headings. Tapping a row opens that
 * artist's hub, and the row's play button starts a station for it. The Artist comes from the
 * intent, and onCreate requires it before posting message 1 to start population.
 */
package com.rendador.rhapsody.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.Artist;
import com.rendador.rhapsody.data.Station;

public class ArtistListActivity extends BaseListActivity {
    
    public static final String EXTRA_ARTIST = "alaArtist";
    
    private Artist artist;
    private ArtistListCursor cursor;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (artist == null) {
            throw new RuntimeException("No artist param");
        }
        setTitleText(getString(R.string.similar_artists));
        
        // trigger list population
        handler.sendEmptyMessage(1);
    }
    
    @Override
    protected void handleIntent(Intent i) {
        super.handleIntent(i);
        artist = i.getParcelableExtra(EXTRA_ARTIST);
    }
    
    @Override
    protected void populate() {
        // Built on every populate call from the intent's artist.
        cursor = new ArtistListCursor(this, listView, artist);
        
        ArtistListAdapter adapter = new ArtistListAdapter(this, 
                RendaDorR.layout.play_list_item, RendaDorR.layout.play_list_heading, 
                cursor, playListener, null);
        populateList(cursor, adapter, true, true);
    }
    
    /**
     * Uses whatever row the cursor is on when the click arrives; no row position is passed in.
     */
    private final View.OnClickListener playListener = new View.OnClickListener() {
        public void onClick(View v) {
            playStation(new Station(cursor.getData()));
        }
    };
    
    @Override
    protected void onListItemClick(int position) {
        // position is ignored, and the cursor's current row is used instead.
        launchArtistHub(cursor.getData());
    }
}
