/*
 * Keys for the track metadata fields read and written through getTag and setTag.
 */
package com.pelmevan.source.sourceobject;

public enum SourceTrackTag
{
	NAME,
	LOCATION	,
	ALBUM	,
	ARTIST	,
	TRACKNUMBER	,
	YEAR	,
	GENRE	,
	RATING	,
	PLAYCOUNT
}
