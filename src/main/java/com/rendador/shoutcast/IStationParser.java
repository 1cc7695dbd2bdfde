/*
 * Contract for turning an input stream into a list of stations.
 */
package com.rendador.shoutcast;

import java.io.InputStream;
import java.util.List;

public interface IStationParser {

	List<Station> convert(InputStream in);

}
