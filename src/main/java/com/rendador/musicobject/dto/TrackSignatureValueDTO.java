package com.rendador.musicobject.dto;

/**
 * A computed signature of a local track (table tracksignaturevalue).
 */
public interface TrackSignatureValueDTO {
    long getId();
    void setId(long id);
    long getLsid();
    void setLsid(long lsid);
    String getSignatureVersion();
    void setSignatureVersion(String signatureVersion);
    String getSignature();
    void setSignature(String signature);
    long getTimeComputed();
    void setTimeComputed(long timeComputed);
}
