/*
 * Audio encodings a Playable can report; local tracks report UNKNOWN.
 */
package com.rendador.playable;

public enum MediaFormat
{
	MP3, AAC, UNKNOWN;
}
