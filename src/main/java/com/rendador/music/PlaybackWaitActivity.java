package com.rendador.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.rendador.ServiceListener;

/**
 * Shown while the playback service is being bound. Once it is connected, the intent passed in
 * extra "intent" is started again (with the saved state of extra "state" as its extras) and this
 * activity finishes.
 */
public class PlaybackWaitActivity extends Activity
{
    private Intent target;
    private Bundle state;
    private boolean done;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(new ProgressBar(this));
        Intent intent = getIntent();
        target = intent.getParcelableExtra("intent");
        state = intent.getBundleExtra("state");
        MusicUtils.addListener(listener);
        MusicUtils.checkService();
    }

    @Override
    public void onDestroy()
    {
        MusicUtils.removeListener(listener);
        super.onDestroy();
    }

    private final ServiceListener listener = new ServiceListener()
    {
        public void onServiceConnected(IRendadorPlaybackService ms)
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    relaunch();
                }
            });
        }

        public void onServiceDisconnected()
        {
        }
    };

    private void relaunch()
    {
        if (done || isFinishing())
        {
            return;
        }
        done = true;
        if (target != null)
        {
            Intent i = new Intent(target);
            if (state != null)
            {
                i.putExtras(state);
            }
            startActivity(i);
        }
        finish();
    }
}
