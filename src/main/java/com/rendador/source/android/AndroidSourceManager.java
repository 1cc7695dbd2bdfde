/*
 * Exposes an update flag setter, an init check and playlist-restore marking.
 */
package com.rendador.source.android;

public interface AndroidSourceManager {

	void setUpdated( boolean updated );
	boolean isInited();
	void markSavePlaylistsForRestore( boolean wasInitializedOnMediaStateChange );
}
