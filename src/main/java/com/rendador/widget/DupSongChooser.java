/*
 * Lets the user choose which songs flagged as duplicates are added to a playlist, while the
 * non-duplicate songs are added either way. The playlist id, candidate ids, duplicate ids and
 * duplicate names arrive as intent extras or from the saved bundle. init works out the
 * non-duplicate ids on a low-priority thread and passes the duplicate names to the inherited list
 * through handler messages. Yes adds the checked duplicates plus the unique ids, and No adds only
 * the unique ids.
 */
package com.rendador.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.View;

import com.rendador.basic.R;
import com.rendador.music.MusicUtils;
import com.rendador.util.LowPriThread;

import java.util.ArrayList;
import java.util.List;

public class DupSongChooser extends Chooser implements MusicUtils.Defs {
    /**
     * The value -1 marks a missing or invalid id and makes onCreate finish the activity.
     */
    private long playListSelected;
    private List<Integer> dupIds = null;
    /**
     * Set only by getUniqueSongs or by a restore, so it stays null when every id is a duplicate.
     */
    private List<Integer> uniqId;
    private int[] ids;
    private String[] dupSongsName;
    public static final String PLAYLIST_ID = "playlistId";
    public static final String IDS = "ids";
    public static final String DUP_IDS = "dupids";
    public static final String DUP_NAMES = "dupname";
    public static final String UNIQUE_IDS = "uniqids";

    @Override
    public void onCreate(Bundle state) {
        Intent i = null;
        // Only the restore path reads UNIQUE_IDS, because for a fresh start init computes them.
        if (state != null) {
            playListSelected = state.getLong(PLAYLIST_ID, -1);
            ids = state.getIntArray(IDS);
            dupIds = state.getIntegerArrayList(DUP_IDS);
            dupSongsName = state.getStringArray(DUP_NAMES);
            uniqId = state.getIntegerArrayList(UNIQUE_IDS);
        } else {
            i = getIntent();
            if (i != null) {
                playListSelected = i.getLongExtra(PLAYLIST_ID, -1);
                dupIds = i.getIntegerArrayListExtra(DUP_IDS);
                ids = i.getIntArrayExtra(IDS);
                dupSongsName = i.getStringArrayExtra(DUP_NAMES);
            }
        }
        // super.onCreate runs in both branches, and the bad-argument branch finishes immediately
        // after it.
        if (playListSelected == -1) {
            log.error("SongChooser.onCreate: bad args: state = " + state + ", intent = " + i);
            super.onCreate(state);
            finish();
        } else
            super.onCreate(state);
    }

    @Override
    protected void onSaveInstanceState(Bundle outcicle) {
        outcicle.putLong(PLAYLIST_ID, playListSelected);
        outcicle.putIntArray(IDS, ids);
        outcicle.putIntegerArrayList(DUP_IDS, (ArrayList<Integer>) dupIds);
        outcicle.putStringArray(DUP_NAMES, dupSongsName);
        outcicle.putIntegerArrayList(UNIQUE_IDS, (ArrayList<Integer>) uniqId);
        super.onSaveInstanceState(outcicle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void init() {
        // Skips loading when onCreate has already finished the activity because of bad arguments.
        if (isFinishing())
            return;
        showProgress(R.string.checking_songs);
        okBtn.setText(R.string.yes);
        cancelBtn.setText(R.string.no);
        new LowPriThread() {
            @Override
            public void run() {
                Message msg;
                if (dupIds == null || dupIds.size() == 0) {
                    // 3: no data to show
                    msg = handler.obtainMessage(3);
                    msg.arg1 = R.string.no_songs;
                } else {
                    // When the sizes match, every id counts as a duplicate and no unique list is
                    // computed.
                    if (dupIds.size() != ids.length)
                        uniqId = getUniqueSongs();
                    // The list shows dupSongsName in order, so list position k refers to
                    // dupIds.get(k).
                    data = dupSongsName;
                    // 2: data ready to show
                    msg = handler.obtainMessage(2);
                    msg.arg1 = R.string.dup_song;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    @Override
    protected void onOKClick(View v) {
        // When the chooser is not visible nothing is added, but the result is still RESULT_OK.
        if (chooser.getVisibility() == View.VISIBLE) {
            SparseBooleanArray checked = list.getCheckedItemPositions();
            if (checked != null) {
                int size = checked.size();
                if (size != 0) {
                    int len = dupIds.size();
                    List<Integer> idlist = new ArrayList<Integer>(size);

                    // Walks positions up to the size of dupIds and relies on the list order
                    // matching dupIds.
                    for (int i = 0; i < len; i++) {
                        if (checked.get(i)) {
                            idlist.add(dupIds.get(i));
                        }
                    }
                    // Unique ids are added after the checked duplicates in a single addToPlaylist
                    // call.
                    if (uniqId != null) {
                        idlist.addAll(uniqId);
                    }
                    size = idlist.size();
                    if (size > 0) {
                        int[] ids = new int[size];
                        int i = 0;
                        for (Integer id : idlist) {
                            ids[i++] = id;
                        }
                        MusicUtils.addToPlaylist((Context) this, ids, playListSelected);
                    }
                }
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCancelClick(View v) {
        // Declining the duplicates still adds the non-duplicate songs.
        if (uniqId != null && uniqId.size() > 0) {
            int[] ids = new int[uniqId.size()];
            int i = 0;
            for (Integer id : uniqId) {
                ids[i++] = id;
            }
            MusicUtils.addToPlaylist((Context) this, ids, playListSelected);
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Each entry in dupIds cancels one matching occurrence in ids, and whatever is left over is
     * unique. For example, ids [5,7,5,9] with dupIds [5,7] yields [5,9].
     */
    private List<Integer> getUniqueSongs() {
        List<Integer> uniqueSong = new ArrayList<Integer>();
        // Works on a copy so that removals leave dupIds intact, because onOKClick still indexes it
        // by list position.
        List<Integer> tempList = (ArrayList<Integer>) ((ArrayList) dupIds).clone();
        for (int id : ids) {
            boolean isUniq = true;
            int i = 0;
            for (int dupId : tempList) {
                if (dupId == id) {
                    isUniq = false;
                    // The break right after the removal ends the for-each before its iterator sees
                    // the change, which would otherwise throw ConcurrentModificationException.
                    tempList.remove(i);
                    break;
                }
                i++;
            }
            if (isUniq) {
                uniqueSong.add(id);
            }
        }
        return uniqueSong;
    }

    @Override
    protected int getChooserItem() {
        return R.layout.song_chooser_item;
    }

}
