/*
 * Declares no members, so all behaviour comes from MusicListActivity.
 */
package com.rendador.music;

public class GenreBrowserActivity extends MusicListActivity
{
}
