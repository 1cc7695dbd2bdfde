package com.rendador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import com.rendador.android.AndroidUtil;
import com.rendador.android.FakeMediaProvider;
import com.rendador.android.RendaDorAndroidService;
import com.rendador.music.IRendadorPlaybackService;
import com.rendador.music.MediaPlaybackService;
import com.rendador.music.MusicUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.io.InputStream;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What the server-backed job tests share: the server stand-in up, a library id stored where
 * BaseServer reads it, the media store test double, and the program's two services handed out
 * when the program binds them (Robolectric binds nothing by itself).
 */
public final class Jobs {
    private Jobs() {
    }

    private static ServiceController<RendaDorAndroidService> manager;
    private static ServiceController<MediaPlaybackService> playback;

    /**
     * Unbinds and stops the services and forgets the manager client, whose singleton would
     * otherwise keep this test's application and binder for the next test of the same sandbox.
     */
    public static void stop() throws Exception {
        MusicUtils.unbindService();
        if (manager != null) {
            RendaDorClient.getInstance(RuntimeEnvironment.getApplication()).stopManager();
            manager.destroy();
            manager = null;
        }
        if (playback != null) {
            playback.destroy();
            playback = null;
        }
        Field f = RendaDorClient.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void start(String libId) throws Exception {
        server.LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(FakeMediaProvider.class).create("media");
        if (libId != null) {
            AndroidUtil.setStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), libId);
        }
    }

    /**
     * The manager and the playback service, handed out when the program binds them; the manager
     * mirrors the media store songs added before this.
     */
    public static void services() {
        Application app = RuntimeEnvironment.getApplication();
        Intent mgr = new Intent(app, RendaDorAndroidService.class);
        manager = Robolectric.buildService(RendaDorAndroidService.class, mgr).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mgr,
                new ComponentName(app, RendaDorAndroidService.class), manager.get().onBind(mgr));
        Intent play = new Intent(app, MediaPlaybackService.class);
        playback = Robolectric.buildService(MediaPlaybackService.class, play).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(play,
                new ComponentName(app, MediaPlaybackService.class), playback.get().onBind(play));
    }

    /**
     * A song of the media store (under the table and under its own id), its file a copy of a
     * test tone.
     */
    public static void addSong(int id, String title, String artist, String album, String tone) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File f = new File(app.getFilesDir(), id + "-" + tone);
        InputStream in = Jobs.class.getResourceAsStream("/com/rendador/decoder/" + tone);
        FileOutputStream out = new FileOutputStream(f);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("title", title);
        v.put("artist", artist);
        v.put("album", album);
        v.put("artist_id", artist.hashCode() & 0xffff);
        v.put("album_id", album.hashCode() & 0xffff);
        v.put("duration", 1000L);
        v.put("track", 1);
        v.put("year", 2009);
        v.put("_data", f.getPath());
        v.put("is_music", 1);
        v.put("date_added", 1000L);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        app.getContentResolver().insert(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build(), v);
    }

    /** Plays the media store songs as a list screen does, through the bound playback service. */
    public static IRendadorPlaybackService play(int... ids) throws Exception {
        MusicUtils.startService();
        waitFor(() -> MusicUtils.getService() != null);
        IRendadorPlaybackService svc = MusicUtils.getService();
        svc.openLocal(ids, 0, (byte) 0);
        shadowOf(Looper.getMainLooper()).idle();
        return svc;
    }

    /**
     * Runs a call that blocks for the manager (as RendaDorClient's calls do) on a thread of its
     * own while the main looper goes on, and returns its result.
     */
    public static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> f = new FutureTask<T>(call);
        new Thread(f, "offMain").start();
        waitFor(f::isDone);
        return f.get();
    }

    /** Waits until the manager has mapped the local track to the server's id. */
    public static void waitForGsid(int tid, long gsid) throws Exception {
        final RendaDorClient client = RendaDorClient.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 300 && offMain(() -> client.getGsid(tid)) != gsid; i++) {
            Thread.sleep(100);
        }
        assertEquals(gsid, (long) offMain(() -> client.getGsid(tid)));
    }

    /** Runs the main looper (and lets worker threads go on) until the condition holds. */
    public static void waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 800 && !cond.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cond.call());
    }
}
