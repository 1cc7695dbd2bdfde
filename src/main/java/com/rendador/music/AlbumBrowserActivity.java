package com.rendador.music;

/**
 * Adds nothing to MusicListActivity; all behaviour is inherited.
 */
public class AlbumBrowserActivity extends MusicListActivity 
{
}
