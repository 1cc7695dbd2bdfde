package com.rendador.musicobject.dto;

/**
 * An installed Android package reported to the server (table androidpackage).
 */
public interface AndroidPackageDTO {
    long getId();
    void setId(long id);
    String getPackageName();
    void setPackageName(String packageName);
    int getVersionCode();
    void setVersionCode(int versionCode);
    String getVersionName();
    void setVersionName(String versionName);
}
