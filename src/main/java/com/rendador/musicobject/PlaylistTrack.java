/*
 * Adds no members to PlaylistTrackDTO; it exposes only what that type declares.
 */
package com.rendador.musicobject;

import com.rendador.musicobject.dto.PlaylistTrackDTO;

public interface PlaylistTrack extends PlaylistTrackDTO {
	
}
