package com.rendador.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rendador.Jobs;
import com.rendador.basic.R;
import com.rendador.util.Server;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Favourite artists: with none stored the screen says so; stored ones are listed, a row's button
 * drops one and OK stores the rest at the server.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteArtistsActivityTest {

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    @After
    public void tearDown() throws Exception {
        Jobs.stop();
    }

    @Test
    public void listsDropsAndStoresFavouriteArtists() throws Exception {
        Jobs.start("fav-test");
        Jobs.services();
        final FavoriteArtistsActivity a = Robolectric.buildActivity(FavoriteArtistsActivity.class).setup().get();
        // the server has no favourites yet: the empty reply shows its message
        final TextView targetError = (TextView) a.findViewById(R.id.target_list).findViewById(R.id.error_view);
        Jobs.waitFor(() -> targetError.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.favorite_artists_no_data), targetError.getText().toString());

        a.finish();

        // favourites stored earlier (as another device of the library would): the screen lists
        // them, a row's button removes one, and OK stores the rest
        Jobs.offMain(() -> Server.getInstance().getJSON(Server.getInstance().getPutFavoriteArtistsUrl("1,2")));
        final FavoriteArtistsActivity b = Robolectric.buildActivity(FavoriteArtistsActivity.class).setup().get();
        final ListView target = (ListView) b.findViewById(R.id.target_list).findViewById(R.id.list_view);
        Jobs.waitFor(() -> target.getVisibility() == View.VISIBLE && target.getAdapter() != null
                && target.getAdapter().getCount() == 2);
        View first = target.getAdapter().getView(0, null, target);
        String removed = ((TextView) first.findViewById(R.id.image_list_item_primary)).getText().toString();
        first.findViewById(R.id.image_list_button).performClick();
        assertEquals(1, target.getAdapter().getCount());
        b.findViewById(R.id.okButton).performClick();
        Jobs.waitFor(b::isFinishing);

        JSONObject stored = Jobs.offMain(() -> Server.getInstance().getJSON(Server.getInstance().getFavoriteArtistsUrl()));
        assertEquals(1, stored.getJSONArray("artists").length());
        String kept = stored.getJSONArray("artists").getJSONObject(0).toString();
        assertTrue(kept, kept.contains("Square Root") || kept.contains("The Sine Waves"));
        assertTrue(kept, !kept.contains(removed));
    }
}
