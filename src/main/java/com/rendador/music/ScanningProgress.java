package com.rendador.music;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.ProgressBar;

import com.rendador.android.SdCardHandler;

/**
 * Waits while the media store is not yet readable (scanner busy). Polls once a second: when the
 * playlists table can be queried, finishes with RESULT_OK; when storage is no longer mounted,
 * finishes with RESULT_CANCELED.
 */
public class ScanningProgress extends Activity
{
    private static final int CHECK = 0;
    private static final long INTERVAL = 1000;

    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what != CHECK)
            {
                return;
            }
            if (!Environment.MEDIA_MOUNTED.equals(SdCardHandler.getStorageState()))
            {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            Cursor c = MusicUtils.query(MediaStore.Audio.Playlists.getContentUri(SdCardHandler.getVolume()),
                    null, null, null, null);
            if (c != null)
            {
                c.close();
                setResult(RESULT_OK);
                finish();
                return;
            }
            sendEmptyMessageDelayed(CHECK, INTERVAL);
        }
    };

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(new ProgressBar(this));
        setResult(RESULT_CANCELED);
        handler.sendEmptyMessageDelayed(CHECK, INTERVAL);
    }

    @Override
    public void onDestroy()
    {
        handler.removeMessages(CHECK);
        super.onDestroy();
    }
}
