package com.rendador;

import com.rendador.music.IRendadorPlaybackService;

/**
 * Notified whenever the playback service connects or disconnects.
 */
public interface ServiceListener {

	/**
	 * Receives the bound playback service interface on connection.
	 */
	public void onServiceConnected(IRendadorPlaybackService ms);	
	public void onServiceDisconnected();	
}
