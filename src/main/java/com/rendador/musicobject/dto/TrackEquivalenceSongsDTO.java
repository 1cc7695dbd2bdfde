package com.rendador.musicobject.dto;

/**
 * No code reads or writes this record yet, so it has no members.
 */
public interface TrackEquivalenceSongsDTO {
}
