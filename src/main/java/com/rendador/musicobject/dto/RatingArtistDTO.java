package com.rendador.musicobject.dto;

import com.rendador.musicobject.EnumRatingValue;

/**
 * A rating of an artist within a playlist (table ratingartist).
 */
public interface RatingArtistDTO {
    long getId();
    void setId(long id);
    long getPlid();
    void setPlid(long plid);
    String getArtist();
    void setArtist(String artist);
    EnumRatingValue getRatingValue();
    void setRatingValue(EnumRatingValue ratingValue);
}
