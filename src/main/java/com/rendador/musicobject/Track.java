/*
 * Extends TrackDTO with a get/set pair for a long androidId.
 */
package com.rendador.musicobject;

import com.rendador.musicobject.dto.TrackDTO;

public interface Track extends TrackDTO {	
	
	long getAndroidId();

	void setAndroidId(long androidId);
	
}
