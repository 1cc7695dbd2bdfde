/*
 * A playing item with a location, play/pause, stop and dispose controls, and its states.
 */
package com.pelmevan.source.player;

public interface NowPlaying 
{
	public String getLocation() ;
	public enum NowPlayingState { PLAYING, PAUSED, FORWARD, REWIND, STOPPED, DISPOSE } ;
	
	public void playPause() ;
	public void stop() ;
	public void dispose();
}
