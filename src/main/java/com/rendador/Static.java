/*
 * Shared string constants: a tag and a broadcast action.
 */
package com.rendador;

public class Static {

	public static final String FACEBOOK_TAG		= "facebook";

	public static final String QUEUE_RELOADED = "com.rendador.music.queuereloaded";
}
