/*
 * Contract for fetching the Top500 station list and for reading stream data and metadata.
 */
package com.rendador.shoutcast;

import java.util.List;

public interface IShoutCastManager {

	public abstract List<Station> fetchTop500ShoutCast();

	public abstract ShoutCastStream readStream(String uri);

	public abstract void readMetaDataFromURI(String uri);

}
