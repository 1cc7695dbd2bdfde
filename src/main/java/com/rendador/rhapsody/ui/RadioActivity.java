/*
 * Builds the radio home screen: a station gallery driven by a dial, plus genres shown as a list in
 * portrait or as a second gallery in landscape. onCreate lays out the screen for the current
 * orientation. It then fetches popular stations and the root genre on the thread pool and builds
 * the adapters on the UI thread. Tapping a station creates and plays it, with a spinner shown
 * until the worker reports back; tapping a genre opens its station screen. The destroyed flag and
 * adapter shutdown keep a late fetch from outliving the activity.
 */
package com.rendador.rhapsody.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.rendador.android.AndroidUtil;
import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.rhapsody.data.Genre;
import com.rendador.rhapsody.data.Station;
import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.rhapsody.util.RhapsodyWorker;
import com.rendador.widget.Gallery;
import com.rendador.widget.GalleryAdapterView;
import com.rendador.widget.GalleryDial;

import java.util.List;

public class RadioActivity extends BaseActivity {
    /**
     * Passed as the count in the station request, which limits the gallery to 13 stations.
     */
    private static final int MAX_POP_STATIONS = 13;

    private boolean portrait;            
    /**
     * Set only in portrait; in landscape it stays 0 and is passed to the station adapter that way.
     */
    private int stationsHeight;
    
    private Gallery stations;
    private StationGalleryAdapter stationAdapter;
    private Gallery genreGallery;
    private BaseAdapter genreAdapter;

    private View progress;
    private RhapsodyServer rhapServer;
    private RhapsodyWorker worker;
    /**
     * Set in onDestroy and checked in the UI-thread callback, so a fetch that finishes late leaves
     * the views alone.
     */
    private boolean destroyed;
    
    private final GalleryAdapterView.OnItemClickListener galleryListener = new GalleryAdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(GalleryAdapterView<?> parent, View v, int position, long id) {
            // One listener serves both galleries. Any tap not from the station gallery comes from
            // the genre gallery and is forwarded with a null parent, which genreListener ignores
            // because it reads from genreAdapter.
            if (parent == stations) {
                progress.setVisibility(View.VISIBLE);
                Station station = (Station)parent.getItemAtPosition(position);
                worker.createAndPlayStation(RadioActivity.this, station, stationListener);
            } else {
                genreListener.onItemClick(null, v, position, id);
            }   
        }
    };
    
    private final RhapsodyWorker.Listener stationListener = new RhapsodyWorker.Listener() {
        @Override
        public void onComplete(int rc) {
            if (rc != 0) {
                // makeText with an int uses it as a string resource id, so a nonzero rc is shown
                // as that string. The spinner is hidden either way.
                Toast.makeText(RadioActivity.this, rc, Toast.LENGTH_SHORT).show();
            }
            progress.setVisibility(View.GONE);
        }
    };
    
    private final AdapterView.OnItemClickListener genreListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Intent intent = new Intent(RadioActivity.this, GenreStationActivity.class);
            // The position indexes genreAdapter directly, whichever view the tap came from.
            Genre genre = (Genre)genreAdapter.getItem(position);
            intent.putExtra("genre", genre);
            startActivity(intent);
        }
    };
    
    private final View.OnClickListener popListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(RadioActivity.this, PopularStationActivity.class));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(RendaDorR.string.radio_menu_stations));

        rhapServer = RhapsodyServer.getInstance();
        worker = RhapsodyWorker.getInstance();

        progress = findViewById(R.id.mainProgress);
        progress.setVisibility(View.VISIBLE);

        stations = (Gallery)findViewById(R.id.stations);
        stations.setSpacing(1);
        stations.setUnselectedAlpha(1);
        stations.setOnItemClickListener(galleryListener);
        
        // Every orientation other than landscape, including square or undefined, counts as
        // portrait.
        portrait = (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) ? true : false;
        if (portrait) {
            int dialHeight = getResources().getDimensionPixelSize(R.dimen.dialHeight);
            DisplayMetrics metrics = AndroidUtil.getDisplayMetrics();
            // The station gallery gets 30% of the screen height minus the dial: an 800-pixel-high
            // screen with a 60-pixel dial gives 240 - 60 = 180.
            stationsHeight = (int)(metrics.heightPixels * 0.3f) - dialHeight;
            stations.getLayoutParams().height = stationsHeight;
        } else {
            View header = findViewById(R.id.popStationsHeader);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)header.getLayoutParams();
            // Giving both headers zero height and weight 1 makes them split the leftover space
            // evenly.
            params.height = 0;
            params.weight = 1.0f;
            params = (LinearLayout.LayoutParams)findViewById(R.id.genreStationsHeader).getLayoutParams();
            params.height = 0;
            params.weight = 1.0f;
            genreGallery = (Gallery)findViewById(R.id.genreGallery);
            genreGallery.setSpacing(1);       
            genreGallery.setUnselectedAlpha(1);
            genreGallery.setOnItemClickListener(galleryListener);
        }

        findViewById(R.id.moreLabel).setOnClickListener(popListener);
        findViewById(R.id.moreButton).setOnClickListener(popListener);
        
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Both requests run one after the other on the pool thread, and either may return
                // null.
                final List<Station> stationList = rhapServer.getRadioStations(null, true, 0, MAX_POP_STATIONS);
                final Genre rootGenre = rhapServer.getRootGenre();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) return;
                        progress.setVisibility(View.GONE);

                        // if either request failed, check the network
                        if ((stationList == null) || (rootGenre == null)) {
                            // The spinner is already hidden, so after this early return the screen
                            // shows no stations or genres, only the network check.
                            RhapsodyWorker.checkNetwork(RadioActivity.this, true, true);
                            return;
                        }
                        
                        // Any earlier adapter is shut down before its replacement is created.
                        if (stationAdapter != null) stationAdapter.shutdown();
                        stationAdapter = new StationGalleryAdapter(RadioActivity.this, stationList, portrait, stationsHeight);
                        stations.setAdapter(stationAdapter);
                        GalleryDial dial = (GalleryDial)findViewById(R.id.dial);
                        dial.setGallery(RadioActivity.this, stations);
                        if (portrait) {
                            ListView genres = (ListView)findViewById(R.id.genreList);
                            View header = getLayoutInflater().inflate(RendaDorR.layout.genre_station_header, null);
                            // Both header views are added as not selectable.
                            genres.addHeaderView(header, null, false);
                            ImageView line = new ImageView(RadioActivity.this);
                            // A 2-pixel divider that FIT_XY stretches across the full width.
                            line.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 2));
                            line.setImageResource(RendaDorR.drawable.horiz_line);
                            line.setScaleType(ImageView.ScaleType.FIT_XY);
                            genres.addHeaderView(line, null, false);                            
                            genreAdapter = new GenreListAdapter(RadioActivity.this,  RendaDorR.layout.genre_list_item, genres, rootGenre.getChildren(), genreListener);
                            genres.setAdapter(genreAdapter);
                        } else {
                            if (genreAdapter != null) genreAdapter.shutdown();
                            // The gallery adapter gets no listener; its taps reach galleryListener
                            // instead.
                            genreAdapter = new GenreGalleryAdapter(RadioActivity.this,  RendaDorR.layout.genre_gallery_item,
                                genreGallery, rootGenre.getChildren(), null);
                            genreGallery.setAdapter(genreAdapter);
                        }
                    }
                });
            }
        });
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Either adapter may still be null here if the fetch never completed.
        if (stationAdapter != null) stationAdapter.shutdown();
        if (genreAdapter != null) genreAdapter.shutdown();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected int getContentLayout() {
        return RendaDorR.layout.radio_stations;
    }

}
