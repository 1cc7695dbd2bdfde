package com.rendador.music;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a video in the first VideoView under a root view, with a MediaController attached.
 * Pausing remembers the position and onResume continues from there. Subclasses may override
 * onCompletion to react to the end of the video.
 */
public class MovieViewControl implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    private final VideoView videoView;
    private int positionWhenPaused = -1;

    public MovieViewControl(View rootView, Context context, Uri videoUri)
    {
        videoView = findVideoView(rootView);
        if (videoView != null)
        {
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            videoView.setMediaController(new MediaController(context));
            videoView.setVideoURI(videoUri);
            videoView.requestFocus();
            videoView.start();
        }
    }

    private static VideoView findVideoView(View v)
    {
        if (v instanceof VideoView)
        {
            return (VideoView) v;
        }
        if (v instanceof ViewGroup)
        {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
            {
                VideoView found = findVideoView(g.getChildAt(i));
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    public void setOnKeyListener(View.OnKeyListener listener)
    {
        if (videoView != null)
        {
            videoView.setOnKeyListener(listener);
        }
    }

    public void onPause()
    {
        if (videoView != null)
        {
            positionWhenPaused = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    public void onResume()
    {
        if (videoView != null)
        {
            if (positionWhenPaused >= 0)
            {
                videoView.seekTo(positionWhenPaused);
                positionWhenPaused = -1;
            }
            videoView.start();
        }
    }

    public void stop()
    {
        if (videoView != null)
        {
            videoView.stopPlayback();
        }
    }

    public void onCompletion()
    {
    }

    public void onCompletion(MediaPlayer mp)
    {
        onCompletion();
    }

    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Handled: the end of playback is reported as a completion.
        onCompletion();
        return true;
    }
}
