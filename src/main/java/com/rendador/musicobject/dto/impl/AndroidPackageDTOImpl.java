package com.rendador.musicobject.dto.impl;

import com.rendador.derby.UncheckedSQLException;
import com.rendador.musicobject.dto.AndroidPackageDTO;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bean behind AndroidPackageDTO; the ResultSet constructor loads the current row.
 */
public class AndroidPackageDTOImpl implements AndroidPackageDTO {
    private long id;
    private String packageName;
    private int versionCode;
    private String versionName;

    public AndroidPackageDTOImpl() {
    }

    public AndroidPackageDTOImpl(ResultSet rs) {
        try {
            id = rs.getLong("id");
            packageName = rs.getString("package_name");
            versionCode = rs.getInt("version_code");
            versionName = rs.getString("version_name");
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, "AndroidPackageDTOImpl");
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
