package com.rendador.music;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from a "download finished" notification: clears that notification (posted under the
 * download row id), plays the downloaded track (extra Downloads.INTENT_ID, a media store id) with
 * its title as the selection, and finishes.
 */
public class DownloadLauncher extends Activity
{
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        Intent intent = getIntent();
        long row = intent.getLongExtra(Downloads.INTENT_SELECTED_ITEM, -1);
        if (row != -1)
        {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel((int) row);
        }
        int id = intent.getIntExtra(Downloads.INTENT_ID, -1);
        if (id >= 0)
        {
            String title = intent.getStringExtra(Downloads.INTENT_TITLE);
            MusicUtils.playAll(this, new int[] { id }, 0, MusicUtils.Key.SONG, title);
        }
        finish();
    }
}
