/*
 * A LocalAudioPlayable that also carries a RecTrack and a plid and reports isRec as true. It is
 * created directly by getInstance rather than taken from the pool, and it takes its local id from
 * the track's source id. Rating calls are delegated to the RecTrack, and the rating decides
 * whether the object is persisted: only a LIKE or LOVE rating makes it persistable.
 */
package com.rendador.playable;

import com.rendador.musicobject.EnumRatingValue;
import com.rendador.ui.data.RecTrack;
import com.rendador.ui.data.Track;

public class LocalRecPlayable extends LocalAudioPlayable implements RecPlayable
{ 
    private long plid;
    private RecTrack track;
    
    private LocalRecPlayable() { }

    /**
     * Package-private and reached through LocalPlayableFactory.getInstance(RecTrack, byte, long);
     * track must not be null.
     */
    static LocalRecPlayable getInstance(RecTrack track, byte volumeID, long plid) 
    {
        LocalRecPlayable instance = new LocalRecPlayable();
        instance.localTrackId = track.getSourceId();
        instance.track = track;
        instance.volumeID = volumeID;
        instance.plid = plid;
        return instance;
    }

    /**
     * Recos are not pooled, so a reset of this object
     * only logs an error
     */
    @Override
    protected void reset()
    {
    	log.error("LocalRecPlayable: reset was called");
    }
    
    /**
     * Extends the base form with plid, rec id and alt id, for example "L300 PId7 RId9 AId4",
     * followed by the rating when one is set.
     */
    @Override
     public String toString()
    {
        StringBuilder sb = new StringBuilder(32);
        if (played)
            sb.append("Lx");
        else
            sb.append('L');
        sb.append(localTrackId);
        if (previousTrackId != -1)
        {
            sb.append(" H");
            sb.append(previousTrackId);
        }
        sb.append(" PId");
        sb.append(plid);
        sb.append(" RId");
        sb.append(track.getRecId());
        sb.append(" AId");
        sb.append(track.getAltId());
        EnumRatingValue r = getRating();
        if (r != null)
        {
            sb.append(' ');
            sb.append(r);
        }
        return sb.toString();
    }

    @Override
    public boolean isPersistable()
    {
        // Unrated tracks and other rating values are not persistable, so the inherited
        // persistToBuffer writes nothing for them.
        boolean persist = false;
        if (track.isRated())
        {
            EnumRatingValue erv = track.getRatingValue();
            if (erv == EnumRatingValue.LIKE || erv == EnumRatingValue.LOVE)
                persist = true;
        }
        return persist;
    }

    @Override
    public boolean isRec() 	{ return true; }
    
   
    /** {@inheritDoc} */
    @Override
    public Track getTrack() 
    {
        return track;
    }

    /** {@inheritDoc} */
    @Override
    public void rateTrack(EnumRatingValue ratingValue, boolean autoRated) 
    {
        track.setRating(ratingValue, autoRated);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isRated() 
    {
        return track.isRated();
    }

    /** {@inheritDoc} */
    @Override
    public EnumRatingValue getRating() 
    {
        return track.getRatingValue();
    }

    /** {@inheritDoc} */
    @Override
    public long getPlid()
    {
        return plid;
    }

    /** {@inheritDoc} */
    @Override
    public long getRecid()
    {
        return track.getRecId();
    }

    /** {@inheritDoc} */
    @Override
    public long getAltid()
    {
        return track.getAltId();
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean equals(Object other)
    {
        // Only another LocalRecPlayable with the same local id is equal; plid and track are
        // ignored.
        return (other instanceof LocalRecPlayable && 
                ((LocalRecPlayable) other).getLocalTrackId() == localTrackId);
    }


}
