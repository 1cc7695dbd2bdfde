package com.rendador.derby;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.rendador.log.Logger;

import org.sqldroid.SQLDroidConnection;
import org.sqldroid.SQLDroidDriver;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Static JDBC facade over the manager's database (SQLite through the SQLDroid driver, so the same
 * code runs on a device and under Robolectric). There is one database per SD card: its name comes
 * from SdCardHandler and is handed to initDatabase; a plain name is placed in the app's database
 * directory, a path is used as it is.
 * <p>
 * All threads share one connection. A transaction belongs to the thread that began it; callers
 * hold the DatabaseManager.class monitor from beginTransaction to commit or rollback.
 */
public class DatabaseManager {
    private static final Logger log = Logger.getRootLogger();

    private static final String URL_PREFIX = "jdbc:sqldroid:";

    /**
     * Schema steps; step n (1-based) brings the schema from version n-1 to n. The version reached is
     * kept in the one-row table schemaversion.
     */
    private static final String[][] UPDATES = {
        {
            "CREATE TABLE library (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " server_id TEXT NOT NULL DEFAULT '-1', library_status TEXT,"
                + " resolved_count INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE globalsong (id INTEGER PRIMARY KEY AUTOINCREMENT, gsid INTEGER,"
                + " title TEXT, artist TEXT, album TEXT, genre TEXT, duration REAL,"
                + " release_year INTEGER, track_number TEXT, time_updated INTEGER)",
            "CREATE INDEX globalsong_gsid ON globalsong (gsid)",
            "CREATE TABLE globalsongsource (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " globalsong_id INTEGER, audition_url TEXT, purchase_url TEXT,"
                + " purchase_library TEXT)",
            "CREATE INDEX globalsongsource_gs ON globalsongsource (globalsong_id)",
            "CREATE TABLE track (id INTEGER PRIMARY KEY AUTOINCREMENT, android_id INTEGER,"
                + " globalsong_id INTEGER, source_id TEXT, location TEXT,"
                + " deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE INDEX track_gs ON track (globalsong_id)",
            "CREATE INDEX track_source ON track (source_id)",
            "CREATE TABLE playlist (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " source_specific_id TEXT, playlist_type TEXT,"
                + " deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE playlisttrack (plid INTEGER, lsid INTEGER)",
            "CREATE INDEX playlisttrack_plid ON playlisttrack (plid)",
            "CREATE INDEX playlisttrack_lsid ON playlisttrack (lsid)",
            "CREATE TABLE ratingsong (id INTEGER PRIMARY KEY AUTOINCREMENT, plid INTEGER,"
                + " globalsong_id INTEGER, rating_source TEXT, rating_value TEXT,"
                + " time_rated INTEGER, deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE INDEX ratingsong_plid ON ratingsong (plid)",
            "CREATE TABLE ratingartist (id INTEGER PRIMARY KEY AUTOINCREMENT, plid INTEGER,"
                + " artist TEXT, rating_value TEXT)",
            "CREATE TABLE recommendation (id INTEGER PRIMARY KEY AUTOINCREMENT, plid INTEGER,"
                + " artsong_id INTEGER, artsong_artist TEXT, artsong_title TEXT, score REAL,"
                + " time_received INTEGER, rated INTEGER NOT NULL DEFAULT 0,"
                + " deleted INTEGER NOT NULL DEFAULT 0, reco_source TEXT)",
            "CREATE INDEX recommendation_plid ON recommendation (plid)",
            "CREATE TABLE recoalternate (id INTEGER PRIMARY KEY AUTOINCREMENT, reco_id INTEGER,"
                + " globalsong_id INTEGER, rank INTEGER, is_local INTEGER NOT NULL DEFAULT 0)",
            "CREATE INDEX recoalternate_reco ON recoalternate (reco_id)",
            "CREATE TABLE wishlist (id INTEGER PRIMARY KEY AUTOINCREMENT, plid INTEGER,"
                + " globalsong_id INTEGER, in_shopping_cart INTEGER NOT NULL DEFAULT 0,"
                + " time_added_to_cart INTEGER, time_modified INTEGER)",
            "CREATE TABLE outboundmsgq (id INTEGER PRIMARY KEY AUTOINCREMENT, msg BLOB,"
                + " msg_type TEXT, target_server TEXT)",
            "CREATE TABLE signaturerequest (id INTEGER PRIMARY KEY AUTOINCREMENT, lsid INTEGER,"
                + " time_requested INTEGER)",
            "CREATE TABLE tracksignaturevalue (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " lsid INTEGER, signature_version TEXT, signature TEXT, time_computed INTEGER)",
            "CREATE TABLE androidpackage (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " package_name TEXT, version_code INTEGER, version_name TEXT)",
            "CREATE TABLE video (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, category TEXT,"
                + " artist TEXT, album TEXT, date_taken INTEGER, language TEXT, tags TEXT,"
                + " description TEXT, location TEXT, resolution TEXT, duration INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, mime_type TEXT, latitude REAL,"
                + " longitude REAL, size INTEGER)",
            "CREATE TABLE newsrctrack (artist TEXT, title TEXT, album TEXT, genre TEXT,"
                + " duration REAL, trackNumber TEXT, year TEXT, location TEXT,"
                + " location_hash TEXT)",
            "CREATE INDEX newsrctrack_hash ON newsrctrack (location_hash)",
        },
    };

    private static volatile Connection connection;
    private static String dbPath;
    private static int wantedVersion;

    private DatabaseManager() {
    }

    /**
     * Opens (creating it if needed) the database of the given name. version is the schema version
     * the calling code expects; performUpdates brings the file up to it.
     */
    public static synchronized void initDatabase(String name, Context ctx, int version)
            throws SQLException {
        if (connection != null) {
            shutdown();
        }
        File file = name.indexOf(File.separatorChar) >= 0 ? new File(name) : ctx.getDatabasePath(name);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new SQLException("cannot create database directory " + dir);
        }
        dbPath = file.getAbsolutePath();
        wantedVersion = version;
        connection = new SQLDroidDriver().connect(URL_PREFIX + dbPath, new Properties());
        if (connection == null) {
            throw new SQLException("no connection for " + dbPath);
        }
        log.debug("DatabaseManager: opened " + dbPath);
    }

    /**
     * Creates the schema or upgrades it step by step to the version given to initDatabase, each step
     * in its own transaction.
     */
    public static synchronized void performUpdates() throws SQLException {
        Connection conn = getConnection();
        int current = readSchemaVersion(conn);
        int target = Math.min(wantedVersion, UPDATES.length);
        for (int v = current + 1; v <= target; v++) {
            beginTransaction();
            boolean done = false;
            try {
                Statement st = conn.createStatement();
                try {
                    for (String sql : UPDATES[v - 1]) {
                        st.executeUpdate(sql);
                    }
                    st.executeUpdate("DELETE FROM schemaversion");
                    st.executeUpdate("INSERT INTO schemaversion (version) VALUES (" + v + ")");
                } finally {
                    st.close();
                }
                done = true;
            } finally {
                if (done) {
                    commitTransaction();
                } else {
                    rollbackTransaction();
                }
            }
            log.debug("DatabaseManager: schema now at version " + v);
        }
    }

    private static int readSchemaVersion(Connection conn) throws SQLException {
        Statement st = conn.createStatement();
        try {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS schemaversion (version INTEGER)");
        } finally {
            st.close();
        }
        ResultSet rs = executeQueryNoParams(conn, "SELECT MAX(version) FROM schemaversion");
        try {
            return rs.next() ? rs.getInt(1) : 0;
        } finally {
            rs.close();
        }
    }

    /**
     * Closes the connection; a later initDatabase opens it again.
     */
    public static synchronized void shutdown() throws SQLException {
        Connection conn = connection;
        connection = null;
        if (conn != null) {
            conn.close();
            log.debug("DatabaseManager: closed " + dbPath);
        }
    }

    /**
     * Not synchronized: threads that hold other locks reach the database here while a transaction
     * holds the DatabaseManager.class monitor.
     */
    public static Connection getConnection() throws SQLException {
        Connection conn = connection;
        if (conn == null) {
            throw new SQLException("database not initialised");
        }
        return conn;
    }

    public static void beginTransaction() throws SQLException {
        getConnection().setAutoCommit(false);
    }

    public static void commitTransaction() throws SQLException {
        Connection conn = getConnection();
        conn.commit();
        conn.setAutoCommit(true);
    }

    public static void rollbackTransaction() throws SQLException {
        Connection conn = getConnection();
        conn.rollback();
        conn.setAutoCommit(true);
    }

    /**
     * Runs an INSERT with typed parameters (Long/Integer, Float/Double, String, byte[], Boolean or
     * null) and returns the new row id. It goes through the SQLite statement under the driver so that
     * the id comes from the same step as the insert, whatever other threads do meanwhile.
     */
    public static long executeInsert(String sql, Object... params) throws SQLException {
        SQLiteDatabase db = ((SQLDroidConnection) getConnection()).getDb().getSqliteDatabase();
        try {
            SQLiteStatement st = db.compileStatement(sql);
            try {
                for (int i = 0; i < params.length; i++) {
                    Object p = params[i];
                    int idx = i + 1;
                    if (p == null) {
                        st.bindNull(idx);
                    } else if (p instanceof Float || p instanceof Double) {
                        st.bindDouble(idx, ((Number) p).doubleValue());
                    } else if (p instanceof Number) {
                        st.bindLong(idx, ((Number) p).longValue());
                    } else if (p instanceof Boolean) {
                        st.bindLong(idx, ((Boolean) p).booleanValue() ? 1 : 0);
                    } else if (p instanceof byte[]) {
                        st.bindBlob(idx, (byte[]) p);
                    } else {
                        st.bindString(idx, p.toString());
                    }
                }
                return st.executeInsert();
            } finally {
                st.close();
            }
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * Runs a query with string parameters. The caller closes the ResultSet.
     */
    public static ResultSet executeQueryStringParams(Connection conn, String sql, String... params)
            throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setString(i + 1, params[i]);
        }
        return ps.executeQuery();
    }

    /**
     * Runs a query without parameters. The caller closes the ResultSet.
     */
    public static ResultSet executeQueryNoParams(Connection conn, String sql) throws SQLException {
        return conn.createStatement().executeQuery(sql);
    }

    /**
     * Runs an insert, update or delete with string parameters on the shared connection and returns
     * the number of rows changed.
     */
    public static int executeUpdateStringParams(String sql, String... params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
