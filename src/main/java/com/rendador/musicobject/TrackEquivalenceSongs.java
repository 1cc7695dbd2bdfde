/*
 * Adds no members to TrackEquivalenceSongsDTO; it exposes only what that type declares.
 */
package com.rendador.musicobject;

import com.rendador.musicobject.dto.TrackEquivalenceSongsDTO;

public interface TrackEquivalenceSongs extends TrackEquivalenceSongsDTO {
	
}
