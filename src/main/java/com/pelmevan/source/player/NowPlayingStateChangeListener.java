/*
 * Callback receiving a NowPlaying and the state it changed to.
 */
package com.pelmevan.source.player;

public interface NowPlayingStateChangeListener {
	void stateChanged(final NowPlaying nowPlaying, final NowPlaying.NowPlayingState state);
}
