package com.rendador.musicobject.dao;

import com.rendador.musicobject.GlobalSongSource;
import com.rendador.musicobject.impl.GlobalSongSourceImpl;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Sources of global songs (table globalsongsource).
 */
public class GlobalSongSourceDAO extends BaseDAO<GlobalSongSource> {

    protected GlobalSongSource fromRow(ResultSet rs) {
        return new GlobalSongSourceImpl(rs);
    }

    public ArrayList<GlobalSongSource> findByGlobalSong(long gsId) {
        return query("SELECT * FROM globalsongsource WHERE globalsong_id = ? ORDER BY id", gsId);
    }

    /**
     * Stores the source and sets its id.
     */
    public void insert(GlobalSongSource src) {
        src.setId(insertRow("INSERT INTO globalsongsource (globalsong_id, audition_url, purchase_url,"
                + " purchase_library) VALUES (?, ?, ?, ?)",
                src.getGlobalSongID(), src.getAuditionUrl(), src.getPurchaseUrl(), src.getPurchaseLibrary()));
    }
}
