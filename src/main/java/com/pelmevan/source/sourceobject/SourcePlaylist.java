/*
 * A playlist of a source with name, parent, genius flag, database id and tracks; Signature
 * summarises it as track count, size and duration.
 */
package com.pelmevan.source.sourceobject;

import java.util.List;

public interface SourcePlaylist
{
	public interface Signature {
		public int getTrackCount() ;
		public int getSize() ;
		public float getDuration() ;
	}

	public String	getName();

	public Signature getSignature();

	public String getParent() ;
	
	public boolean isGenius() ;
	
	public List<SourceTrack> getTracks() ;
	
	public void addTrack(SourceTrack track) ;
	
	public String getDbId() ;
}
