package com.rendador.source.impl.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelmevan.source.dao.SourceLibraryManager;
import com.pelmevan.source.dao.SourceManager;
import com.pelmevan.source.dao.SourcePlaylistManager;
import com.pelmevan.source.dao.SourceTrackManager;
import com.pelmevan.source.player.SourceSoundPlayer;
import com.pelmevan.source.sourceobject.SourcePlaylist;
import com.pelmevan.source.sourceobject.SourceTrack;
import com.pelmevan.source.sourceobject.SourceTrackId;
import com.pelmevan.source.sourceobject.SourceTrackTag;
import com.rendador.android.AndroidUtil;
import com.rendador.derby.DatabaseManager;
import com.rendador.log.Logger;
import com.rendador.servicelayer.TrackService;
import com.rendador.source.android.AndroidSourceManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

/**
 * The device music library (the external MediaStore) as the manager's music source.
 * <ul>
 * <li>Tracks are the MediaStore audio rows marked as music that have a file path; a track's
 * composite id is the md5 of its path, its internal id the MediaStore row id, its genre comes from
 * the genre tables.</li>
 * <li>Playlists are the MediaStore audio playlists (db id = the playlist row id), their tracks the
 * member rows in play order.</li>
 * <li>getTracks and getPlaylists also write every track the TrackService does not know yet into
 * the table newsrctrack (once per scan), where the resolution service picks it up and adds it to
 * the library.</li>
 * <li>reSync reports (once) that the MediaStore changed since the last call: a content observer on
 * the audio and playlist tables, setUpdated, or new tracks written (the next pass then picks up
 * their MediaStore ids).</li>
 * <li>What was read is cached until clearNonRetainedResources.</li>
 * </ul>
 * Writes (new playlists, playlist members, renames, tag changes) go to the MediaStore.
 */
public class SourceManagerImpl implements SourceManager, AndroidSourceManager, SourceLibraryManager,
        SourcePlaylistManager, SourceTrackManager {
    private static final Logger lgr = Logger.getRootLogger();

    private static final String EXTERNAL = "external";
    private static final String[] AUDIO_COLUMNS = { "_id", "title", "artist", "album", "duration",
            "track", "year", "_data", "date_added" };

    private final Properties props;
    private final Context context;
    private final StoreUtilImpl store;
    private final TrackService trackService;
    private final AndroidPlayer player = new AndroidPlayer();

    private volatile boolean updated = false;
    private volatile boolean savePlaylists = false;
    private boolean inited = false;
    private boolean observing = false;

    /** Cached scan, dropped by clearNonRetainedResources. */
    private LinkedHashMap<String, SourceTrackImpl> tracksByDbId;
    private HashMap<String, SourceTrackImpl> tracksByCompositeId;
    private ArrayList<SourcePlaylist> playlists;
    private boolean newTracksWritten;

    private final ContentObserver observer = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            updated = true;
        }
    };

    public SourceManagerImpl(Properties props, Context context, StoreUtilImpl store,
            TrackService trackService) {
        this.props = props;
        this.context = context;
        this.store = store;
        this.trackService = trackService;
    }

    // ------------------------------------------------------------------ SourceManager

    /**
     * Starts watching the MediaStore; called on first use, as the starter may build a manager that
     * is never used.
     */
    public synchronized void sourceLibraryInit() {
        attach();
        inited = true;
    }

    public synchronized void shutDown() {
        detach();
        clearNonRetainedResources();
        player.stop();
    }

    public SourcePlaylistManager getSourcePlaylistManager() {
        return this;
    }

    public SourceLibraryManager getSourceLibraryManager() {
        return this;
    }

    public SourceTrackManager getSourceTrackManager() {
        return this;
    }

    public SourceSoundPlayer getPlayer() {
        return player;
    }

    public synchronized void clearNonRetainedResources() {
        tracksByDbId = null;
        tracksByCompositeId = null;
        playlists = null;
        newTracksWritten = false;
    }

    /**
     * There is no iTunes library on Android; the name is not used.
     */
    public void updateItunesFileName(String filename) {
    }

    public synchronized boolean reSync() {
        if (!inited) {
            sourceLibraryInit();
        }
        boolean changed = updated;
        updated = false;
        return changed;
    }

    public SourceType getSourceType() {
        return SourceType.FileSystem;
    }

    public boolean shouldSavePlaylists() {
        return savePlaylists;
    }

    public synchronized void detach() {
        if (observing) {
            context.getContentResolver().unregisterContentObserver(observer);
            observing = false;
        }
    }

    public synchronized void attach() {
        if (!observing) {
            ContentResolver cr = context.getContentResolver();
            cr.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, observer);
            cr.registerContentObserver(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, true, observer);
            observing = true;
        }
    }

    // ------------------------------------------------------------------ AndroidSourceManager

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isInited() {
        return inited;
    }

    /**
     * When the card came back after a media state change, an empty source means the playlists
     * should be kept for restore.
     */
    public void markSavePlaylistsForRestore(boolean wasInitializedOnMediaStateChange) {
        savePlaylists = wasInitializedOnMediaStateChange;
    }

    // ------------------------------------------------------------------ tracks

    private synchronized void scanTracks() {
        if (tracksByDbId != null) {
            return;
        }
        if (!inited) {
            sourceLibraryInit();
        }
        LinkedHashMap<String, SourceTrackImpl> byDb = new LinkedHashMap<String, SourceTrackImpl>();
        HashMap<String, SourceTrackImpl> byComp = new HashMap<String, SourceTrackImpl>();
        HashMap<Long, String> genres = readGenres();
        Cursor c = store.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AUDIO_COLUMNS,
                "is_music != 0", null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    String path = c.getString(7);
                    if (path == null || path.length() == 0) {
                        continue;
                    }
                    int track = c.isNull(5) ? 0 : c.getInt(5) % 1000;
                    int year = c.isNull(6) ? 0 : c.getInt(6);
                    SourceTrackImpl st = new SourceTrackImpl(Long.toString(id),
                            AndroidUtil.getMd5Hash(path), c.getString(1), c.getString(2),
                            c.getString(3), genres.get(id), track > 0 ? Integer.toString(track) : null,
                            year > 0 ? Integer.toString(year) : null, c.getLong(8),
                            (int) (c.getLong(4) / 1000), path, 100);
                    byDb.put(st.getDbId(), st);
                    byComp.put(st.id().getCompositeId(), st);
                }
            } finally {
                c.close();
            }
        }
        tracksByDbId = byDb;
        tracksByCompositeId = byComp;
    }

    private HashMap<Long, String> readGenres() {
        HashMap<Long, String> genreOf = new HashMap<Long, String>();
        Cursor g = store.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[] { "_id", "name" }, null, null, null);
        if (g != null) {
            try {
                while (g.moveToNext()) {
                    String name = g.getString(1);
                    Cursor m = store.query(MediaStore.Audio.Genres.Members.getContentUri(EXTERNAL,
                            g.getLong(0)), new String[] { "audio_id" }, null, null, null);
                    if (m != null) {
                        try {
                            while (m.moveToNext()) {
                                genreOf.put(m.getLong(0), name);
                            }
                        } finally {
                            m.close();
                        }
                    }
                }
            } finally {
                g.close();
            }
        }
        return genreOf;
    }

    /**
     * All tracks; those the library does not have yet are written to newsrctrack as well.
     */
    public synchronized List<SourceTrack> getTracks() {
        scanTracks();
        writeNewTracks();
        return new ArrayList<SourceTrack>(tracksByDbId.values());
    }

    /**
     * Once per scan: the tracks the library does not know go to newsrctrack, before playlists or
     * tracks are resolved from this scan.
     */
    private void writeNewTracks() {
        if (newTracksWritten) {
            return;
        }
        newTracksWritten = true;
        ArrayList<SourceTrack> unknown = new ArrayList<SourceTrack>();
        for (SourceTrack t : tracksByDbId.values()) {
            if (trackService.locateBySourceId(t.id().getCompositeId()) == null) {
                unknown.add(t);
            }
        }
        if (unknown.isEmpty()) {
            return;
        }
        synchronized (DatabaseManager.class) {
            HashSet<String> pending = new HashSet<String>();
            try {
                ResultSet rs = DatabaseManager.executeQueryNoParams(DatabaseManager.getConnection(),
                        "SELECT location_hash FROM newsrctrack");
                while (rs.next()) {
                    pending.add(rs.getString(1));
                }
                rs.close();
                for (SourceTrack t : unknown) {
                    String hash = t.id().getCompositeId();
                    if (pending.add(hash)) {
                        DatabaseManager.executeUpdateStringParams(
                                "INSERT INTO newsrctrack (artist, title, album, genre, duration, trackNumber, year, location, location_hash) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                t.artist(), t.name(), t.album(), t.getTag(SourceTrackTag.GENRE),
                                Float.toString(t.duration()), t.getTag(SourceTrackTag.TRACKNUMBER),
                                t.getTag(SourceTrackTag.YEAR), t.location(), hash);
                        // the next pass gives the new tracks their MediaStore ids
                        updated = true;
                    }
                }
            } catch (SQLException e) {
                lgr.error("SourceManagerImpl: writing newsrctrack", e);
            }
        }
    }

    public synchronized List<SourceTrack> getTracksInPlaylists() {
        HashSet<SourceTrack> in = new HashSet<SourceTrack>();
        for (SourcePlaylist p : getPlaylists()) {
            in.addAll(p.getTracks());
        }
        return new ArrayList<SourceTrack>(in);
    }

    /**
     * Finds a track by its MediaStore id or by its composite id (md5 of the path).
     */
    public synchronized SourceTrack findByTrackDbId(String trackdb) {
        scanTracks();
        SourceTrack t = tracksByDbId.get(trackdb);
        return t != null ? t : tracksByCompositeId.get(trackdb);
    }

    public synchronized int getTrackCount() {
        scanTracks();
        return tracksByDbId.size();
    }

    /**
     * Turns a list of track ids (MediaStore or composite ids, in any form whose text is the id)
     * into the known tracks.
     */
    @SuppressWarnings("rawtypes")
    public synchronized List<SourceTrack> createTracksForPlaylist(List playlist) {
        ArrayList<SourceTrack> result = new ArrayList<SourceTrack>();
        for (Object o : playlist) {
            SourceTrack t = findByTrackDbId(String.valueOf(o));
            if (t != null) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * Removes the track's row from the MediaStore (the file stays).
     */
    public synchronized void removeTrack(SourceTrack track) {
        long id = track.id().getInternalId();
        if (id > 0) {
            context.getContentResolver().delete(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id = ?",
                    new String[] { Long.toString(id) });
        }
        clearNonRetainedResources();
    }

    public synchronized void changeTrackTag(SourceTrackId id, String key, String value) {
        String column = null;
        SourceTrackTag tag = SourceTrackTag.valueOf(key);
        switch (tag) {
        case NAME: column = "title"; break;
        case ALBUM: column = "album"; break;
        case ARTIST: column = "artist"; break;
        case TRACKNUMBER: column = "track"; break;
        case YEAR: column = "year"; break;
        default: break;
        }
        SourceTrack t = findByTrackDbId(Long.toString(id.getInternalId()));
        if (t != null) {
            t.setTag(tag, value);
        }
        if (column != null && id.getInternalId() > 0) {
            ContentValues v = new ContentValues();
            v.put(column, value);
            context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v,
                    "_id = ?", new String[] { Long.toString(id.getInternalId()) });
        }
    }

    // ------------------------------------------------------------------ playlists

    public synchronized ArrayList<SourcePlaylist> getPlaylists() {
        if (playlists == null) {
            scanTracks();
            writeNewTracks();
            ArrayList<SourcePlaylist> list = new ArrayList<SourcePlaylist>();
            Cursor c = store.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    new String[] { "_id", "name" }, null, null, "name");
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        AndroidPlaylist p = new AndroidPlaylist(Long.toString(c.getLong(0)), c.getString(1));
                        readMembers(p);
                        list.add(p);
                    }
                } finally {
                    c.close();
                }
            }
            playlists = list;
        }
        return playlists;
    }

    private void readMembers(AndroidPlaylist p) {
        Cursor m = store.query(MediaStore.Audio.Playlists.Members.getContentUri(EXTERNAL,
                Long.parseLong(p.getDbId())), new String[] { "audio_id" }, null, null, "play_order");
        if (m != null) {
            try {
                while (m.moveToNext()) {
                    SourceTrackImpl t = tracksByDbId.get(Long.toString(m.getLong(0)));
                    if (t != null) {
                        t.setInPlaylist(true);
                        p.tracks.add(t);
                    }
                }
            } finally {
                m.close();
            }
        }
    }

    public synchronized SourcePlaylist findbyId(String pl_persistentId) {
        for (SourcePlaylist p : getPlaylists()) {
            if (p.getDbId().equals(pl_persistentId)) {
                return p;
            }
        }
        return null;
    }

    public synchronized SourcePlaylist createPlaylist(String playListName) {
        ContentValues v = new ContentValues();
        v.put("name", playListName);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v);
        clearNonRetainedResources();
        return uri == null ? null : findbyId(uri.getLastPathSegment());
    }

    public synchronized void deletePlaylist(SourcePlaylist playlist) {
        context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                "_id = ?", new String[] { playlist.getDbId() });
        clearNonRetainedResources();
    }

    public synchronized SourcePlaylist renamePlaylist(SourcePlaylist playlist, String newName) {
        ContentValues v = new ContentValues();
        v.put("name", newName);
        context.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v,
                "_id = ?", new String[] { playlist.getDbId() });
        clearNonRetainedResources();
        return findbyId(playlist.getDbId());
    }

    /**
     * A MediaStore playlist; adding a track appends a member row at the end.
     */
    private class AndroidPlaylist implements SourcePlaylist, SourcePlaylist.Signature {
        private final String dbId;
        private final String name;
        final ArrayList<SourceTrack> tracks = new ArrayList<SourceTrack>();

        AndroidPlaylist(String dbId, String name) {
            this.dbId = dbId;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Signature getSignature() {
            return this;
        }

        public String getParent() {
            return null;
        }

        public boolean isGenius() {
            return false;
        }

        public List<SourceTrack> getTracks() {
            return tracks;
        }

        public void addTrack(SourceTrack track) {
            if (track.id().getInternalId() > 0) {
                ContentValues v = new ContentValues();
                v.put("audio_id", track.id().getInternalId());
                v.put("play_order", tracks.size() + 1);
                context.getContentResolver().insert(
                        MediaStore.Audio.Playlists.Members.getContentUri(EXTERNAL, Long.parseLong(dbId)), v);
            }
            tracks.add(track);
        }

        public String getDbId() {
            return dbId;
        }

        public int getTrackCount() {
            return tracks.size();
        }

        public int getSize() {
            int size = 0;
            for (SourceTrack t : tracks) {
                size += t.size();
            }
            return size;
        }

        public float getDuration() {
            float d = 0;
            for (SourceTrack t : tracks) {
                d += t.duration();
            }
            return d;
        }
    }

    /**
     * Plays files and URLs with the platform MediaPlayer, one at a time.
     */
    private static class AndroidPlayer implements SourceSoundPlayer {
        private MediaPlayer mp;

        public synchronized void playFile(String filename) {
            playURL(filename);
        }

        public synchronized void playURL(String url) {
            stop();
            try {
                mp = new MediaPlayer();
                mp.setDataSource(url);
                mp.prepare();
                mp.start();
            } catch (Exception e) {
                lgr.error("SourceManagerImpl: cannot play " + url, e);
                stop();
            }
        }

        public synchronized void stop() {
            if (mp != null) {
                try {
                    mp.release();
                } catch (Exception e) {
                    // already released
                }
                mp = null;
            }
        }

        public PlayerType getPlayerType() {
            return PlayerType.Android;
        }

        public void playTrack(SourceTrack track) {
            playFile(track.location());
        }
    }
}
