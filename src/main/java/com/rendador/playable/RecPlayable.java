/*
 * Adds a rating and the plid, recid and altid identifiers to a playable.
 */
package com.rendador.playable;

import com.rendador.musicobject.EnumRatingValue;

public interface RecPlayable extends Playable {
	public void rateTrack(EnumRatingValue rating, boolean implied);
	public boolean isRated();
	public EnumRatingValue getRating();
	public long getPlid();
	public long getRecid();
	public long getAltid();
}
