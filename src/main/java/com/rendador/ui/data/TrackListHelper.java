/*
 * Supplies the TrackList a TrackListCursor reads; TrackHelper implements it.
 */
package com.rendador.ui.data;

public interface TrackListHelper {
    public TrackList getTracks();
}
