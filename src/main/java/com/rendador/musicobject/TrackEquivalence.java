/*
 * Extends TrackEquivalenceDTO with a get/set pair for a list of TrackEquivalenceSongs objects.
 */
package com.rendador.musicobject;

import com.rendador.musicobject.dto.TrackEquivalenceDTO;

import java.util.ArrayList;

public interface TrackEquivalence extends TrackEquivalenceDTO {

	
	public ArrayList<TrackEquivalenceSongs> getTrackEquivalenceSongs();
	public void setTrackEquivalenceSongs(ArrayList<TrackEquivalenceSongs> trackEquivalenceSongs) ;
}
