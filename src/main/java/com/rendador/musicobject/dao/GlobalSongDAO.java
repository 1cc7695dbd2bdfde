package com.rendador.musicobject.dao;

import com.rendador.message.messageobject.impl.GlobalSongSpec;
import com.rendador.message.messageobject.impl.MPXTags;
import com.rendador.musicobject.GlobalSong;
import com.rendador.musicobject.impl.GlobalSongImpl;
import com.rendador.musicobject.impl.GlobalSongWeakRefWrapper;

import java.sql.ResultSet;

/**
 * Global songs (table globalsong). A song already in memory is handed out again rather than loaded
 * twice (GlobalSongWeakRefWrapper); songs loaded from the table come with their sources.
 */
public class GlobalSongDAO extends BaseDAO<GlobalSong> {
    private final GlobalSongSourceDAO sourceDAO;

    public GlobalSongDAO(GlobalSongSourceDAO sourceDAO) {
        this.sourceDAO = sourceDAO;
    }

    protected GlobalSong fromRow(ResultSet rs) {
        return new GlobalSongImpl(rs);
    }

    private GlobalSong share(GlobalSong gs) {
        if (gs == null) {
            return null;
        }
        GlobalSong known = GlobalSongWeakRefWrapper.get(gs.getId());
        if (known != null) {
            return known;
        }
        gs.setGlobalSongSources(sourceDAO.findByGlobalSong(gs.getId()));
        GlobalSongWeakRefWrapper.put(gs);
        return gs;
    }

    /**
     * The song with this row id, or null.
     */
    public GlobalSong findById(long id) {
        GlobalSong gs = GlobalSongWeakRefWrapper.get(id);
        if (gs != null) {
            return gs;
        }
        return share(queryFirst("SELECT * FROM globalsong WHERE id = ?", id));
    }

    /**
     * The (oldest) song with this server gsid, or null.
     */
    public GlobalSong findByServerGsid(long gsid) {
        return share(queryFirst("SELECT * FROM globalsong WHERE gsid = ? ORDER BY id LIMIT 1", gsid));
    }

    /**
     * A new, not yet stored song filled from the spec.
     */
    public GlobalSong createInstance(GlobalSongSpec spec) {
        GlobalSong gs = new GlobalSongImpl();
        gs.setGsid(spec.getGsid());
        MPXTags tags = spec.getMpx_info();
        if (tags != null) {
            gs.setTitle(tags.getTitle());
            gs.setArtist(tags.getArtist());
            gs.setAlbum(tags.getAlbum());
            gs.setGenre(tags.getGenre());
            gs.setDuration(tags.getDuration());
            gs.setTrackNumber(tags.getTrack_number());
            gs.setReleaseYear(parseYear(tags.getYear()));
        }
        gs.setTimeUpdated(System.currentTimeMillis());
        return gs;
    }

    /**
     * "2004" and "2004-05-01" give 2004; anything without leading digits gives 0.
     */
    private static int parseYear(String year) {
        if (year == null) {
            return 0;
        }
        String s = year.trim();
        int end = 0;
        while (end < s.length() && end < 4 && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(s.substring(0, end));
    }

    /**
     * Stores the song and sets its id.
     */
    public void insert(GlobalSong gs) {
        gs.setId(insertRow("INSERT INTO globalsong (gsid, title, artist, album, genre, duration,"
                + " release_year, track_number, time_updated) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                gs.getGsid(), gs.getTitle(), gs.getArtist(), gs.getAlbum(), gs.getGenre(),
                gs.getDuration(), gs.getReleaseYear(), gs.getTrackNumber(), gs.getTimeUpdated()));
        GlobalSongWeakRefWrapper.put(gs);
    }

    /**
     * Gives the song that carries the placeholder gsid (e.g. -lsid) the real one.
     */
    public void updateGsidByLsid(long oldGsid, long newGsid) {
        update("UPDATE globalsong SET gsid = ?, time_updated = ? WHERE gsid = ?",
                newGsid, System.currentTimeMillis(), oldGsid);
        GlobalSongWeakRefWrapper.replaceGsid(oldGsid, newGsid);
    }

    /**
     * Number of current tracks whose song already has a server gsid.
     */
    public int tracksWithGsid() {
        return queryInt("SELECT COUNT(*) FROM track t JOIN globalsong g ON t.globalsong_id = g.id"
                + " WHERE t.deleted = 0 AND g.gsid > 0");
    }
}
