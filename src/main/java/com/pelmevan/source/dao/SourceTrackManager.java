/*
 * Queries and edits a source's tracks: listing all or only playlist tracks, lookup by database id,
 * counting, removal, building tracks for a playlist and setting tags by id.
 */
package com.pelmevan.source.dao;

import com.pelmevan.source.sourceobject.SourceTrack;
import com.pelmevan.source.sourceobject.SourceTrackId;

import java.util.List;

public interface SourceTrackManager
{
	public void removeTrack(SourceTrack track) ; 

	public List<SourceTrack> getTracks() ;

	public List<SourceTrack> getTracksInPlaylists() ;

	public SourceTrack findByTrackDbId(String trackdb) ;
	
	public int getTrackCount() ;
	
	List<SourceTrack> createTracksForPlaylist(List playlist) ;

	void changeTrackTag(SourceTrackId id, String key, String value);
}
