package com.rendador.musicobject.dao;

import static org.junit.Assert.assertEquals;

import com.rendador.derby.DatabaseManager;
import com.rendador.musicobject.EnumLibraryStatus;
import com.rendador.musicobject.Library;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * readLibrary never answers null: an empty database gets the default row, and later reads see
 * that one row with its updates.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryDAOTest {

    @Before
    public void openDatabase() throws Exception {
        RuntimeEnvironment.getApplication().deleteDatabase("librarydao-test.db");
        DatabaseManager.initDatabase("librarydao-test.db", RuntimeEnvironment.getApplication(), 1);
        DatabaseManager.performUpdates();
    }

    @After
    public void closeDatabase() throws Exception {
        DatabaseManager.shutdown();
    }

    @Test
    public void emptyDatabaseGetsOneDefaultLibraryRow() throws Exception {
        LibraryDAO dao = DAOFactory.createLibraryDAO();
        Library lib = dao.readLibrary();
        assertEquals("-1", lib.getServerId());
        assertEquals(EnumLibraryStatus.CREATED, lib.getLibraryStatus());
        assertEquals(0, lib.getResolvedSongCount());

        dao.updateLibraryId("-2");
        dao.updateLibraryStatus(EnumLibraryStatus.ACTIVE);
        dao.updateResolvedCount(12);
        Library again = dao.readLibrary();
        assertEquals("-2", again.getServerId());
        assertEquals(EnumLibraryStatus.ACTIVE, again.getLibraryStatus());
        assertEquals(12, again.getResolvedSongCount());

        java.sql.ResultSet rs = DatabaseManager.executeQueryNoParams(DatabaseManager.getConnection(),
                "SELECT COUNT(*) FROM library");
        rs.next();
        assertEquals(1, rs.getInt(1));
        rs.close();
    }
}
