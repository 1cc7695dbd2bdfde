/*
 * Extends RatingSongDTO with a get/set pair linking a GlobalSong.
 */
package com.rendador.musicobject;

import com.rendador.musicobject.dto.RatingSongDTO;

public interface RatingSong extends RatingSongDTO {
	
	public GlobalSong getGlobalSong();

	public void setGlobalSong(GlobalSong globalSong);
}
