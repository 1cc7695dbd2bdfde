package com.rendador.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.rendador.android.AndroidUtil;
import com.rendador.android.FakeMediaProvider;
import com.rendador.android.RendaDorAndroidService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Test data: the tiny tones copied into a music folder and registered in the media store as a
 * small library (two artists, three albums, two genres). It also stands in for the part of the
 * system Robolectric leaves out that runs the app's services: the manager and the playback
 * service are created and bound the way the screens bind them, with the server stand-in up.
 */
class TestLibrary {
    /** id, title, artist, album, genre (1 Rock, 2 Jazz), file */
    static final Object[][] SONGS = {
            { 1, "Alpha Song", "Abba", "Arrival", 1, "tone_a.mp3" },
            { 2, "Beta Song", "Abba", "Arrival", 1, "tone_b.mp3" },
            { 3, "Gamma Song", "Abba", "Voulez-Vous", 2, "tone_a.mp3" },
            { 4, "Delta Song", "Zappa", "Hot Rats", 2, "tone_b.mp3" },
    };

    final Application app = RuntimeEnvironment.getApplication();
    final File dir;

    TestLibrary() throws Exception {
        Robolectric.buildContentProvider(FakeMediaProvider.class).create("media");
        // a mounted card holding the music folder
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = new File(Environment.getExternalStorageDirectory(), "Music");
        ContentResolver cr = app.getContentResolver();
        ContentValues g = new ContentValues();
        g.put("_id", 1);
        g.put("name", "Rock");
        cr.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, g);
        g.put("_id", 2);
        g.put("name", "Jazz");
        cr.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, g);
        for (Object[] s : SONGS) {
            int id = (Integer) s[0];
            File f = copy((String) s[5], new File(new File(dir, (String) s[2]), id + "-" + s[5]));
            ContentValues v = new ContentValues();
            v.put("_id", id);
            v.put("title", (String) s[1]);
            v.put("artist", (String) s[2]);
            v.put("album", (String) s[3]);
            v.put("duration", 1000L);
            v.put("track", id);
            v.put("year", 2001);
            v.put("_data", f.getPath());
            v.put("mime_type", "audio/mpeg");
            v.put("date_added", System.currentTimeMillis() / 1000);
            v.put("is_music", 1);
            cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
            ContentValues m = new ContentValues();
            m.put("audio_id", id);
            cr.insert(MediaStore.Audio.Genres.Members.getContentUri("external", (Integer) s[4]), m);
        }
    }

    private final ArrayList<ServiceController<? extends Service>> services =
            new ArrayList<ServiceController<? extends Service>>();

    /** Creates the app's services; a bindService of new Intent(app, Class) connects to them. */
    TestLibrary hostServices() throws Exception {
        server.LocalServer.start();
        // a known library id spares BaseServer its wait for one
        AndroidUtil.setStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), "test-lib");
        for (Class<? extends Service> c : java.util.Arrays.<Class<? extends Service>>asList(
                RendaDorAndroidService.class, MediaPlaybackService.class)) {
            Intent intent = new Intent(app, c);
            ServiceController<? extends Service> sc = Robolectric.buildService(c, intent).create();
            IBinder binder = sc.get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), binder);
            services.add(sc);
        }
        return this;
    }

    private final ArrayList<ActivityController<? extends Activity>> activities =
            new ArrayList<ActivityController<? extends Activity>>();

    /** Starts the screen as the system would (created, started, resumed, visible). */
    <T extends Activity> T start(Class<T> c) {
        return start(c, null);
    }

    <T extends Activity> T start(Class<T> c, Intent intent) {
        return controller(c, intent).get();
    }

    <T extends Activity> ActivityController<T> controller(Class<T> c, Intent intent) {
        ActivityController<T> ac = (intent == null ? Robolectric.buildActivity(c) : Robolectric.buildActivity(c, intent))
                .setup();
        activities.add(ac);
        return ac;
    }

    MediaPlaybackService playbackService() {
        for (ServiceController<? extends Service> sc : services) {
            if (sc.get() instanceof MediaPlaybackService) {
                return (MediaPlaybackService) sc.get();
            }
        }
        return null;
    }

    /** Closes the screens (they let go of the service) and stops the services. */
    void shutdown() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            try {
                activities.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        activities.clear();
        MusicUtils.unbindService();
        for (int i = services.size() - 1; i >= 0; i--) {
            try {
                services.get(i).destroy();
            } catch (RuntimeException e) {
                // already stopped by the app
            }
        }
        services.clear();
    }

    File copy(String resource, File to) throws Exception {
        to.getParentFile().mkdirs();
        InputStream in = getClass().getResourceAsStream("/com/rendador/decoder/" + resource);
        FileOutputStream out = new FileOutputStream(to);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
        return to;
    }

    Uri songUri(int id) {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
    }
}
