/*
 * An artist hub screen: portrait, artist-radio button, bio preview, and links to similar artists
 * and to a jump target, above a list of the artist's top tracks headed by a play-all row. onCreate
 * requires the Artist from the intent to be set already by handleIntent. A single click listener
 * serves every tappable view and tells them apart by identity. Station creation reports back
 * through stationListener, which hides the progress spinner. If the artist arrives without a bio,
 * populate() fetches it on the thread pool and posts it to the UI thread through setBio.
 */
package com.rendador.rhapsody.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.ContextMenu;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.data.Artist;
import com.rendador.data.GenericDataCursor;
import com.rendador.music.AlbumArtHandler;
import com.rendador.rhapsody.data.Station;
import com.rendador.rhapsody.net.ImageTypeSize;
import com.rendador.rhapsody.net.RhapsodyServer;
import com.rendador.rhapsody.util.RhapsodyWorker;

public class ArtistHub extends TrackListActivity {

    public static final String EXTRA_ARTIST = "tlaArtist";
    
    private Artist artist;
    private String bio;
    private View radio;
    private ImageView image;
    private View radioText;
    private TextView bioText;
    private View similar;
    private View jump;
    private View mainProgress;
    
    private AlbumArtHandler albumArtHandler;
    
    private final RhapsodyServer server = RhapsodyServer.getInstance();
    
    /**
     * Same pattern as the bio screen: on success show the bitmap, then quit the one-request
     * loader.
     */
    private final Handler artHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AlbumArtHandler.ArtResponse resp = (AlbumArtHandler.ArtResponse) msg.obj;
            if (resp.result == AlbumArtHandler.ResultCode.NORMAL) {
                image.setImageBitmap(resp.bitmap);
            }
            albumArtHandler.quit();
        }
    }; 
    
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Both the radio icon and its label start a station. The spinner stays visible until
            // stationListener fires.
            if (v == radio || v == radioText) {
                mainProgress.setVisibility(View.VISIBLE);
                RhapsodyWorker.getInstance().createAndPlayStation(
                        ArtistHub.this, new Station(artist), stationListener);
                
            } else if (v == bioText && bio != null) {
                Intent intent = new Intent(ArtistHub.this, ArtistBio.class);
                intent.putExtra(ArtistBio.EXTRA_ARTIST, artist);
                startActivity(intent);
                
            } else if (v == similar) {
                Intent intent = new Intent(ArtistHub.this, ArtistListActivity.class);
                intent.putExtra(ArtistListActivity.EXTRA_ARTIST, artist);
                startActivity(intent);
                
            } else if (v == jump) {
                RhapsodyWorker.getInstance().showArtistInRhapsody(ArtistHub.this, artist, null);
            }
        }
    };
    
    private final RhapsodyWorker.Listener stationListener = new RhapsodyWorker.Listener() {

        // errorId is a string resource, with 0 meaning success. The spinner is hidden in both
        // cases.
        public void onComplete(int errorId) {
            if (errorId != 0) {
                Toast.makeText(ArtistHub.this, errorId, Toast.LENGTH_SHORT).show();
            }
            
            mainProgress.setVisibility(View.GONE);
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Fail early, because every view set up below reads artist.
        if (artist == null) {
            throw new RuntimeException("No artist param");
        }
        
        String artistName = artist.getArtistName(); 
        setTitleText(artistName);
        
        listView.setFastScrollEnabled(false);
        
        mainProgress = findViewById(R.id.mainProgress);
        
        image = (ImageView) findViewById(R.id.image);
        ImageTypeSize portraitSize = ImageTypeSize.ArtistHubPortrait;
        image.setImageBitmap(portraitSize.getDefaultImage());
        
        String url = portraitSize.getUrl(artist.getArtistId());
                
        AlbumArtHandler.ArtRequest req = new AlbumArtHandler.ArtRequest(0, url);
        
        albumArtHandler = AlbumArtHandler.get(this, artHandler, 0, 0, false);
        albumArtHandler.requestAlbumArt(req, false);
        
        radio = findViewById(R.id.artistRadioPlay);
        radio.setOnClickListener(clickListener);
        
        radioText = findViewById(R.id.artistRadioPlayText);
        radioText.setOnClickListener(clickListener);
        
        similar = findViewById(R.id.similarArtists);
        similar.setOnClickListener(clickListener);
        
        jump = findViewById(R.id.jump);
        jump.setOnClickListener(clickListener);
        
        bioText = (TextView) findViewById(R.id.artistBio);
        bioText.setOnClickListener(clickListener);
                
        // Uses whatever bio the Artist already carries. If that bio is empty, bio stays null and
        // populate() fetches it.
        setBio(artist.getBio());
    }
    
    /**
     * Null or empty text is ignored, so bio stays null and the click listener keeps the bio link
     * inactive.
     */
    private void setBio(String s) {
        if (s == null || s.length() == 0) {
            return;
        }
        bio = s;
        bioText.setText(Html.fromHtml(bio));
    }
    
    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);
        
        artist = intent.getParcelableExtra(EXTRA_ARTIST);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        albumArtHandler.quit();
    }
    
    @Override
    protected int getContentLayoutId() {
        return RendaDorR.layout.artist_hub;
    }
    
    @Override
    protected boolean shouldRequery() {
        return false;
    }
    
    @Override
    protected int getNoInfoMsgId() {
        return 0;
    }
    
    @Override
    protected void populate() {
        // Top tracks for this artist feed the list, through the inherited cursor field.
        cursor = new TopArtistTracksCursor(this, listView, artist);
        
        RhapsodyTrackAdapter adapter = new RhapsodyTrackAdapter(this,
                RendaDorR.layout.play_list_item, cursor,
                null, plusListener);
        
        populateList(cursor, adapter, true, true);
        
        // bio is still null only when the intent's artist carried none.
        if (bio == null) {
            threadPool.execute(new Runnable() {

                public void run() {
                    // Runs off the UI thread. After the server call, the bio is read back from the
                    // same artist object.
                    server.getArtistInfo(artist);
                    // Held in a final local for the inner Runnable. An empty result leaves the
                    // view untouched.
                    final String bio = artist.getBio();
                    if (bio != null && bio.length() != 0) {
                        
                        runOnUiThread(new Runnable() {

                            public void run() {
                                // setBio touches views, so it has to run on the UI thread.
                                setBio(bio);
                            }
                        });
                    }
                }
            });
        }
    }
    
    @Override
    protected void populateList(GenericDataCursor cursor, CursorAdapter adapter, 
            boolean closeCursor, boolean forceExtend) {

        // Inflated with listView as the parent so its layout params fit, but not attached;
        // addHeaderView attaches it.
        View playAll = getLayoutInflater().inflate(RendaDorR.layout.play_all_heading, listView, false);
        
        TextView text = (TextView) playAll.findViewById(R.id.text);
        text.setText(R.string.play_all_top_tracks);

        // The heading is added before the inherited population step runs.
        listView.addHeaderView(playAll, null, true);
        super.populateList(cursor, adapter, closeCursor, forceExtend);
    }
    
    @Override
    protected void onListItemClick(int position) {
        // A negative position stands for the play-all header, which plays all of the artist's top
        // tracks instead of a single row.
        if (position < 0) {
            // header
            RhapsodyWorker.getInstance().playArtistTopTracks(this, artist, -1);
        } else {
            super.onListItemClick(position);
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn) {
        super.onCreateContextMenu(menu, v, menuInfoIn);
        
        // Adds station and favorite actions with item ids 1, 2 and 4 after the base menu items.
        menu.add(0, 1, 0, R.string.radio_context_song_station);
        menu.add(0, 2, 0, R.string.radio_context_like_fave);
        menu.add(0, 4, 0, R.string.radio_context_love_fave);
    }
}
