/*
 * A remote recommended track that keeps a RecTrack view of the track object alongside a playlist
 * id. It exposes the rec and alt ids and a rating that can be set only once.
 */
package com.rendador.playable;

import com.rendador.musicobject.EnumRatingValue;
import com.rendador.ui.data.RecTrack;

public class RemoteRecPlayable extends RemoteAudioPlayable implements RecPlayable 
{
	/**
	 * Holds the same object as the inherited field, but a later setTrack updates only the
	 * inherited one.
	 */
	private RecTrack track; //Hide RemoteAudioPlayable track, these are the same
	private long plid;
	
	RemoteRecPlayable(RecTrack track, long plid) {
		super(track);
		this.track = track;
		this.plid = plid;
	}
	
	public String toString()
	{
		StringBuilder b = new StringBuilder(32);
		// A played track starts with "EP" instead of the superclass's "Ex"; the plid, rec id, alt
		// id and any rating follow.
		if (played)	b.append("EP");
		else		b.append('E');
		b.append(track.getGsid());
		if (previousGsid != -1) {
			b.append(" H");
			b.append(previousGsid);
		}
		b.append(" PId");
		b.append(plid);
		b.append(" RId");
		b.append(track.getRecId());
		b.append(" AId");
		b.append(track.getAltId());
		EnumRatingValue r = getRating();
		if (r != null)
		{
			b.append(' ');
			b.append(r);
		}
		return b.toString();
	}

	public boolean isRec() { return true; }
	
	public void rateTrack(EnumRatingValue rating, boolean implied) {
		// An existing rating is kept, so later calls are ignored.
		if (!track.isRated()) {
			track.setRating(rating, implied);
		}
	}
	
	public boolean isRated(){ return track.isRated(); }

	public EnumRatingValue getRating() { return track.getRatingValue(); }

	public long getPlid() { return plid; }

	public long getRecid() { return track.getRecId(); }
	
	public long getAltid() { return track.getAltId(); }

	
	@Override
	public boolean equals(Object o) {
				return (o instanceof RemoteRecPlayable 
						&& (((RemoteRecPlayable)o).getRemoteGsid() == this.track.getGsid()));
	}

}
