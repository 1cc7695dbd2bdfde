/*
 * Contract for turning an input stream into a list of genres.
 */
package com.rendador.shoutcast;

import java.io.InputStream;
import java.util.List;

public interface IGenreParser {

	List<Genre> convert(InputStream is);

}
