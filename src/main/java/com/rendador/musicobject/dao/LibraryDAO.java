package com.rendador.musicobject.dao;

import com.rendador.musicobject.EnumLibraryStatus;
import com.rendador.musicobject.Library;
import com.rendador.musicobject.impl.LibraryImpl;

import java.sql.ResultSet;

/**
 * The single library row (table library).
 */
public class LibraryDAO extends BaseDAO<Library> {

    protected Library fromRow(ResultSet rs) {
        return new LibraryImpl(rs);
    }

    /**
     * Never null: without a row, the default one (server id "-1", status CREATED, nothing resolved)
     * is stored first.
     */
    public Library readLibrary() {
        Library lib = queryFirst("SELECT * FROM library ORDER BY id LIMIT 1");
        if (lib == null) {
            insertRow("INSERT INTO library (server_id, library_status, resolved_count) VALUES (?, ?, ?)",
                    "-1", EnumLibraryStatus.CREATED.name(), 0);
            lib = queryFirst("SELECT * FROM library ORDER BY id LIMIT 1");
        }
        return lib;
    }

    public void updateLibraryId(String serverId) {
        update("UPDATE library SET server_id = ?", serverId);
    }

    public void updateLibraryStatus(EnumLibraryStatus status) {
        update("UPDATE library SET library_status = ?", name(status));
    }

    public void updateResolvedCount(int count) {
        update("UPDATE library SET resolved_count = ?", count);
    }
}
