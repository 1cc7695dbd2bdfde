/*
 * Picks the next ad provider, given the one used before (null on the first request).
 */
package com.rendador.ads;

public interface AdScheduler 
{
	public RendaDorAdInterface getNextAdServer(RendaDorAdInterface prevProvider);
}
