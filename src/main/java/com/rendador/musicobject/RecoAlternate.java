/*
 * Extends RecoAlternateDTO with a get/set pair linking one GlobalSong.
 */
package com.rendador.musicobject;

import com.rendador.musicobject.dto.RecoAlternateDTO;

public interface RecoAlternate extends RecoAlternateDTO {

	public GlobalSong getGlobalSong();

	public void setGlobalSong(GlobalSong globalSong);
}
