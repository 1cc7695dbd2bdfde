/*
 * Shows a list of ShoutCast stations and starts playback of the one the user taps. onCreate
 * registers a playback-service listener and runs a background task. That task fetches the Top500
 * list through ShoutCastManager and hands it to RadioListAdapter. A tap reads back the Station
 * that the adapter stored as the row's tag, wraps the station's first URL in a one-track
 * TrackList, opens it through MusicUtils and then shows MediaPlaybackActivity. The connected
 * service is kept in mService, which the listener from setListener fills in.
 */
package com.rendador.shoutcast;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.rendador.ServiceListener;
import com.rendador.data.MetaData;
import com.rendador.info.SongInfo;
import com.rendador.log.Logger;
import com.rendador.music.IRendadorPlaybackService;
import com.rendador.music.IMusicListener;
import com.rendador.music.MediaPlaybackActivity;
import com.rendador.music.MusicUtils;
import com.rendador.music.ResolverSite;
import com.rendador.playable.PlayableType;
import com.rendador.ui.data.Track;
import com.rendador.ui.data.TrackList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RadioListActivity extends ListActivity implements
		MusicUtils.Defs, MediaPlayer.OnPreparedListener {

	protected static final boolean USE_ANDROID_PLAYER = false;

	protected static final boolean IS_SKIP_PROXY = false;

	/**
	 * Tune-in address template: the base comes from the ShoutcastUrl app property or its default,
	 * and {0} is a placeholder for a station id.
	 */
	private static final String STATION_URI = com.rendador.RendadorAppProperties.getProperties()
		.getProperty("ShoutcastUrl", "http://yp.shoutcast.com/") + "sbin/tunein-station.pls?id={0}";

	private ServiceListener svcListener;

	private MediaPlayer mediaPlayer;

	private IShoutCastManager shoutCastManager;

	private static final Logger log = Logger.getRootLogger();

	private SongStreamProxy streamProxy;

	private IRendadorPlaybackService mService = null;

	/**
	 * The manager is built once per activity instance, so every fetch parses its response with a
	 * StationParser.
	 */
	public RadioListActivity() {
		shoutCastManager = new ShoutCastManager(new StationParser());
	}

	private synchronized void play() {
		mediaPlayer.start();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The fetch runs off the main thread. The spinner is shown on the UI thread before the
		// fetch starts, and the list is installed on the UI thread after it returns.
		AsyncTask<Void, Void, List<Station>> asyncTask = new AsyncTask<Void, Void, List<Station>>() {
			private ProgressDialog spinner;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				spinner = new ProgressDialog(RadioListActivity.this);
				spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
				spinner.setMessage("Loading...");
				spinner.show();
			}

			@Override
			protected List<Station> doInBackground(Void... params) {
				// This can return null, because the manager swallows request and parsing
				// exceptions instead of throwing.
				List<Station> stations = shoutCastManager
						.fetchTop500ShoutCast();
				return stations;
			}

			@Override
			protected void onPostExecute(List<Station> stations) {
				super.onPostExecute(stations);
				// The spinner is dismissed only if it was shown and is still up.
				if (spinner != null && spinner.isShowing()) {
					try {
						spinner.dismiss();
					} catch (IllegalArgumentException e) {
						// the window went with the activity
					}
				}

				// RadioListAdapter rejects a null list with IllegalArgumentException, so a fetch
				// that returned null ends here with that exception.
				setListAdapter(new RadioListAdapter(getApplicationContext(),
						stations));

			}

		};

		// Registers the service listener; setListener does nothing when a listener already exists.
		setListener();
		asyncTask.execute();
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
	protected void onDestroy() {
		super.onDestroy();
		// Registered in onCreate: removing it also detaches musicListener from the service.
		MusicUtils.removeListener(svcListener);
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The tag is the Station that RadioListAdapter.getView set on the row; rows without a
		// Station tag are ignored.
		if ((v.getTag() != null) && (v.getTag() instanceof Station)) {
			Station station = (Station) v.getTag();
			// Playlist resolver through the local stream proxy; created but not started
			AsyncTask<String, Void, ShoutCastStream> asyncTask = new AsyncTask<String, Void, ShoutCastStream>() {
				private IPlayListParser parser = new PlayListParser();

				@Override
				protected ShoutCastStream doInBackground(String... params) {
					// Downloads the playlist at params[0] and takes the first entry's file. It
					// then rewrites that file as a path on the loopback address at the
					// SongStreamProxy port. Protocol and IO errors are swallowed and leave the
					// result null.
					ShoutCastStream result = null;

					try {
						HttpClient client = new DefaultHttpClient();
						HttpGet getRequest = new HttpGet(params[0]);

						HttpResponse response = client.execute(getRequest);

						InputStream is = response.getEntity().getContent();

						List<PlayListEntry> playListEntries = parser.parse(is);

						if (playListEntries != null) {
							String path = playListEntries.get(0).getFile();

							SongStreamProxy streamProxy = SongStreamProxy.getInstance();
							int port = streamProxy.getPort();
							String fullPath = String.format(
									"http://127.0.0.1:%d/%s", port, path);
							result = new ShoutCastStream(fullPath, "", "");

						}

					} catch (ClientProtocolException e) {

					} catch (IOException e) {
					}

					return result;
				}

				@Override
				protected void onPostExecute(ShoutCastStream shoutCastStream) {
					super.onPostExecute(shoutCastStream);
					Intent intent = new Intent(RadioListActivity.this, MediaPlaybackActivity.class);
					// Without a stream, the playback screen still opens, but with no data URI and
					// no meta extra.
					if(shoutCastStream != null){
						intent = intent.setData(Uri.parse(shoutCastStream.getUri()));
						MetaData mt = new MetaData(null, null, null, -1, -1l, -1, -1l, 60*3*1000, 0, 1, shoutCastStream.getUri(), true, false, false);
	
						intent.putExtra("meta", mt);
					}
					startActivity(intent);
				}
			};
			
			// Only the first URL is played; tapping a station that has no URLs does nothing.
			ArrayList<Station.UrlData> fetchUrls = station.fetchUrls();
			if(fetchUrls != null && fetchUrls.size() > 0)
			{
				Track track = new Track();
				String url = fetchUrls.get(0).getUrl();
				track.setLocation(url);
				track.setAlbum(station.getName());
				// ShoutcastPlayable takes the station from the track's source, a radio.Station
				try {
					// The JSON copies the list station's fields, with artists and images as empty
					// strings. On JSONException the error is logged and setSource is skipped.
					track.setSource(new com.rendador.radio.Station(new org.json.JSONObject().put("id", station.getId())
							.put("name", station.getName()).put("bitrate", station.getBitRate()).put("genre", station.getGenre())
							.put("popularity", station.getListenerCount()).put("format", station.getMediaType())
							.put("artists", "").put("images", "")));
				} catch (org.json.JSONException e) {
					log.error("RadioListActivity.onListItemClick:", e);
				}
				TrackList trackList = new TrackList(1);
				trackList.add(track);
		    	// Only a return of 0 from openRemoteTracks opens the playback screen. CLEAR_TOP
		    	// clears any activities above an existing MediaPlaybackActivity in the task
		    	// instead of stacking a new one.
		    	if (MusicUtils
						.openRemoteTracks(trackList, 0, PlayableType.SHOUTCAST, 12, "radio",
								true, null) == 0) {
			    Intent intent = new Intent(this, MediaPlaybackActivity.class);
			    intent.setAction(Intent.ACTION_VIEW);
			    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(intent);
				}
			}
			
		}

	}

	private void setListener() {
		// The null check keeps registration to one per activity instance.
		if (svcListener == null) {
			svcListener = new ServiceListener() {

				// Keeps the service in mService so that the disconnect callback can remove the
				// same listener it added.
				public void onServiceConnected(IRendadorPlaybackService ms) {
					mService = ms;
					if (mService != null) {
						try {
							mService.addMusicListener(musicListener);
						} catch (RemoteException e) {
							log.error("RadioListActivity.onServiceConnected:", e);
						}
					}
				}

				public void onServiceDisconnected() {
					if (mService != null) {
						try {
							mService.removeMusicListener(musicListener);
						} catch (RemoteException e) {
							log.error("RadioListActivity.onServiceDisconnected:", e);
						}
					}
				}
			};

			MusicUtils.addListener(svcListener);
		}
	}
	
	/**
	 * Receives playback events from the service. evt is used as an ordinal into MediaEvent, so a
	 * value outside the enum's range throws ArrayIndexOutOfBoundsException.
	 */
	private IMusicListener.Stub musicListener = new IMusicListener.Stub() {
		@Override
		public void onMusicEvent(int evt, MetaData track, SongInfo song)
				throws RemoteException {
			MusicUtils.MediaEvent[] arr = MusicUtils.MediaEvent.values();
			MusicUtils.MediaEvent mediaEvent = arr[evt];
			if (mediaEvent == MusicUtils.MediaEvent.PLAYSTATE_CHANGED) {
			}
		}
	};

	/**
	 * This MediaPlayer callback fires once the player is prepared, and starts playback through
	 * play, which is synchronized on this activity.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		play();
	}

}
