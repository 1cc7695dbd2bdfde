/*
 * Adds no members to TrackSignatureValueDTO; it exposes only what that type declares.
 */
package com.rendador.musicobject;

import com.rendador.musicobject.dto.TrackSignatureValueDTO;

public interface TrackSignatureValue extends TrackSignatureValueDTO {
	
}
