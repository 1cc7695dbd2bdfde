package com.rendador.shoutcast;

/**
 * One genre of the ShoutCast genre listing, as GenreParser reads it from a "genre" element.
 */
public class Genre {

	private final String name;

	public Genre(String name) {
		this.name = name;
	}
}
