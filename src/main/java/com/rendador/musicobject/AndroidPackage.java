/*
 * Adds no members to AndroidPackageDTO; it exposes only what that type declares.
 */
package com.rendador.musicobject;

import com.rendador.musicobject.dto.AndroidPackageDTO;

public interface AndroidPackage extends AndroidPackageDTO {

}
