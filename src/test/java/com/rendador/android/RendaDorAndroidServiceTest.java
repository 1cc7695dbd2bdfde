package com.rendador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import com.rendador.derby.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.sql.ResultSet;
import java.util.HashSet;

/**
 * Binding the manager service the way RendaDorClient.startManager does opens the database,
 * mirrors the MediaStore audio rows into its track table and broadcasts STARTED.
 */
@RunWith(RobolectricTestRunner.class)
public class RendaDorAndroidServiceTest {
    private ServiceController<RendaDorAndroidService> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void bindingStartsTheManagerAndMirrorsTheLibrary() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(FakeMediaProvider.class).create("media");
        for (int i = 1; i <= 2; i++) {
            ContentValues v = new ContentValues();
            v.put("title", "Song " + i);
            v.put("artist", "Artist");
            v.put("album", "Album");
            v.put("duration", 180000 + i);
            v.put("track", i);
            v.put("year", 2001);
            v.put("_data", "/sdcard/Music/song" + i + ".mp3");
            v.put("date_added", 1000L);
            v.put("is_music", 1);
            app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        }

        // What RendaDorClient.startManager binds; Robolectric hands out the binder of the service
        // created here.
        Intent intent = new Intent(app, RendaDorAndroidService.class);
        controller = Robolectric.buildService(RendaDorAndroidService.class, intent).create();
        IBinder serviceBinder = controller.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, RendaDorAndroidService.class), serviceBinder);
        final IBinder[] bound = new IBinder[1];
        assertTrue(app.bindService(intent, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bound[0] instanceof RendaDorBinder);

        long deadline = System.currentTimeMillis() + 30000;
        boolean started = false;
        while (!started && System.currentTimeMillis() < deadline) {
            for (Intent b : shadowOf(app).getBroadcastIntents()) {
                started |= "com.rendador.android.STARTED".equals(b.getAction());
            }
            if (!started) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertTrue("STARTED broadcast", started);
        assertTrue(((RendaDorBinder) bound[0]).getService().getManagerStatus().getStatus()
                == com.rendador.external.android.Result.Status.SUCCESS);

        HashSet<String> locations = new HashSet<String>();
        synchronized (DatabaseManager.class) {
            ResultSet rs = DatabaseManager.executeQueryNoParams(DatabaseManager.getConnection(),
                    "SELECT * FROM track");
            while (rs.next()) {
                locations.add(rs.getString("location"));
            }
            rs.close();
        }
        assertEquals(2, locations.size());
        assertTrue(locations.contains("/sdcard/Music/song1.mp3"));
    }
}
