/*
 * Contract for a music library source that owns a playlist manager, a library manager and a sound
 * player, with lifecycle calls for start-up, resync, attach, detach and shut down; SourceType
 * names the source kinds.
 */
package com.pelmevan.source.dao;

import com.pelmevan.source.player.SourceSoundPlayer;

public interface SourceManager
{
	public void sourceLibraryInit();
	
	public void shutDown() ;
	
	public SourcePlaylistManager getSourcePlaylistManager() ;
	
	public SourceLibraryManager getSourceLibraryManager() ;
	
	public SourceSoundPlayer getPlayer();
	
	public abstract void clearNonRetainedResources() ;

	public void updateItunesFileName(String filename);
	
	public boolean reSync() ;

	public enum SourceType {iTunes, FileSystem, WindowsMedia};
	public SourceType getSourceType() ;
	
	public boolean shouldSavePlaylists();

	public void detach() ;
	public void attach() ;
}
