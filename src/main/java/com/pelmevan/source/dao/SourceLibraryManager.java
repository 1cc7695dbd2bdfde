/*
 * Gives access to the track manager of a source library.
 */
package com.pelmevan.source.dao;

public interface SourceLibraryManager
{
	public SourceTrackManager getSourceTrackManager() ;
}
