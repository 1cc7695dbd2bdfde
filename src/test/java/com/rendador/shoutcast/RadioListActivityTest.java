package com.rendador.shoutcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.rendador.basic.R;
import com.rendador.music.MediaPlaybackActivity;
import com.rendador.music.MediaPlaybackService;
import com.rendador.music.MusicUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The old SHOUTcast screen lists the top stations of the directory and plays the tapped one; once
 * closed it no longer listens to the player.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioListActivityTest {

    private ServiceController<MediaPlaybackService> player;

    @After
    public void stop() {
        MusicUtils.unbindService();
        if (player != null) {
            player.destroy();
        }
    }

    @Test
    public void listsTheTopStationsAndPlaysTheTappedOne() throws Exception {
        server.LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        player = Robolectric.buildService(MediaPlaybackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                player.get().onBind(new Intent(app, MediaPlaybackService.class)));
        MusicUtils.startService();

        java.lang.reflect.Field listeners = MediaPlaybackService.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        java.util.List<?> playerListeners = (java.util.List<?>) listeners.get(player.get());
        int listening = playerListeners.size();
        org.robolectric.android.controller.ActivityController<RadioListActivity> screen = Robolectric.buildActivity(
                RadioListActivity.class, new Intent(app, RadioListActivity.class)).setup();
        RadioListActivity radio = screen.get();
        long end = System.currentTimeMillis() + 10000;
        while (radio.getListAdapter() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ListAdapter list = radio.getListAdapter();
        // most listeners first, the directory's suffix taken off the names
        assertEquals(4, list.getCount());
        View first = list.getView(0, null, radio.getListView());
        assertEquals("Sine FM", ((TextView) first.findViewById(R.id.station_name)).getText().toString());
        assertEquals("42listeners", ((TextView) first.findViewById(R.id.lc)).getText().toString());
        assertEquals("Late Night Jazz", ((Station) list.getView(3, null, radio.getListView()).getTag()).getName());

        radio.getListView().performItemClick(first, 0, 0);
        Intent playing = shadowOf(radio).getNextStartedActivity();
        assertEquals(MediaPlaybackActivity.class.getName(), playing.getComponent().getClassName());
        Station.UrlData url = ((Station) first.getTag()).getUrls().get(0);
        assertTrue(url.getUrl(), url.getUrl().matches("http://127\\.0\\.0\\.1:\\d+/stream/501"));
        assertEquals("Sine FM", MusicUtils.getService().getRemoteQueue().get(0).getAlbum());
        // the station's stream plays
        end = System.currentTimeMillis() + 10000;
        while (!MusicUtils.getService().isPlaying() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(MusicUtils.getService().isPlaying());

        screen.pause().stop().destroy();
        assertEquals(listening, playerListeners.size());
    }
}
