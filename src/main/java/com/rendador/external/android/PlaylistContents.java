package com.rendador.external.android;

/**
 * The tracks of a playlist as the manager would report them. The Android manager has no call that
 * returns one; RendaDorClient only passes the type along.
 */
public class PlaylistContents {
}
