package com.rendador.external.android;

import com.rendador.musicobject.EnumPlaylistType;

/**
 * A manager playlist as the UI sees it: the manager's id (plid), its name, its type and the
 * MediaStore playlist id it mirrors (sourceId, -1 for playlists that mirror none).
 */
public class Playlist {
    private final long plid;
    private final String name;
    private final long sourceId;
    private final EnumPlaylistType type;

    public Playlist(com.rendador.musicobject.Playlist play) {
        this.plid = play.getId();
        this.name = play.getName();
        this.type = play.getPlaylistType();
        long src = -1;
        try {
            src = Long.parseLong(play.getSourceSpecificId());
        } catch (Exception e) {
            // a magic playlist: its source id is a name
        }
        this.sourceId = src;
    }

    public String getName() {
        return name;
    }

    public long getPlid() {
        return plid;
    }

    public long getSourceId() {
        return sourceId;
    }

    public EnumPlaylistType getType() {
        return type;
    }
}
