package com.rendador.musicobject.dao;

import com.rendador.musicobject.AndroidPackage;
import com.rendador.musicobject.impl.AndroidPackageImpl;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Installed packages already reported to the server (table androidpackage).
 */
public class AndroidPackageDAO extends BaseDAO<AndroidPackage> {

    protected AndroidPackage fromRow(ResultSet rs) {
        return new AndroidPackageImpl(rs);
    }

    /**
     * Stores the package and sets its id.
     */
    public void insert(AndroidPackage pkg) {
        pkg.setId(insertRow("INSERT INTO androidpackage (package_name, version_code, version_name) VALUES (?, ?, ?)",
                pkg.getPackageName(), pkg.getVersionCode(), pkg.getVersionName()));
    }

    public ArrayList<AndroidPackage> readAll() {
        return query("SELECT * FROM androidpackage ORDER BY id");
    }

    public void delete(long id) {
        update("DELETE FROM androidpackage WHERE id = ?", id);
    }
}
