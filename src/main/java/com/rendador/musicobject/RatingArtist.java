/*
 * Adds no members to RatingArtistDTO; it exposes only what that type declares.
 */
package com.rendador.musicobject;

import com.rendador.musicobject.dto.RatingArtistDTO;

public interface RatingArtist extends RatingArtistDTO {

}
