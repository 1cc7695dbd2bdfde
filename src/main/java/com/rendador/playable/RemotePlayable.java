package com.rendador.playable;

import com.rendador.resolver.UrlResolver;
import com.rendador.streaming.StreamProxy;

/**
 * A playable that streams through a proxy and may resolve its URL.
 */
public interface RemotePlayable extends Playable
{
	public StreamProxy getProxy();
	public UrlResolver getResolver();
	public boolean hasAlbum();
}
