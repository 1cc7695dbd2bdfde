package com.rendador.musicobject.dto.impl;

import com.rendador.derby.UncheckedSQLException;
import com.rendador.musicobject.dto.RecommendationDTO;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bean behind RecommendationDTO; the ResultSet constructor loads the current row.
 */
public class RecommendationDTOImpl implements RecommendationDTO {
    private long id;
    private long plid;
    private long artsongId;
    private String artsongArtist;
    private String artsongTitle;
    private float score;
    private long timeReceived;
    private boolean rated;
    private boolean deleted;
    private RecommendationDTO.RecoSource recoSource;

    public RecommendationDTOImpl() {
    }

    public RecommendationDTOImpl(ResultSet rs) {
        try {
            id = rs.getLong("id");
            plid = rs.getLong("plid");
            artsongId = rs.getLong("artsong_id");
            artsongArtist = rs.getString("artsong_artist");
            artsongTitle = rs.getString("artsong_title");
            score = rs.getFloat("score");
            timeReceived = rs.getLong("time_received");
            rated = rs.getInt("rated") != 0;
            deleted = rs.getInt("deleted") != 0;
            recoSource = DTOColumns.toEnum(RecommendationDTO.RecoSource.class, rs.getString("reco_source"));
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, "RecommendationDTOImpl");
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPlid() {
        return plid;
    }

    public void setPlid(long plid) {
        this.plid = plid;
    }

    public long getArtsongId() {
        return artsongId;
    }

    public void setArtsongId(long artsongId) {
        this.artsongId = artsongId;
    }

    public String getArtsongArtist() {
        return artsongArtist;
    }

    public void setArtsongArtist(String artsongArtist) {
        this.artsongArtist = artsongArtist;
    }

    public String getArtsongTitle() {
        return artsongTitle;
    }

    public void setArtsongTitle(String artsongTitle) {
        this.artsongTitle = artsongTitle;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public long getTimeReceived() {
        return timeReceived;
    }

    public void setTimeReceived(long timeReceived) {
        this.timeReceived = timeReceived;
    }

    public boolean isRated() {
        return rated;
    }

    public void setRated(boolean rated) {
        this.rated = rated;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public RecommendationDTO.RecoSource getRecoSource() {
        return recoSource;
    }

    public void setRecoSource(RecommendationDTO.RecoSource recoSource) {
        this.recoSource = recoSource;
    }
}
