/*
 * Four playlist types, two with the SOURCE_ prefix and two with the MAGIC_ prefix.
 */
package com.rendador.musicobject;

public enum EnumPlaylistType {
	SOURCE_USER,
	SOURCE_GENIUS,
	MAGIC_CLIENT,
	MAGIC_SERVER;	
}
