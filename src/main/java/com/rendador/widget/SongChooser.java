/*
 * Lets the user pick songs to add to, or remove from, one playlist. onCreate takes the playlist id
 * and option from saved state or from the intent. init then builds display strings on a background
 * thread and hands them to the shared handler. Both addSongs and removeSongs set the shared cursor
 * and column indexes before loadArray reads them; loadArray fills data and ids in row order, so
 * list position i always matches ids[i]. onOKClick maps the checked positions back to audio ids
 * and asks MusicUtils to add or remove them.
 */
package com.rendador.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;

import com.rendador.android.SdCardHandler;
import com.rendador.basic.R;
import com.rendador.music.MusicUtils;
import com.rendador.ui.data.QuerySelection;
import com.rendador.util.LowPriThread;

import java.util.ArrayList;
import java.util.List;

public class SongChooser extends Chooser implements MusicUtils.Defs {

    /**
     * These keys name both the intent extras and the saved-state entries, so a recreated activity
     * reads back what it wrote.
     */
    public static final String OPTION  = "option";        
    public static final String IDS = "ids";
    public static final String PLAYLIST_ID = "playlistId";
    /**
     * Projection for removeSongs, which shows the playlist's own members.
     */
    private static final String[] playListAllCols = {
        MediaStore.Audio.Playlists.Members.TITLE,
        MediaStore.Audio.Playlists.Members.ALBUM,
        MediaStore.Audio.Playlists.Members.ARTIST,
        MediaStore.Audio.Playlists.Members.AUDIO_ID
    };

    /**
     * Projection for addSongs, which only needs each member's audio id to exclude it.
     */
    private static final String[] playListAudioID = {
        MediaStore.Audio.Playlists.Members.AUDIO_ID
    };

    /**
     * Projection for addSongs' track query; both of its branches use it, so the column lookups
     * after them work either way.
     */
    private static final String[] curCols = {
        MediaStore.Audio.Media._ID, 
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.TITLE 
    };

    private long playListSelected;
    private int option;
    private Cursor cursor;
    /**
     * Audio ids in the same order as the list rows; saved with the state so checked positions
     * still map after recreation.
     */
    private int[] ids;
    private int audioId;
    private int titleId;
    private int artistId;
    private int albumId;
    /**
     * Never assigned here, so it stays 0, the index of the only column in playListAudioID.
     */
    private int playlistAudioId;


    /**
     * Saved state wins over the intent; ids are only restored from saved state, since the intent
     * never carries them.
     */
    @Override
    public void onCreate(Bundle icicle) {
        Intent intent = null;
        if (icicle != null){
            playListSelected = icicle.getLong(PLAYLIST_ID, -1);
            option = icicle.getInt(OPTION, -1);
            ids = icicle.getIntArray(IDS);    
        } else {
            intent = getIntent();
            if (intent != null) {
                playListSelected = intent.getLongExtra(PLAYLIST_ID, -1);
                option = intent.getIntExtra(OPTION, -1);
            }
        }
        // -1 marks a value missing from both the saved state and the intent; the activity then
        // ends.
        if (playListSelected == -1 || option == -1) {
            log.error("SongChooser.onCreate: bad args: state = " + icicle + ", intent = " + intent);
            // super.onCreate must still run before finish, because Android requires it on every
            // onCreate path.
            super.onCreate(icicle);
            finish();
            return;
        } 
        super.onCreate(icicle);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong(PLAYLIST_ID, playListSelected);
        outState.putInt(OPTION, option);
        outState.putIntArray(IDS, ids);    
        super.onSaveInstanceState(outState);    
    }

    /**
     * The cursor stays open for the activity's life, so it is only closed here.
     */
    @Override public void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }


    /**
     * Does nothing once the activity is finishing, for example after onCreate rejected bad
     * arguments.
     */
    protected void init() { 
        if (isFinishing())
            return;
        showProgress(R.string.checking_songs);
        new LowPriThread() {
            public void run() {
                String[] array;
                // option 25 adds songs, anything else removes them
                if (option == 25) {
                    array = addSongs();
                } else {
                    array = removeSongs();
                }
                Message msg;
                // loadArray returns null for an empty cursor, so both cases mean nothing to show.
                if (array == null || array.length ==0) {
                    msg = handler.obtainMessage(3);
                    msg.arg1 = (option == 25 ? R.string.no_songs : R.string.no_songs_in_playlist);
                } else {
                    // data is set before the message is sent, so the handler sees the filled
                    // array.
                    data = array;
                    msg = handler.obtainMessage(2);                    
                    msg.arg1 = (option == 25 ? R.string.song_choser_add_header : R.string.song_choser_remove_header);
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    //Return all the songs not in this playlist
    private String[] addSongs() {
        // Builds a query for music tracks whose _ID is not a playlist member; members 5, 9 and 12
        // give "_ID NOT IN (5,9,12)".
        Cursor playListCur = loadPlaylist(playListAudioID, null);
        int playListCnt = 0;
        if (playListCur != null && (playListCnt = playListCur.getCount()) > 0) {           
            QuerySelection sel = MusicUtils.getTrackSelection();
            StringBuilder where = sel.where;
            where.append(" AND ");
            where.append(MediaStore.Audio.Media.IS_MUSIC); 
            where.append("=1");
            where.append(" AND ");
            where.append(MediaStore.Audio.Media._ID);
            where.append(" NOT IN (");
            playListCur.moveToFirst();
            for (int i = 0; i < playListCnt; i++) {
                where.append(playListCur.getInt(playlistAudioId));
                // A comma goes after every id but the last.
                if (i < playListCnt - 1) {
                    where.append(",");
                }
                playListCur.moveToNext();
            }

            where.append(")");
            Uri content = MediaStore.Audio.Media.getContentUri(SdCardHandler.getVolume());
            // Sorted by artist, album, track number, then file path.
            cursor = MusicUtils.query(content, curCols, where.toString(), sel.params, "artist_key,album_key,track,_data");            
            playListCur.close();
        } else {
            // An empty or unavailable playlist falls back to every track.
            if (playListCur != null) {
                playListCur.close();
            }
            cursor = MusicUtils.getAllCursor(getApplicationContext(), curCols, "artist_key,album_key,track,_data");
        }
        audioId = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        titleId = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        artistId = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        albumId = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        return loadArray();
    }

    private String[] removeSongs() {
        // Ordered by play_order, so rows follow the playlist's order.
        cursor = loadPlaylist(playListAllCols, "play_order");
        audioId = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        titleId = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.TITLE);
        artistId = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST);
        albumId = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM);
        return loadArray();
    }

    private Cursor loadPlaylist(String[] cols, String orderby) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(SdCardHandler.getVolume(), playListSelected);
        return MusicUtils.query(uri,cols,null,null,orderby);
    }

    /**
     * Returns one display string per row and replaces ids with a fresh array of the same size;
     * null when there are no rows.
     */
    private String[] loadArray() {
        int size = cursor.getCount();
        if (size > 0) {
            String[] ret = new String[size];
            ids = new int[size];
            cursor.moveToFirst();
            int i = 0;
            do {
                ret[i] = getConcatString(
                        cursor.getString(titleId),
                        cursor.getString(artistId),
                        cursor.getString(albumId));
                ids[i++] = cursor.getInt(audioId);
            } while (cursor.moveToNext());
            return ret;
        }
        return null;
    }

    /**
     * Joins fields as "artist - album - title"; with "A", "B" and "C" passed through by
     * checkUnknown, this gives "A - B - C".
     */
    private String getConcatString(String title, String artist, String album) {
        return new StringBuilder(String.valueOf(MusicUtils.checkUnknown(artist, 1)))
        .append(" - ")
        .append(MusicUtils.checkUnknown(album, 2))
        .append(" - ")
        .append(title)
        .toString();
    }

    /**
     * Commits only if the chooser is showing, then always sets RESULT_OK and finishes.
     */
    @Override //Chooser
    protected void onOKClick(View v) {
        if (chooser.getVisibility() == View.VISIBLE) {                   
            SparseBooleanArray array = list.getCheckedItemPositions();
            int selected;
            // The sparse array can also hold positions whose value is false, so its size is only
            // an upper bound and ll is counted again.
            if (array != null && (selected = array.size()) != 0) {
                int size = ids.length;
                List<Integer> ll = new ArrayList<Integer>(selected);
                // Positions run from 0 to ids.length - 1; checked positions 0 and 2 with ids
                // {7,8,9} give sel {7,9}.
                for(int i = 0; i < size; i++) {
                    if (array.get(i)) {                    
                        ll.add(ids[i]);
                    }
                }
                selected = ll.size();
                if (selected > 0) {
                    int[] sel = new int[selected];
                    int i = 0;
                    for(Integer idx : ll) {
                        sel[i++] = idx;
                    }
                    if (option == 25) {
                        MusicUtils.addToPlaylist((Context) this, sel, playListSelected);
                    } else {
                        MusicUtils.removeFromPlaylist(this, sel, playListSelected);
                    }                    
                }
            }
        }
        setResult(RESULT_OK);
        finish();
    }


    /**
     * Layout used for each list row.
     */
    protected int getChooserItem() {
        return R.layout.song_chooser_item;
    }

}
