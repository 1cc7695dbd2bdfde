/*
 * Contract for reading playlist entries from an input stream.
 */
package com.rendador.shoutcast;

import java.io.InputStream;
import java.util.List;

public interface IPlayListParser {
	List<PlayListEntry> parse(InputStream is);
}
