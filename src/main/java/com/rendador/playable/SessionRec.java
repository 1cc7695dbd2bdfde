/*
 * A session recommendation playable. Rating a track sets the rating locally, then on the shared
 * thread pool sends it to the server and, depending on the result, replaces the service's remote
 * tracks. It broadcasts NEW_RECS with a message id when the tracks changed or an error occurred.
 * Subclasses override isDmca to flag the request.
 */
package com.rendador.playable;

import android.content.Context;
import android.content.Intent;

import com.rendador.RendaDorApp;
import com.rendador.basic.R;
import com.rendador.music.MediaPlaybackService;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.ui.RendaDorActivity;
import com.rendador.ui.data.Track;
import com.rendador.util.Server;

import java.util.concurrent.ExecutorService;

public class SessionRec extends RemoteAudioPlayable implements RecPlayable 
{
	private static final Context context = RendaDorApp.getInstance();
	private static final String prefix = SessionRec.class.getName();
	public static final String NEW_RECS = prefix + ".recs";
	
	public static final String RESULT = "result";
	private final ExecutorService threadPool = RendaDorActivity.getThreadPool();
	private Server server;

	protected MediaPlaybackService svc;

	SessionRec(Track track, MediaPlaybackService svc) {
		super(track);
		this.svc = svc;
		server = Server.getInstance();
	}

	public boolean isRec() { return true; }

	public void rateTrack(EnumRatingValue rating, boolean implied) 
	{
		// The rating is set locally before the background task, which reads it back through
		// getRating.
		track.setRating(rating, implied);
		// send the rating to the server and swap in the returned recommendations
		if (isRec()) 
			threadPool.execute(new Runnable()
			{
				public void run()
				{
					boolean changed = false;
					int msg = 0;

					Server.RecResponse resp = server.rateSessionPlaylist(track.getRating(), null, track.getIdkey(), track.getSource(), isDmca());
					
					Server.RecResult result = resp.result;
					// ERROR broadcasts the server_error string id without changing the tracks, and
					// NO_TRACKS does nothing. Any other result hands the tracks to the service,
					// passing true as the last argument only for RESTART.
					if (result == Server.RecResult.ERROR) {
                        msg = R.string.server_error;
					}
					else if (result != Server.RecResult.NO_TRACKS)
					{
						changed = svc.changeRemote(resp.tracks, PlayableType.SESSION_REC, result == Server.RecResult.RESTART);
					}
					
					// msg stays 0 on success, so receivers get 0 when the recommendations changed.
					if (changed || msg != 0) notifyNewRecs(msg);
				}
			});
	}
	
	protected boolean isDmca() { return false; }
	
    public static void notifyNewRecs(int msg)
    {
    	Intent i = new Intent(NEW_RECS);
    	i.putExtra(RESULT, msg);
    	context.sendBroadcast(i);
    }
    
	/**
	 * Reports unrated regardless of the track's rating.
	 */
	public boolean isRated() { return false; }

	public EnumRatingValue getRating() { return track.getRatingValue(); }

	public long getPlid() { return -1; }

	public long getRecid() { return -1; }
	
	public long getAltid() { return -1; }

	@Override
	public boolean equals(Object o) {
			return (o instanceof SessionRec 
					&& (((SessionRec)o).getRemoteGsid() == this.track.getGsid()));
	}
}
