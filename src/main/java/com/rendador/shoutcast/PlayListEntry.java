package com.rendador.shoutcast;

/**
 * One entry of a station playlist: the stream location from its "FileN=" line.
 */
public class PlayListEntry {

	private final String file;

	public PlayListEntry(String file) {
		this.file = file;
	}

	public String getFile() {
		return file;
	}
}
