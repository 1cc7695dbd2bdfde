/*
 * A track of a source with metadata, location, creation date, id and quick key, tag access, and
 * flags for being cleared or in a playlist.
 */
package com.pelmevan.source.sourceobject;

public interface SourceTrack
{
	public boolean isCleared() ;
	
	public String	name();

	public String	album();

	public String	artist();

	public float	duration();

	public int		size();

	public String	location();

	public long	creationDate();

	public	String getTag(SourceTrackTag tag);

	public SourceTrackId id();

	public long getQuickKey();

	public void setTag(SourceTrackTag key, String value);

	public void setLocation(String string);
	
	public boolean isInPlaylist();
}
