/*
 * Shows an artist's name, portrait and HTML biography, taken from the Artist passed in the
 * launching intent. The portrait starts as a default image while an AlbumArtHandler fetches the
 * real one. The reply arrives on artHandler, which swaps in the bitmap on success and then stops
 * the loader. BaseActivity.onCreate calls handleIntent before this onCreate continues, so artist
 * is set by the time it is used.
 */
package com.rendador.rhapsody.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendador.basic.R;
import com.rendador.data.Artist;
import com.rendador.music.AlbumArtHandler;
import com.rendador.rhapsody.net.ImageTypeSize;

public class ArtistBio extends BaseActivity {
   
    /**
     * Intent extra key that holds the Parcelable Artist.
     */
    public static final String EXTRA_ARTIST = "bioArtist";
    
    private Artist artist;
    private ImageView image;
    
    private AlbumArtHandler albumArtHandler;
    
    /**
     * Bound to the thread that builds the activity. msg.obj is expected to be an ArtResponse.
     */
    private final Handler artHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AlbumArtHandler.ArtResponse resp = (AlbumArtHandler.ArtResponse) msg.obj;
            if (resp.result == AlbumArtHandler.ResultCode.NORMAL) {
                image.setImageBitmap(resp.bitmap);
            }
            // The loader is quit after its one reply whatever the result, and onDestroy quits it
            // as well.
            albumArtHandler.quit();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // artist was filled in by handleIntent during super.onCreate.
        setTitleText(artist.getArtistName());
        
        image = (ImageView) findViewById(R.id.image);
        ImageTypeSize portraitSize = ImageTypeSize.ArtistBio;
        // Placeholder shown until the download replies.
        image.setImageBitmap(portraitSize.getDefaultImage());
        
        String url = portraitSize.getUrl(artist.getArtistId());
                
        AlbumArtHandler.ArtRequest req = new AlbumArtHandler.ArtRequest(0, url);
        
        albumArtHandler = AlbumArtHandler.get(this, artHandler, 0, 0, false);
        albumArtHandler.requestAlbumArt(req, false);
        
        TextView bio = (TextView) findViewById(R.id.bioText);
        // The bio is HTML, so it is rendered through Html.fromHtml.
        bio.setText(Html.fromHtml(artist.getBio()));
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
    
    protected int getContentLayout() {
        return R.layout.artist_bio;
    }
}
