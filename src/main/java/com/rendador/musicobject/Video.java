/*
 * Adds no members to VideoDTO; it exposes only what that type declares.
 */
package com.rendador.musicobject;

import com.rendador.musicobject.dto.VideoDTO;

public interface Video extends VideoDTO {

}
