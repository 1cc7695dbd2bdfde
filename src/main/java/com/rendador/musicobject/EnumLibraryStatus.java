/*
 * Five library status constants; ordinal values follow this declaration order.
 */
package com.rendador.musicobject;

public enum EnumLibraryStatus {
	CREATED,
	LOADING,
	ACTIVE,
	RESOLVING,
	DELETED;
}
