/*
 * Plays audio from a file name, a URL or a SourceTrack, can stop, and reports which PlayerType
 * backend it is.
 */
package com.pelmevan.source.player;

import com.pelmevan.source.sourceobject.SourceTrack;

public interface SourceSoundPlayer 
{
	public enum PlayerType {iTunes, WinMedia, JMF, Android, Other} ;
	
	public void playFile(String filename);

	public void playURL(String url);

	public void stop() ;

	PlayerType getPlayerType();

	void playTrack(SourceTrack track);

}
