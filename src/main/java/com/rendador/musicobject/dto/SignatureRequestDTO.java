package com.rendador.musicobject.dto;

/**
 * A request to compute the signature of a local track (table signaturerequest).
 */
public interface SignatureRequestDTO {
    long getId();
    void setId(long id);
    long getLsid();
    void setLsid(long lsid);
    long getTimeRequested();
    void setTimeRequested(long timeRequested);
}
