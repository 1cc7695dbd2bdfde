/*
 * Artist whose constructors make sure the artist id starts with the "art." prefix, whether the id
 * is passed in directly or first parsed from JSON by the superclass.
 */
package com.rendador.rhapsody.data;

import android.os.Parcelable;

import com.rendador.data.Artist;
import com.rendador.rhapsody.util.RhapsodyWorker;

import org.json.JSONObject;

public class RhapsodyArtist extends Artist implements Parcelable {

    public RhapsodyArtist(String artistId, String artistName) {
        super(RhapsodyWorker.ensurePrefix(artistId, "art."), artistName);
    }

    public RhapsodyArtist(JSONObject jartist) {
        super(jartist);
        this.artistId = RhapsodyWorker.ensurePrefix(artistId, "art.");
    }

}
