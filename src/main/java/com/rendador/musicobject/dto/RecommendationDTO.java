package com.rendador.musicobject.dto;

/**
 * A recommendation received for a playlist (table recommendation).
 */
public interface RecommendationDTO {
    long getId();
    void setId(long id);
    long getPlid();
    void setPlid(long plid);
    long getArtsongId();
    void setArtsongId(long artsongId);
    String getArtsongArtist();
    void setArtsongArtist(String artsongArtist);
    String getArtsongTitle();
    void setArtsongTitle(String artsongTitle);
    float getScore();
    void setScore(float score);
    long getTimeReceived();
    void setTimeReceived(long timeReceived);
    boolean isRated();
    void setRated(boolean rated);
    boolean isDeleted();
    void setDeleted(boolean deleted);
    RecoSource getRecoSource();
    void setRecoSource(RecoSource recoSource);

    /**
     * Where a recommendation came from: sent by the server or inferred on the device.
     */
    public enum RecoSource {
        SERVER,
        INFERRED;
    }
}
