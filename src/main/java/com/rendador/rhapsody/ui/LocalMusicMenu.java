/*
 * Menu of the device's local music browsers. populate adds a header that cannot be selected and
 * lists the label of each MenuOption in declaration order. A click starts the activity class of
 * the option at that position, so the enum order sets both the list order and the class each row
 * opens.
 */
package com.rendador.rhapsody.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import com.rendador.basic.RendaDorR;
import com.rendador.basic.R;
import com.rendador.music.AlbumBrowserActivity;
import com.rendador.music.ArtistBrowserActivity;
import com.rendador.music.GenreBrowserActivity;
import com.rendador.music.PlaylistBrowserActivity;
import com.rendador.music.TrackBrowserActivity;

import java.util.ArrayList;

public class LocalMusicMenu extends BaseListActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleText(getString(R.string.radio_menu_local_music));
		handler.sendEmptyMessage(1);
	}
	
	@Override 
	protected void populate() {
		View header = getLayoutInflater().inflate(RendaDorR.layout.local_music_header, null);
		// Passing false for isSelectable keeps the header from acting as a menu entry.
		listView.addHeaderView(header, null, false);
		listView.setHeaderDividersEnabled(true);
		
		MenuOption[] options = MenuOption.values();
        ArrayList<String> strings = new ArrayList<String>(options.length);
        for (MenuOption o : options)
        	strings.add(getString(o.id));
        
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, RendaDorR.layout.local_music_menu_item, strings);
		listView.setAdapter(adapter);
	}
		
	@Override
	protected void onListItemClick(int position) {
		// position indexes MenuOption.values() directly, so each label must stay paired with its
		// class inside a single enum constant.
		MenuOption o = MenuOption.values()[position];
		Intent intent = new Intent(this, o.cls);
		startActivity(intent);
	}

	enum MenuOption {
		Artists(R.string.radio_artists_title, ArtistBrowserActivity.class), 
		Albums(R.string.radio_albums_title, AlbumBrowserActivity.class), 
		Tracks(R.string.radio_tracks_title, TrackBrowserActivity.class), 
		Genres(R.string.radio_genres_title, GenreBrowserActivity.class), 
		Playlists(R.string.radio_playlists_title, PlaylistBrowserActivity.class);
		;
		private MenuOption(int id, Class<?> cls) {
			this.id = id;
			this.cls = cls;
		}
		private int id;
		private Class<?> cls;
	}
}
