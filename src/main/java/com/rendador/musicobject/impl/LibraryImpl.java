package com.rendador.musicobject.impl;

import com.rendador.derby.UncheckedSQLException;
import com.rendador.musicobject.EnumLibraryStatus;
import com.rendador.musicobject.Library;
import com.rendador.musicobject.dto.impl.LibraryDTOImpl;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The library. Status and resolved count are stored; the other counters are kept in memory only
 * and refilled by the resolution pass.
 */
public class LibraryImpl extends LibraryDTOImpl implements Library {
    private int totalSongCount;
    private int userPlaylistCount;
    private int gsidReceivedCount;
    private int resolvedSongCount;
    private EnumLibraryStatus libraryStatus = EnumLibraryStatus.CREATED;
    private int playlistWithMoreThanThreeSongCount;

    public LibraryImpl() {
        super();
        setServerId("-1");
    }

    public LibraryImpl(ResultSet rs) {
        super(rs);
        try {
            resolvedSongCount = rs.getInt("resolved_count");
            String status = rs.getString("library_status");
            if (status != null) {
                try {
                    libraryStatus = EnumLibraryStatus.valueOf(status);
                } catch (IllegalArgumentException e) {
                    libraryStatus = EnumLibraryStatus.CREATED;
                }
            }
        } catch (SQLException e) {
            throw new UncheckedSQLException(e, "LibraryImpl");
        }
        if (getServerId() == null) {
            setServerId("-1");
        }
    }

    public int getTotalSongCount() {
        return totalSongCount;
    }

    public void setTotalSongCount(int totalSongCount) {
        this.totalSongCount = totalSongCount;
    }

    public int getUserPlaylistCount() {
        return userPlaylistCount;
    }

    public void setUserPlaylistCount(int userPlaylistCount) {
        this.userPlaylistCount = userPlaylistCount;
    }

    public int getGsidReceivedCount() {
        return gsidReceivedCount;
    }

    public void setGsidReceivedCount(int gsidReceivedCount) {
        this.gsidReceivedCount = gsidReceivedCount;
    }

    public int getResolvedSongCount() {
        return resolvedSongCount;
    }

    public void setResolvedSongCount(int resolvedSongCount) {
        this.resolvedSongCount = resolvedSongCount;
    }

    public EnumLibraryStatus getLibraryStatus() {
        return libraryStatus;
    }

    public void setLibraryStatus(EnumLibraryStatus libraryStatus) {
        this.libraryStatus = libraryStatus;
    }

    public int getPlaylistWithMoreThanThreeSongCount() {
        return playlistWithMoreThanThreeSongCount;
    }

    public void setPlaylistWithMoreThanThreeSongCount(int playlistWithMoreThanThreeSongCount) {
        this.playlistWithMoreThanThreeSongCount = playlistWithMoreThanThreeSongCount;
    }
}
