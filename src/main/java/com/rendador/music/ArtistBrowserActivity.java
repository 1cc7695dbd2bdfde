/*
 * Artist browser screen that inherits all behavior from MusicListActivity.
 */
package com.rendador.music;

public class ArtistBrowserActivity extends MusicListActivity 
{
}
