package com.rendador.musicobject.dto;

import com.rendador.musicobject.EnumRatingSource;
import com.rendador.musicobject.EnumRatingValue;

/**
 * A rating of a global song within a playlist (table ratingsong).
 */
public interface RatingSongDTO {
    long getId();
    void setId(long id);
    long getPlid();
    void setPlid(long plid);
    long getGlobalSongId();
    void setGlobalSongId(long globalSongId);
    EnumRatingSource getRatingSource();
    void setRatingSource(EnumRatingSource ratingSource);
    EnumRatingValue getRatingValue();
    void setRatingValue(EnumRatingValue ratingValue);
    long getTimeRated();
    void setTimeRated(long timeRated);
    boolean isDeleted();
    void setDeleted(boolean deleted);
}
