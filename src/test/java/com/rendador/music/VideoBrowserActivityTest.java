package com.rendador.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Videos: the video list shows the media store's videos by title; a click pauses the music and
 * plays the video in MovieView, which pauses with the screen and resumes with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class VideoBrowserActivityTest {
    private TestLibrary lib;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary().hostServices();
        String[] titles = { "Surf Clip", "Cat Clip" };
        for (int i = 0; i < titles.length; i++) {
            File f = new File(lib.dir.getParentFile(), "Movies/clip" + i + ".mp4");
            f.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(f);
            out.write(new byte[16]);
            out.close();
            ContentValues v = new ContentValues();
            v.put("_id", 10 + i);
            v.put("title", titles[i]);
            v.put("_data", f.getPath());
            v.put("mime_type", "video/mp4");
            v.put("duration", 2000L);
            v.put("datetaken", 1000L);
            lib.app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        }
    }

    @After
    public void tearDown() {
        lib.shutdown();
    }

    @Test
    public void listAndPlayAVideo() throws Exception {
        MusicUtils.startService();
        shadowOf(Looper.getMainLooper()).idle();
        IRendadorPlaybackService svc = MusicUtils.getService();
        svc.openLocal(new int[] { 1, 2, 3, 4 }, 0, (byte) 0);
        assertTrue(svc.isPlaying());

        Activity videos = lib.start(VideoBrowserActivity.class);
        ListView lv = MusicListActivityTest.waitForList(videos);
        assertEquals(List.of("Cat Clip", "Surf Clip"), MusicListActivityTest.rows(lv));

        Intent play = MusicListActivityTest.click(videos, lv, 1);
        assertFalse(svc.isPlaying());
        assertEquals(MovieView.class.getName(), play.getComponent().getClassName());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/10", play.getData().toString());
        assertEquals("video/mp4", play.getType());

        org.robolectric.android.controller.ActivityController<MovieView> movie =
                lib.controller(MovieView.class, play);
        VideoView video = MusicListActivityTest.find(movie.get().getWindow().getDecorView(), VideoView.class);
        ShadowVideoView sv = shadowOf(video);
        assertEquals(play.getData().toString(), sv.getVideoURIString());
        assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
        movie.pause();
        assertEquals(ShadowVideoView.PAUSE, sv.getCurrentVideoState());
        movie.resume();
        movie.get().onWindowFocusChanged(true);
        assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
    }
}
