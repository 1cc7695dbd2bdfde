/*
 * Lists, finds by persistent id, creates, renames and deletes the playlists of a music source,
 * handing them back as SourcePlaylist objects.
 */
package com.pelmevan.source.dao;

import com.pelmevan.source.sourceobject.SourcePlaylist;

import java.util.ArrayList;

public interface SourcePlaylistManager
{
	public ArrayList<SourcePlaylist> getPlaylists() ;
	
	public SourcePlaylist findbyId(String pl_persistentId) ;
	
	public SourcePlaylist createPlaylist(String playListName) ;
	
	public void deletePlaylist(SourcePlaylist playlist) ;
	
	public SourcePlaylist renamePlaylist(SourcePlaylist playlist, String newName) ;
}
