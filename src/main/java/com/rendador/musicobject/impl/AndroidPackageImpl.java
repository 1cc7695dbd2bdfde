package com.rendador.musicobject.impl;

import com.rendador.musicobject.AndroidPackage;
import com.rendador.musicobject.dto.impl.AndroidPackageDTOImpl;

import java.sql.ResultSet;

/**
 * Adds nothing to the DTO base except declaring the AndroidPackage interface.
 */
public class AndroidPackageImpl extends AndroidPackageDTOImpl implements AndroidPackage {

    public AndroidPackageImpl() {
        super();
    }

    public AndroidPackageImpl(ResultSet rs) {
        super(rs);
    }
}
