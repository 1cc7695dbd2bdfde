package com.rendador.servicelayer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rendador.derby.DatabaseManager;
import com.rendador.message.messageobject.impl.GlobalSongSpec;
import com.rendador.message.messageobject.impl.MPXTags;
import com.rendador.message.messageobject.impl.TrackRecommendation;
import com.rendador.musicobject.Recommendation;
import com.rendador.musicobject.dao.DAOFactory;
import com.rendador.musicobject.dao.GlobalSongSourceDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A new batch of recommendations for a playlist invalidates the earlier batches of that playlist
 * only; an empty batch invalidates nothing; a song already rated in the playlist is not
 * recommended again.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendationServiceImplTest {
    private RecommendationServiceImpl service;

    @Before
    public void openDatabase() throws Exception {
        RuntimeEnvironment.getApplication().deleteDatabase("recoservice-test.db");
        DatabaseManager.initDatabase("recoservice-test.db", RuntimeEnvironment.getApplication(), 1);
        DatabaseManager.performUpdates();
        GlobalSongSourceDAO gssDAO = DAOFactory.createGlobalSongSourceDAO();
        GlobalSongServiceImpl gsService = new GlobalSongServiceImpl(DAOFactory.createGlobalSongDAO(gssDAO), gssDAO);
        service = new RecommendationServiceImpl(DAOFactory.createRecommendationDAO(),
                DAOFactory.createRecoAlternateDAO(), gsService, null, null);
    }

    @After
    public void closeDatabase() throws Exception {
        DatabaseManager.shutdown();
    }

    private static TrackRecommendation reco(long asid, long gsid) {
        GlobalSongSpec spec = new GlobalSongSpec();
        spec.setGsid(gsid);
        spec.setAudition_url("http://127.0.0.1/a/" + gsid);
        spec.setPurchase_url("http://127.0.0.1/p/" + gsid);
        MPXTags tags = new MPXTags();
        tags.setTitle("Title " + gsid);
        tags.setArtist("Artist " + asid);
        spec.setMpx_info(tags);
        TrackRecommendation tr = new TrackRecommendation();
        tr.setAsid(asid);
        tr.setArtist("Artist " + asid);
        tr.setTitle("Title " + gsid);
        tr.setScore(1.5f);
        List<GlobalSongSpec> alts = new ArrayList<GlobalSongSpec>();
        alts.add(spec);
        tr.setAlternates(alts);
        return tr;
    }

    private static List<TrackRecommendation> batch(TrackRecommendation... trs) {
        List<TrackRecommendation> l = new ArrayList<TrackRecommendation>();
        Collections.addAll(l, trs);
        return l;
    }

    private static List<Long> asids(List<Recommendation> recos) {
        List<Long> l = new ArrayList<Long>();
        for (Recommendation r : recos) {
            l.add(r.getArtsongId());
        }
        return l;
    }

    @Test
    public void newBatchInvalidatesEarlierOnesOfThePlaylist() {
        service.processRecommendations(1, batch(reco(10, 100), reco(11, 101)), 1000);
        service.processRecommendations(2, batch(reco(20, 200)), 1000);
        List<Recommendation> second = service.processRecommendations(1, batch(reco(12, 102)), 2000);

        assertEquals(asids(second), asids(service.getAllRecommendations(1)));
        assertEquals(1, service.getAllRecommendations(1).get(0).getAlternates().size());
        assertEquals(Collections.singletonList(20L), asids(service.getAllRecommendations(2)));

        // an empty batch keeps what is there
        assertTrue(service.processRecommendations(1, batch(), 3000).isEmpty());
        assertEquals(Collections.singletonList(12L), asids(service.getAllRecommendations(1)));

        // a rated song is neither current nor sent again; the batch is then empty
        service.setRated(service.getAllRecommendations(1).get(0));
        assertTrue(service.getAllRecommendations(1).isEmpty());
        assertTrue(service.processRecommendations(1, batch(reco(12, 102)), 4000).isEmpty());
    }
}
