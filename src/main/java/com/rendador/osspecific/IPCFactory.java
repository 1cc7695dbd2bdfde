/*
 * Lazily fetches the RendaDorServiceImpl singleton and caches it as this factory's RendaDorIPC.
 */
package com.rendador.osspecific;

import com.rendador.android.RendaDorServiceImpl;

public class IPCFactory {
	
	private RendaDorIPC myIPC;
	
	public RendaDorIPC getRendadorIPC() {
		
		if( myIPC == null ) {
			myIPC = RendaDorServiceImpl.getInstance();
		}
		
		return myIPC;
	}
	
}
