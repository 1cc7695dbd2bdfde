/*
 * A session recommendation that wraps each track as a RhapsodyTrack. It delegates permission and
 * DMCA checks to the shared RhapsodyPolicy and resolves URLs with RhapsodyResolver. After the
 * inherited session rating flow, it reports each rating to RhapsodyWorker.
 */
package com.rendador.playable;

import com.rendador.log.Logger;
import com.rendador.music.MediaPlaybackService;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.policy.MusicPolicy;
import com.rendador.resolver.RhapsodyResolver;
import com.rendador.resolver.UrlResolver;
import com.rendador.rhapsody.data.RhapsodyTrack;
import com.rendador.rhapsody.policy.RhapsodyPolicy;
import com.rendador.rhapsody.util.RhapsodyWorker;
import com.rendador.ui.data.Track;

public class RhapsodyRec extends SessionRec
{
	private static final Logger log = Logger.getRootLogger();

	private static final RhapsodyPolicy policy = RhapsodyPolicy.getInstance();
	protected final RhapsodyWorker worker;
	private final RhapsodyResolver resolver;

	RhapsodyRec(Track track, MediaPlaybackService svc) {
		super(track, svc);
		// The superclass constructor stores the track unconverted, so this call wraps it as a
		// RhapsodyTrack, which the casts below depend on.
		setTrack(track);
		worker = RhapsodyWorker.getInstance();
		resolver = RhapsodyResolver.getInstance();
	}

	public void setTrack(Track track) {
		if (!(track instanceof RhapsodyTrack))	{
			track = new RhapsodyTrack(track);
		}
		this.track = track;
	}

	protected boolean isDmca() { return policy.isDmca(); }

	public boolean allowed(MusicPolicy.Action action)
	{
		return policy.allowed(action, track);
	}

	public MediaFormat getMediaFormat()
	{
		MediaFormat ret = MediaFormat.UNKNOWN;
		String format = ((RhapsodyTrack)track).getFormat();
		if (format != null)
		{
			// Chooses by prefix, so "AAC 64" gives AAC. A null format stays UNKNOWN without
			// logging, and any other text logs and stays UNKNOWN.
			if (format.startsWith("AAC")) ret = MediaFormat.AAC;
			else if (format.startsWith("MP3")) ret = MediaFormat.MP3;
			else log.error(getClass(), "getMediaFormat: bad format: " + track);
		}
		return ret;
	}

	public boolean canShowQueue() {	return false; }

	@Override
	public void rateTrack(EnumRatingValue rating, boolean implied)
	{
		// Runs the superclass rating and its server request first, then notifies the worker.
		super.rateTrack(rating, implied); //will handle SESSION_REC
		worker.onTrackRated((RhapsodyTrack)track, rating, implied);
	}

	public UrlResolver getResolver() { return resolver; }
}
