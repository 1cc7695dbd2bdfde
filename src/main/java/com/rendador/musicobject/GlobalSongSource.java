/*
 * Adds no members to GlobalSongSourceDTO; it exposes only what that type declares.
 */
package com.rendador.musicobject;

import com.rendador.musicobject.dto.GlobalSongSourceDTO;

public interface GlobalSongSource extends GlobalSongSourceDTO {

}
