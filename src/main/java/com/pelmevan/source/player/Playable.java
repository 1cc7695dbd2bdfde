/*
 * Something that can be cued to a position, played and paused.
 */
package com.pelmevan.source.player;

public interface Playable
{
	public void cue(int location) ;
	
	public void play() ;
	
	public void pause() ;
}
