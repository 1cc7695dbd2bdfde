/*
 * Extends LibraryDTO with get/set pairs for five int counters and an EnumLibraryStatus. It only
 * declares accessors, so keeping these counts consistent with one another is left to
 * implementations.
 */
package com.rendador.musicobject;

import com.rendador.musicobject.dto.LibraryDTO;

public interface Library extends LibraryDTO{		
	int getTotalSongCount();
	void setTotalSongCount(int totalSongCount);
	int getUserPlaylistCount();
	void setUserPlaylistCount(int userPlaylistCount);
	int getGsidReceivedCount();
	void setGsidReceivedCount(int gsidReceivedCount);
	int getResolvedSongCount();
	void setResolvedSongCount(int resolvedSongCount);	
	EnumLibraryStatus getLibraryStatus();
	void setLibraryStatus(EnumLibraryStatus libraryStatus);
	int getPlaylistWithMoreThanThreeSongCount();
	void setPlaylistWithMoreThanThreeSongCount(int playlistWithMoreThanThreeSongCount);
}
