package com.rendador.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.MediaStore;

import com.rendador.Jobs;
import com.rendador.RendaDorClient;
import com.rendador.android.AndroidUtil;
import com.rendador.util.License;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sponsored content: once the server's parameters turn it on, the sponsored videos are fetched
 * (compressed XML) and kept; the video list shows them only as the licence allows (feature 256).
 */
@RunWith(RobolectricTestRunner.class)
public class SponsoredTest {

    @After
    public void tearDown() throws Exception {
        Jobs.stop();
    }

    @Test
    public void sponsoredVideosAreFetchedAndShownAsTheLicenceAllows() throws Exception {
        Jobs.start("sponsored-test");
        Jobs.services();
        final Application app = RuntimeEnvironment.getApplication();
        final RendaDorClient client = RendaDorClient.getInstance(app);
        // the manager's first exchange brings the server parameters
        Jobs.waitFor(() -> "1".equals(Jobs.offMain(() -> client.getLibParameter(app, "spvideo"))));
        Jobs.waitFor(() -> AndroidUtil.isSponsoredContent(false));

        // what the program does when its first screen starts; the fetch runs 10 s later
        Sponsored.checkForContent(false);
        for (int i = 0; i < 150 && !app.getFileStreamPath("spvideo").exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(app.getFileStreamPath("spvideo").exists());
        String[] cols = { MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATA };
        boolean allowed = License.isLicensed(256) == License.LICENSE_POSITIVE;
        SponsoredVideoCursor videos = new SponsoredVideoCursor(cols);
        assertEquals(allowed ? 4 : 0, videos.getCount());
        videos.close();
    }
}
