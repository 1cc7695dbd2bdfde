/*
 * Builds display tracks from recommendation results. Each recommendation yields one primary track
 * plus a list of alternate tracks whose parent points back at it. fromRec creates a fresh tree,
 * while update rebuilds the tree in place and reuses existing alternate objects matched by gsid,
 * so references held elsewhere stay valid. Per-track ids, score, locality and source id are set by
 * the private init, which both paths share. Instances travel through a Parcel, and isEqual
 * compares two trees field by field, including their alternates in order.
 */
package com.rendador.ui.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.rendador.external.android.Playlist;
import com.rendador.external.android.Recommendation;
import com.rendador.external.android.RecommendationAlternate;
import com.rendador.external.android.SongSpec;
import com.rendador.log.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecTrack extends Track {
    /* Maximum number of secs. we will play non-local audio. */
    private static final int PREVIEW_DURATION = 30;

    protected static final Logger log = Logger.getRootLogger();

    private long    songId;
    private long    altId;
    private long    recId;
    private int     userId;
    private float   score;
    /**
     * Decides getDuration: only local tracks report their full length.
     */
    private boolean local;
    private int     sourceId;
    
    /**
     * Alternates of a primary track; null when there are none, and null on the alternates
     * themselves, since init clears it for every track it builds.
     */
    private RecTrackList alts;
    
    /**
     * The primary track this one is an alternate of; null for a primary.
     */
    private RecTrack parent;
    private boolean  playing;
    
    public static final Parcelable.Creator<RecTrack> CREATOR = new Parcelable.Creator<RecTrack>() {
        public RecTrack createFromParcel(Parcel parcel) {
            return new RecTrack(parcel);
        }
        public RecTrack[] newArray(int size) {
            return new RecTrack[size];
        }
    };

    /**
     * Used for both primary and alternate tracks; parentTrack is null for a primary.
     */
    private RecTrack(SongSpec song, RecommendationAlternate alt, Playlist playlist, RecTrack parentTrack, float score) {
        init(song, alt, playlist, parentTrack, score);
    }
    
    public RecTrack(int _id) {
        sourceId = _id;
    }
    
    public RecTrack(long myGsid, int _id) {
        setGsid(myGsid);
        sourceId = _id;
    }

    protected void init(JSONObject json, String artist, String album, int bitrate, JSONArray jimages, String idkey, Source source)
        throws JSONException
    {
        super.init(json, artist, album, bitrate, jimages, idkey, source);

        // optInt yields 0 when the "userID" key is absent.
        userId   = json.optInt("userID");
    }

    private void init(SongSpec song, RecommendationAlternate alt, Playlist playlist, RecTrack parentTrack, float score) {
        super.init(song);
        
        songId   = song.getId();
        this.score = score;
        // Clearing alts here means update must rebuild them after calling init.
        alts = null;
        parent = parentTrack;
        playing = false;
        // With a null alt, the alternate fields keep their previous values, or zero and false on a
        // new object.
        if (alt != null) {
	        altId = alt.getId();
	        recId = alt.getRecId();
	        local = alt.isLocal();
            sourceId = alt.getSourceId();
        }
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them; alts, parent and playing are
     * not carried, so the rebuilt track has no alternates or parent.
     */
    public RecTrack(Parcel parcel) {
        super(parcel);
        
        songId    = parcel.readLong();
        altId     = parcel.readLong();
        recId     = parcel.readLong();
        userId    = parcel.readInt();
        score     = parcel.readFloat();
        // The boolean travels as an int, 1 for true.
        local     = (parcel.readInt() == 1);
        sourceId  = parcel.readInt();
    }

    public void writeToParcel(Parcel parcel, int flags)
    {
        super.writeToParcel(parcel, flags);
        parcel.writeLong(songId);
        parcel.writeLong(altId);
        parcel.writeLong(recId);
        parcel.writeInt(userId);
        parcel.writeFloat(score);
        parcel.writeInt(local ? 1 : 0);
        parcel.writeInt(sourceId);
    }
    
    /**
     * Requires at least one alternate, since get(0) throws on an empty list; index 0 becomes the
     * primary. For example, with three alternates maxAlts is 2, so indices 1 and 2 become
     * alternates whose parent is the primary and which share the recommendation's score.
     */
    public static RecTrack fromRec(Recommendation rec, Playlist playlist) {
        float score = rec.getScore();
        List<RecommendationAlternate> alts = rec.getAlternates();
        int maxAlts = alts.size() - 1;
        RecommendationAlternate recAlt = alts.get(0);

        RecTrack rt = new RecTrack((recAlt.getSong()), recAlt, playlist, null, score);
        if (maxAlts > 0) {
            RecTrackList recTrackList = new RecTrackList(maxAlts);
            for (int i = 1; i <= maxAlts; i++) {
                recAlt = alts.get(i);
                recTrackList.add(new RecTrack(recAlt.getSong(), recAlt, playlist, rt, score));
            }
            rt.alts = recTrackList;
        }
        return rt;
    }

    /**
     * Re-initialises this track in place from a newer recommendation. The old alternates are
     * shallow-copied first because init clears alts. Each new alternate whose gsid matches an old
     * one reuses that object and is re-initialised; otherwise a new track is made.
     */
    public void update(Recommendation rec, Playlist playlist) {
        float score = rec.getScore();
        List<RecommendationAlternate> recAlts = rec.getAlternates();
        int maxAlts = recAlts.size() - 1;
        RecommendationAlternate recAlt = recAlts.get(0);
        
        RecTrackList oldAlts = (alts == null) ? null : (RecTrackList)alts.clone();
        
        // A null parent keeps this track a primary; init also resets playing to false.
        init(recAlt.getSong(), recAlt, playlist, null, score);

        if (maxAlts > 0) {
        	RecTrack altRt;
            alts = new RecTrackList(maxAlts);
            for (int i = 1; i <= maxAlts; i++) {
                SongSpec song = (recAlt = recAlts.get(i)).getSong();
                altRt = (oldAlts == null) ? null : oldAlts.getByGsid(song.getGsid());
                if (altRt == null) {
                    altRt = new RecTrack(song, recAlt, playlist, this, score);
                }
                else {
                    altRt.init(song, recAlt, playlist, this, score);
                }
                alts.add(altRt);
            }
        } else {
        	alts = null;
        }
    }
    
    /**
     * Returns a new list with this track first, then its alternates in order, sized to fit: for
     * example, 3 for a track with two alternates.
     */
    public RecTrackList getAll() {
    	RecTrackList ret = new RecTrackList(1 + (alts == null ? 0 : alts.size()));
        ret.add(this);

        if (alts != null) {
        	for (RecTrack altRt : alts) {
        		ret.add(altRt);
            }
        }
        return ret;
    }
    
	/**
	 * Returns true only when ids, gsid, locality, score and source id match, and both locations
	 * and both buy URLs are null or equal. Both alternate lists must also be null, or compare
	 * equal element by element. Score is compared with float ==.
	 */
	public boolean isEqual(RecTrack that) {
        boolean ret = false;
        
        if (this.songId == that.getSongId() &&
            this.getGsid() == that.getGsid() &&
            this.local == that.isLocal() &&
            this.altId == that.getAltId() &&
            this.score == that.getScore() &&
            this.sourceId == that.getSourceId())
        {
            // Remember that any of the String values can be null, so we have to special case.
            String thisSongPath = this.getLocation();
            String thatSongPath = that.getLocation();
            // The three clauses together mean both null, or both non-null and equal.
            if ((thisSongPath == null || thatSongPath != null) &&
                (thisSongPath != null || thatSongPath == null) &&
                (thisSongPath == null || thisSongPath.equals(thatSongPath)))
            {
                String thisBuyURL = this.getBuyURL();
                String thatBuyURL = that.getBuyURL();
                if ((thisBuyURL == null || thatBuyURL != null) &&
                    (thisBuyURL != null || thatBuyURL == null) &&
                    (thisBuyURL == null || thisBuyURL.equals(thatBuyURL)))
                {
                    RecTrackList thatAlts = that.getAlts();
                    // Passes when both lists are null or both are non-null; a mismatch leaves ret
                    // false.
                    if ((alts != null || thatAlts == null) &&
                        (alts == null || thatAlts != null))
                    {
                        ret = (alts == null) ? true : alts.isEqual(thatAlts);
                    }
                }
            }
        }
        
        return ret;
    }
    
    public long getSongId() {
        return songId;
    }

    public int getSourceId() {
        return sourceId;
    }

    public long getRecId() {
        return recId;
    }
    
    public long getAltId() {
        return altId;
    }
    
    /**
     * Non-local tracks report PREVIEW_DURATION whatever their real length.
     */
    public long getDuration() {
    	// Make sure we don't play too much non-local music.
    	return local ? super.getDuration() : PREVIEW_DURATION;
    }

    public int getUserId() {
        return userId;
    }
    
    public float getScore() {
        return score;
    }

    public boolean isLocal() {
        return local;
    }
    
    public RecTrackList getAlts() {
    	return alts;
    }
    
    public RecTrack getParent() {
    	return parent;
    }
    
    public boolean isPlaying() {
    	return playing;
    }
    
    @Override
    public String toString() {
    	return String.format("%s, id %d, sourceId %d, score %.3f, %d alts",
    		super.toString(), songId, sourceId, score, alts != null ? alts.size() : 0);
    }
}
