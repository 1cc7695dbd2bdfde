package com.rendador.widget;

import android.app.Activity;
import android.os.Message;
import android.view.View;

import com.rendador.android.AndroidUtil;
import com.rendador.android.DeletedPlaylistHandler;
import com.rendador.basic.R;
import com.rendador.music.MusicUtils;
import com.rendador.util.LowPriThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the playlists that were deleted from the library and saved for restore, all checked, and
 * recreates the checked ones from their saved files. A restored playlist is removed from the
 * saved ones; the others stay for a later restore.
 */
public class PlaylistRestoreChooser extends Chooser {

    @Override
    protected void init() {
        showProgress(R.string.restore_playlists_checking);
        new LowPriThread() {
            @Override
            public void run() {
                String[] names = AndroidUtil.getDeletedPlaylistHandler().getNames();
                Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
                Message msg;
                if (names.length == 0) {
                    msg = handler.obtainMessage(SHOW_MESSAGE);
                    msg.arg1 = R.string.restore_playlists_none;
                } else {
                    data = names;
                    msg = handler.obtainMessage(SHOW_CHOOSER);
                    msg.arg1 = R.string.restore_playlists_header;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    @Override
    protected void initViewState() {
        checkAllItems(true);
    }

    @Override
    protected void onOKClick(View view) {
        if (chooser.getVisibility() != View.VISIBLE) {
            super.onOKClick(view);
            return;
        }
        final List<String> names = getCheckedItems();
        showProgress(R.string.restore_playlists_working);
        new LowPriThread() {
            @Override
            public void run() {
                DeletedPlaylistHandler saved = AndroidUtil.getDeletedPlaylistHandler();
                int restored = 0;
                for (String name : names) {
                    ArrayList<String> files = saved.get(name);
                    if (files != null && MusicUtils.createPlaylist(name, files, false) >= 0) {
                        saved.remove(name);
                        restored++;
                    }
                }
                final int count = restored;
                runOnUiThread(new Runnable() {
                    public void run() {
                        showToast(getString(R.string.restore_playlists_done, count));
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
            }
        }.start();
    }
}
