package com.rendador.music;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack takes byte writes only and takes them at once; this one takes the
 * 16-bit writes AudioTrackPlayer makes and, like the device's, blocks for as long as the samples
 * play, so a song lasts its length while a test looks at it.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        int perSecond = Math.max(1, track.getSampleRate() * Math.max(1, track.getChannelCount()));
        try {
            Thread.sleep(size * 1000L / perSecond);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
