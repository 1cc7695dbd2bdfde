package com.rendador.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rendador.android.AndroidUtil;
import com.rendador.android.RendaDorAndroidService;
import com.rendador.basic.R;
import com.rendador.music.MovieView;
import com.rendador.ui.data.VideoList;
import com.rendador.util.Server;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The old video screens: VideoPlaylist opens with the video types to pick from, and
 * VideoRecActivity lists the recommended videos it is sent and plays the tapped one.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRecActivityTest {

    private ServiceController<RendaDorAndroidService> manager;

    @After
    public void forget() {
        Server.clearLibId();
        if (manager != null) {
            manager.destroy();
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void listsTheVideosAndPlaysTheTappedOne() throws Exception {
        server.LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        AndroidUtil.setStringPref(null, AndroidUtil.getCardSpecificPrefKey("libId"), "L1");
        Server.clearLibId();
        // the manager the screens bind
        Intent mgr = new Intent(app, RendaDorAndroidService.class);
        manager = Robolectric.buildService(RendaDorAndroidService.class, mgr).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mgr, new ComponentName(app, RendaDorAndroidService.class),
                manager.get().onBind(mgr));

        // the playlist screen opens with the video types to choose from and nothing chosen yet
        VideoPlaylist pick = Robolectric.buildActivity(VideoPlaylist.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner types = (Spinner) pick.findViewById(R.id.typeSelect);
        assertEquals(VideoType.values().length, types.getAdapter().getCount());
        assertEquals(pick.getString(R.string.video_type_video), types.getAdapter().getItem(VideoType.VIDEO.ordinal()));
        TextView none = (TextView) pick.findViewById(R.id.target_list).findViewById(R.id.error_view);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(pick.getString(R.string.select_videos_no_data), none.getText().toString());

        // OK with feature films, of which the server has none: the screen's message for it
        pick.findViewById(R.id.okButton).performClick();
        waitFor(() -> none.getVisibility() == View.VISIBLE
                && none.getText().toString().equals(pick.getString(R.string.server_data_error)));
        // OK with music videos: the server's videos for the type are sent on (after its help wizard)
        types.setSelection(VideoType.VIDEO.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        pick.findViewById(R.id.okButton).performClick();
        Intent[] sent = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(pick).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(VideoRecActivity.class.getName())) {
                sent[0] = next;
            }
            return sent[0] != null;
        });
        Intent intent = sent[0];
        assertEquals(VideoType.VIDEO.ordinal(), intent.getIntExtra(VideoRecActivity.INTENT_TYPE, -1));
        VideoList videos = (VideoList) intent.getSerializableExtra(VideoRecActivity.INTENT_DATA);
        assertEquals(4, videos.size());
        assertEquals("First Light (live)", videos.get(0).getTitle());
        VideoRecActivity recs = Robolectric.buildActivity(VideoRecActivity.class, intent).setup().get();
        ListView list = (ListView) recs.findViewById(R.id.list_view);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(videos.size(), list.getAdapter().getCount());

        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        Intent play = shadowOf(recs).getNextStartedActivity();
        assertEquals(MovieView.class.getName(), play.getComponent().getClassName());
        assertEquals(videos.get(0).getLocation(), play.getDataString());
    }
}
