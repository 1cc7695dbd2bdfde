package com.rendador.ui;

import static org.junit.Assert.assertEquals;

import android.widget.Gallery;

import com.rendador.Jobs;
import com.rendador.basic.R;
import com.rendador.ui.data.Item;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The landing screen's gallery shows the app server's featured items: its albums, artists and
 * stations.
 */
@RunWith(RobolectricTestRunner.class)
public class RendaDorHomeGalleryTest {

    @After
    public void tearDown() throws Exception {
        Jobs.stop();
    }

    @Test
    public void showsTheServersFeaturedItems() throws Exception {
        Jobs.start("home-test");
        Jobs.services();
        RendaDorHome a = Robolectric.buildActivity(RendaDorHome.class).setup().get();
        final Gallery gallery = (Gallery) a.findViewById(R.id.gallery);
        Jobs.waitFor(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 10);
        assertEquals("Oscillations", ((Item) gallery.getAdapter().getItem(0)).getName());
        assertEquals(Item.ItemType.RADIO, ((Item) gallery.getAdapter().getItem(9)).getType());
    }
}
