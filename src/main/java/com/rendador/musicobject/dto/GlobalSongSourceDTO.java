package com.rendador.musicobject.dto;

/**
 * Where a global song can be heard or bought (table globalsongsource).
 */
public interface GlobalSongSourceDTO {
    long getId();
    void setId(long id);
    long getGlobalSongID();
    void setGlobalSongID(long globalSongID);
    String getAuditionUrl();
    void setAuditionUrl(String auditionUrl);
    String getPurchaseUrl();
    void setPurchaseUrl(String purchaseUrl);
    String getPurchaseLibrary();
    void setPurchaseLibrary(String purchaseLibrary);
}
