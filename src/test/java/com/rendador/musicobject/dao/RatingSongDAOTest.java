package com.rendador.musicobject.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rendador.derby.DatabaseManager;
import com.rendador.musicobject.EnumRatingSource;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.musicobject.RatingSong;
import com.rendador.musicobject.impl.RatingSongImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * A playlist keeps one current rating per song: a new one replaces it, other playlists keep
 * theirs, and deleting the playlist's ratings leaves none.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingSongDAOTest {

    @Before
    public void openDatabase() throws Exception {
        RuntimeEnvironment.getApplication().deleteDatabase("ratingdao-test.db");
        DatabaseManager.initDatabase("ratingdao-test.db", RuntimeEnvironment.getApplication(), 1);
        DatabaseManager.performUpdates();
    }

    @After
    public void closeDatabase() throws Exception {
        DatabaseManager.shutdown();
    }

    private static RatingSong rating(long plid, long gs, EnumRatingValue value) {
        RatingSong r = new RatingSongImpl();
        r.setPlid(plid);
        r.setGlobalSongId(gs);
        r.setRatingSource(EnumRatingSource.USER_SELECTION);
        r.setRatingValue(value);
        r.setTimeRated(System.currentTimeMillis());
        return r;
    }

    @Test
    public void newRatingReplacesTheCurrentOneOfTheSameSongInThePlaylist() {
        RatingSongDAO dao = DAOFactory.createRatingSongDAO();
        dao.insert(rating(1, 7, EnumRatingValue.LIKE));
        dao.insert(rating(2, 7, EnumRatingValue.LIKE));
        RatingSong second = rating(1, 7, EnumRatingValue.DISLIKE);
        dao.insert(second);

        ArrayList<RatingSong> current = dao.findCurrentRatings(1);
        assertEquals(1, current.size());
        assertEquals(second.getId(), current.get(0).getId());
        assertEquals(EnumRatingValue.DISLIKE, dao.is_already_rated(1, 7).getRatingValue());
        assertEquals(EnumRatingValue.LIKE, dao.is_already_rated(2, 7).getRatingValue());

        dao.deleteRatingsForPlaylist(1);
        assertEquals(0, dao.findCurrentRatings(1).size());
        assertNull(dao.is_already_rated(1, 7));
        assertEquals(1, dao.findCurrentRatings(2).size());
    }
}
