/*
 * A list activity that adds nothing to MusicListActivity.
 */
package com.rendador.music;

public class TrackBrowserActivity extends MusicListActivity {
}
