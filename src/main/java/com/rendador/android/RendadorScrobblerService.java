/*
 * A Runnable scrobbler service that also offers a processPlayedData operation.
 */
package com.rendador.android;

public interface RendadorScrobblerService extends Runnable {
	
	public void processPlayedData();
	
}
