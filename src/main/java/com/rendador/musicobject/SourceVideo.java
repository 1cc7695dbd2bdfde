/*
 * Read-only view of a video's metadata through seventeen getters. It has no setters and no DTO
 * parent, so this interface gives callers no way to change the values.
 */
package com.rendador.musicobject;

public interface SourceVideo {
	public String getTitle();
	public String getCategory();
	public String getArtist();
	public String getAlbum();
	public long getDateTaken();
	public String getLanguage();
	public String getTags();
	public String getDescription();
	public String getLocation();
	public String getResolution();
	public int getDuration();
	public long getDateAdded();
	public long getDateModified();
	public String getMimeType();
	public float getLatitude();
	public float getLongitude();
	public int getSize();
}
