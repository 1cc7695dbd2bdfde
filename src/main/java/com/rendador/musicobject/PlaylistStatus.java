/*
 * Adds no members to PlaylistStatusDTO; it exposes only what that type declares.
 */
package com.rendador.musicobject;

import com.rendador.musicobject.dto.PlaylistStatusDTO;

public interface PlaylistStatus extends PlaylistStatusDTO {	
	
}
