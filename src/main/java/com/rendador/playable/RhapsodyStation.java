/*
 * Plays tracks from a Station source. nextTrack asks the worker for the next station track and
 * reports an asynchronous open. The listener then swaps in the delivered track and tells the
 * service to play it, or reports a failed open when the track is null.
 */
package com.rendador.playable;

import com.rendador.log.Logger;
import com.rendador.music.MediaPlaybackService;
import com.rendador.music.MusicUtils;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.rhapsody.data.RhapsodyTrack;
import com.rendador.rhapsody.data.Station;
import com.rendador.rhapsody.util.RhapsodyWorker;
import com.rendador.ui.data.Track;

public class RhapsodyStation extends RhapsodyRec
{
	private static final Logger log = Logger.getRootLogger();
	private final Station station;

	public RhapsodyStation(Track track, MediaPlaybackService svc) {
		super(track, svc);
		// The track's source must be a Station, otherwise this cast throws.
		station = (Station)track.getSource();
	}

	private final RhapsodyWorker.TrackListener trackListener = new RhapsodyWorker.TrackListener()
	{
		public void trackReady(RhapsodyTrack tr) {
			if (tr != null) {
				track = tr;
				svc.playCurrent();	
			}
			else svc.asyncOpenFailed(true);
		}
	};

	private void getNextTrack(long start) {
		worker.getNextStationTrack(station, false, start, trackListener);
	}

	@Override
	public MusicUtils.MediaEvent nextTrack() {
		getNextTrack(0);
		return MusicUtils.MediaEvent.ASYNC_OPEN_STARTED;
	}
	
	@Override
	public void rateTrack(EnumRatingValue rating, boolean implied) {
		// Sets the rating directly, skipping the superclasses' server request and worker
		// notification.
		track.setRating(rating, implied);
	}

	public String getArtistAlbum() { return station.getName(); }
}
