/*
 * Shows one genre's header, with its title, linked credit and artwork, above its track list, and
 * starts remote playback from a tapped track. The genre arrives as a Parcelable, taken from the
 * saved state on recreation or else from the launching intent; onSaveInstanceState stores it under
 * the same key. The artwork downloads on a background thread. The track list is built by populate
 * once the posted MSG_INIT message is handled.
 */
package com.rendador.broadjam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendador.basic.R;
import com.rendador.data.ImageListActivityBase;
import com.rendador.log.Logger;
import com.rendador.music.AlbumArt;
import com.rendador.music.MediaPlaybackActivity;
import com.rendador.music.MusicUtils;

public class BroadjamGenreTracksActivity extends ImageListActivityBase {

	private final static Logger log = Logger.getRootLogger();
	
	public final static String INTENT_BROADJAM_GENRE = "broadjam_genre";
	
	private final static int MSG_INIT = 1;
	
	private BroadjamTracksCursor cursor;
	private BroadjamGenre genre;
	private ImageView image;
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INIT:
				populate();
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle bundle) {
		// params
		if (bundle != null) {
			genre = (BroadjamGenre)bundle.getParcelable(INTENT_BROADJAM_GENRE);
		}
		else {
			Intent intent = this.getIntent();
			if (intent != null) {
				genre = (BroadjamGenre)intent.getParcelableExtra(INTENT_BROADJAM_GENRE);
			}
		}
		// Without a genre there is nothing to show, so the activity still runs the base onCreate
		// and then finishes.
		if (genre == null) {
			log.error("BroadjamGenreTracksActivity: missing params - genre");
			super.onCreate(bundle);
			finish();
		}
		
		else {
			super.onCreate(bundle);
			
			((TextView)findViewById(R.id.title)).setText(genre.getName());
			TextView credit = (TextView)findViewById(R.id.credit);
			credit.setMovementMethod(LinkMovementMethod.getInstance());
			// The credit is rendered as HTML, and LinkMovementMethod makes its links tappable.
			credit.setText(Html.fromHtml(genre.getCredit()));
			
			final Bitmap defaultImage = null;
	        image = (ImageView)findViewById(R.id.image);
	        // Prefers the large image URL and falls back to the small one; with neither, the view
	        // gets defaultImage directly.
	        String url = genre.getImageURLLarge();
	        if (url == null) {
	        	url = genre.getImageURLSmall();
	        }
	        if (url != null) {
	        	final Uri uri = Uri.parse(url);
	        	new Thread() {
	        		public void run() {
	        			try {
	        		        final Bitmap bmp = AlbumArt.getImageFromNet(uri);
	        		        // The bitmap is applied on the UI thread because views may only be
	        		        // changed there. A failed download falls back to defaultImage, and any
	        		        // exception leaves the image untouched.
	        		        runOnUiThread(new Runnable() {
								public void run() {
						        	image.setImageBitmap(bmp == null ? defaultImage : bmp);
								}
							});
	        			}
	        			catch (Exception e) {
	        			}
	        		}
	        	}.start();
	        }
	        else {
	        	image.setImageBitmap(defaultImage);
	        }
			handler.sendEmptyMessage(MSG_INIT);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle state) {
		state.putParcelable(INTENT_BROADJAM_GENRE, genre);
		super.onSaveInstanceState(state);
	}
	
	private void populate() {
		cursor = new BroadjamTracksCursor(this, listView, genre);
		BroadjamGenreTracksAdapter adapter = new BroadjamGenreTracksAdapter(this, R.layout.contest_track_item, genre, cursor);
		populateList(cursor, adapter, true, true);
	}

	@Override
	protected void onListItemClick(int position) {
		BroadjamTracksCursor.PlayTracks tracks = cursor.getTracks();
		String name = genre.getName();
		// cursor.getTracks supplies the whole track list and the tapped position. Only when the
		// queue opens does the activity set the share name and bring MediaPlaybackActivity
		// forward, clearing activities above it.
		if (MusicUtils.openRemoteTracks(tracks.tracks, tracks.position, 
				10, name)) {
			MusicUtils.setShareName(name);
			Intent intent = new Intent(this, MediaPlaybackActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
    @Override
    protected int getNoInfoMsgId() {
        return R.string.server_data_error;
    }
    
    @Override
    protected int getContentLayoutId() {
        return R.layout.broadjam;
    }
}
