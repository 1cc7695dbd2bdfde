package com.rendador.external.android;

import java.util.ArrayList;

/**
 * Snapshot of the manager's library for the UI: status name, counts, server library id and the
 * server parameters.
 */
public class LibraryStatus {
    private String libraryStatus;
    private int gsidReceivedCount;
    private int playlistsWithMoreThanThreeSongsCount;
    private int totalSongCount;
    private int resolvedSongsCount;
    private int userPlaylistCount;
    private String libId;
    private ArrayList<KeyValuePair> parameters = new ArrayList<KeyValuePair>();

    public LibraryStatus() {
    }

    public String getLibraryStatus() {
        return libraryStatus;
    }

    public void setLibraryStatus(String libraryStatus) {
        this.libraryStatus = libraryStatus;
    }

    public int getGsidReceivedCount() {
        return gsidReceivedCount;
    }

    public void setGsidReceivedCount(int gsidReceivedCount) {
        this.gsidReceivedCount = gsidReceivedCount;
    }

    public int getPlaylistsWithMoreThanThreeSongsCount() {
        return playlistsWithMoreThanThreeSongsCount;
    }

    public void setPlaylistsWithMoreThanThreeSongsCount(int count) {
        this.playlistsWithMoreThanThreeSongsCount = count;
    }

    public int getTotalSongCount() {
        return totalSongCount;
    }

    public void setTotalSongCount(int totalSongCount) {
        this.totalSongCount = totalSongCount;
    }

    public int getResolvedSongsCount() {
        return resolvedSongsCount;
    }

    public void setResolvedSongsCount(int resolvedSongsCount) {
        this.resolvedSongsCount = resolvedSongsCount;
    }

    public int getUserPlaylistCount() {
        return userPlaylistCount;
    }

    public void setUserPlaylistCount(int userPlaylistCount) {
        this.userPlaylistCount = userPlaylistCount;
    }

    public String getLibId() {
        return libId;
    }

    public void setLibId(String libId) {
        this.libId = libId;
    }

    public ArrayList<KeyValuePair> getParameters() {
        return parameters;
    }

    public void setParameters(ArrayList<KeyValuePair> parameters) {
        this.parameters = parameters;
    }
}
