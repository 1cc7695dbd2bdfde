/*
 * Extends GlobalSongDTO with an accessor pair for a list of GlobalSongSource objects and an
 * isLocal query.
 */
package com.rendador.musicobject;

import com.rendador.musicobject.dto.GlobalSongDTO;

import java.util.ArrayList;

public interface GlobalSong extends GlobalSongDTO {
	
	public ArrayList<GlobalSongSource> getGlobalSongSources();

	public void setGlobalSongSources(ArrayList<GlobalSongSource> globalSongSources);

	public boolean isLocal() ;	
	
}
