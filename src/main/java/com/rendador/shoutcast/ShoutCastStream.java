package com.rendador.shoutcast;

/**
 * A playable ShoutCast stream: the URI the player opens (through the local stream proxy), with the
 * station name and current title when they are known.
 */
public class ShoutCastStream {

	private final String uri;
	private final String name;
	private final String title;

	public ShoutCastStream(String uri, String name, String title) {
		this.uri = uri;
		this.name = name;
		this.title = title;
	}

	public String getUri() {
		return uri;
	}
}
