/*
 * Represents one Android media store track, identified by a local track id and a volume byte, as
 * an entry in the play queue. Metadata is read lazily through a cursor into a map held only by a
 * weak reference. getMetaData, setMetaData, getPlayableUri and getArtRequest all refill that map
 * through fillMetadata when needed. LocalPlayableFactory recycles instances: id -1 marks an
 * unassigned object, reset restores that state, and guarded methods log and return a neutral value
 * on it. persistToBuffer and restoreFromRecord convert the state to and from a compact hex text
 * record.
 */
package com.rendador.playable;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelmevan.util.StackTrace;
import com.rendador.android.SdCardHandler;
import com.rendador.data.MetaData;
import com.rendador.data.ShareData;
import com.rendador.info.InfoManager;
import com.rendador.info.SongInfo;
import com.rendador.log.Logger;
import com.rendador.music.AlbumArtHandler;
import com.rendador.music.MusicUtils;
import com.rendador.music.PlayableMetaType;
import com.rendador.policy.MusicPolicy;
import com.rendador.ui.data.Track;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class LocalAudioPlayable implements Playable 
{
    /**
     * Second character of a persisted record: '>' means played and '<' means unplayed;
     * restoreFromRecord rejects any other character there.
     */
    public static final char	PLAYED_CHAR = '>';
    public static final char 	UNPLAYED_CHAR = '<';
       
    protected static final Logger log = Logger.getRootLogger();

    /**
     * Cached metadata map. It is weak so the garbage collector can drop it, and the next access
     * then rereads the media store. It is null when no map has been built yet or the last fill
     * failed.
     */
    private WeakReference<HashMap<PlayableMetaType, Object>> metaMapRef;

    /**
     * -1 means the object is unassigned, either fresh or sitting in the pool; every guarded method
     * tests localTrackId > -1.
     */
    protected int localTrackId = -1;
    /**
     * Set only through setGsid and passed only to MusicUtils.getShareData; getRemoteGsid ignores
     * it and always returns -1.
     */
    protected long gsid = -1;
    /**
     * Id of the track linked as the one before this, or -1 for none; it is persisted after ':' in
     * the record.
     */
    protected int previousTrackId = -1;
    protected boolean played = false;			// for marking recos and songs
    protected byte volumeID = -1;	// normally null (-1), used to 
                                // indicate alternate volume

    protected LocalAudioPlayable() 
    {
    }

    /**
     * Returns the object to the unassigned state before LocalPlayableFactory puts it back in its
     * pool; gsid is left unchanged.
     */
    protected void reset() 
    {
        localTrackId = -1;
        previousTrackId = -1;
        played = false;
        volumeID = -1;
        if (metaMapRef != null)
        {
            metaMapRef.clear();
            metaMapRef = null;
        }
    }

    @Override
    public HashMap<PlayableMetaType, Object> fillMetadata()
    {
        Uri uri = buildUri();
        return fillMetadata(uri);
    }

	/** uri must not be null */
    private HashMap<PlayableMetaType, Object> fillMetadata(Uri uri) 
    {
        // Reuses the cached map if it is still reachable; otherwise it makes one sized for every
        // PlayableMetaType and caches it weakly.
        HashMap<PlayableMetaType, Object> metaMap = null;
        if (metaMapRef != null)
            metaMap = metaMapRef.get();

        if (metaMap == null)
        {
            metaMap = new HashMap<PlayableMetaType, Object>(PlayableMetaType.values().length);
            metaMapRef = new WeakReference<HashMap<PlayableMetaType, Object>>(metaMap);
        }
        else
        {
            metaMap.clear();
        }

        // A failing query is logged and handled like a null cursor, so the method returns null
        // instead of throwing.
        Cursor cursor = null;
        try {
            cursor = MusicUtils.query(uri, PlayableMetaType.getQueryColumns(), null, null, null);
        } catch (Exception e) {
            log.error("LocalAudioPlayer.init: uri = " + uri + ":", e);
        }
		
        if (cursor != null)
        {
            try
            {
                // Only the first row is read, and each PlayableMetaType extracts its own column
                // from it.
                if (cursor.moveToFirst())
                {
                    for (PlayableMetaType type : PlayableMetaType.values())
                    {
                        Object newValue = type.getFromCursor(cursor);
                        metaMap.put(type, newValue);
                    }
                }
                else
                {
                    // No row means the media store has no entry for this uri, so the cache is
                    // dropped and null is returned; getPlayableUri depends on this to report a
                    // missing track.
                    metaMap = null;
                    if (metaMapRef != null)
                    {
                        metaMapRef.clear();
                        metaMapRef = null;
                    }
                }
            }
            catch (Exception e)
            {
                metaMap = null;
                if (metaMapRef != null)
                {
                    metaMapRef.clear();
                    metaMapRef = null;
                }
                log.error("LocalAudioPlayable:", e);
            }
            finally
            {
                // The cursor is closed on every path once opened, including after an exception.
                cursor.close();
            }
        }
        else
        {
            metaMap = null;
            if (metaMapRef != null)
            {
                metaMapRef.clear();
                metaMapRef = null;
            }
        }

        return metaMap;
    }

	/** {@inheritDoc} */
	@Override
	public Uri getPlayableUri() 
	{
        // The uri is returned only when the media store still has a row for it. The check also
        // refreshes the metadata cache as a side effect.
        if (localTrackId > -1)
        {			
            Uri uri = buildUri();
            HashMap<PlayableMetaType, Object> metaMap = fillMetadata(uri);
            if (metaMap != null)
                return uri;
        }
        else
        {
            logInvalid("getPlayableUri");
        }
		return null;
	}
	
	/** {@inheritDoc} */
	@Override
	public int getLocalTrackId() {
		return localTrackId;
	}
    
	/** {@inheritDoc} */
    @Override
    public void setTrack(Track track) {
    }
    
	/** {@inheritDoc} */
    @Override
    public Track getTrack() {
        // Plain local tracks carry no Track object, and setTrack above ignores its argument.
        return null;
    }

	/** {@inheritDoc} */
    @Override
    public Number getIdNumber() {
        return localTrackId;
    }
    
	/** {@inheritDoc} */
	@Override
	public Object getMetaData(PlayableMetaType type) 
	{
        // A missing value, a failed fill and an unassigned object all yield an empty string, so
        // callers never receive null.
        if (localTrackId > -1)
        {
			HashMap<PlayableMetaType, Object> metaMap = null;
            if (metaMapRef != null)
                metaMap = metaMapRef.get();

            if (metaMap == null)
            {
				Uri uri = buildUri();
                metaMap = fillMetadata(uri);
            }
            if (metaMap != null)
            {
                Object data = metaMap.get(type);
                if (data == null) data = "";
                return data;
            }
        }
        else
        {
            logInvalid("getMetaData");
        }
        return "";
    }

	/** {@inheritDoc} */
	@Override
	public void setMetaData(PlayableMetaType type, Object value)
	{
        // The value goes only into the in-memory cache, so it is lost when the map is collected or
        // refilled by fillMetadata.
        if (localTrackId > -1)
        {
            HashMap<PlayableMetaType, Object> metaMap = null;
            if (metaMapRef != null)
                metaMap = metaMapRef.get();

            if (metaMap == null)
            {
				Uri uri = buildUri();
                metaMap = fillMetadata(uri);
            }
            if (metaMap != null)
            {
                metaMap.put(type, value);
            }
        }
        else
        {
            logInvalid("setMetaData");
        }
    }

	/** {@inheritDoc} */
	@Override
	public MetaData setMetaData(MetaData meta)
	{
        /** has no meaning for local tracks **/
		return meta;
	}

	/**
	 * Appends the track id to the media store audio content URI of the volume that SdCardHandler
	 * maps volumeID to; for id 300 the URI ends in /300.
	 */
	private Uri buildUri()
	{
        String volumeName = SdCardHandler.getVolume(volumeID);
		Uri base = MediaStore.Audio.Media.getContentUri(volumeName);
		return ContentUris.withAppendedId(base, localTrackId);
	}

	/** {@inheritDoc} */
	@Override
	public void persistToBuffer(StringBuilder sb)
	{
        // Record layout: type marker, played char, volume hex digit (f for the default -1, which
        // reads back as a volume unknown to SdCardHandler, so the one in use), id in hex with the
        // least significant digit first, an optional ':' followed by the previous id written the
        // same way, then ';'. For example, id 300 (0x12c) is written as "c21".
        if (isPersistable())
        {
            if (localTrackId > -1)
            {
                PlayableFactory.persistType(this, sb);
                if (played)
                    sb.append(PLAYED_CHAR);
                else
                    sb.append(UNPLAYED_CHAR);
                // Only the low four bits of volumeID are used, so the default -1 selects index 15.
                sb.append(PlayableFactory.hexdigits[volumeID & 0xf]);
                // The digit loop below writes nothing for 0, so a zero id needs its own digit.
                if (localTrackId == 0)
                {
                    sb.append("0");
                }
                else
                {
                    // Emits the low nibble first. For 300 it writes 0xc, then 0x2, then 0x1,
                    // giving "c21". The loop ends because localTrackId is non-negative here.
                    int shiftRg = localTrackId;
                    while (shiftRg != 0)
                    {
                        int index = shiftRg & 0xf;
                        shiftRg = shiftRg >> 4;
                        char hexVal = PlayableFactory.hexdigits[index];
                        sb.append(hexVal);
                    }
                }
                // The ':' part is written only when a link exists; clearHistoryRecord and self
                // links keep the id at -1, so the part is left out.
                if (previousTrackId != -1)
                {
                    sb.append(":");
                    int shiftRg = previousTrackId;
                    while (shiftRg != 0)
                    {
                        int index = shiftRg & 0xf;
                        shiftRg = shiftRg >> 4;
                        char hexVal = PlayableFactory.hexdigits[index];
                        sb.append(hexVal);
                    }
                }
                sb.append(";");
            }
            else
            {
                logInvalid("persistToBuffer");
            }
        }
	}

	/** {@inheritDoc} */
	@Override
	public LocalAudioPlayable restoreFromRecord(String record)
	{
		// <type><played char><volume char><hex id>[:<hex previous id>],
		// hex digits stored least significant first
        LocalAudioPlayable playable = this;
        // Character 0 holds the type marker and is not checked here.
        char ch = record.charAt(1);
        if (ch == PLAYED_CHAR)
            played = true;
        else if (ch == UNPLAYED_CHAR)
            played = false;
        else
            return null;

        ch = record.charAt(2);
        volumeID = PlayableFactory.charToByte(ch);

        // The id digits run from index 3 up to the ':' or, when there is none, to the end of the
        // record.
        int historyLoc = record.indexOf(':');
        int lastCharLoc = historyLoc - 1;
        if (historyLoc == -1)
            lastCharLoc = record.length() - 1;
		
        // Only an unassigned object can be restored; one that already holds an id logs the call
        // and yields null.
        if (localTrackId == -1)
        {
            int nRg = 0;
            // Reads the digits from the last one back to index 3, so the most significant digit,
            // written last, is consumed first. For "c21" this gives 1, then 1*16+2=18, then
            // 18*16+12=300.
            for (int i = lastCharLoc; i >= 3; --i)
            {
                nRg <<= 4;
                char c = record.charAt(i);
                // c - 0x30 turns '0'..'9' into 0..9, and c + 10 - 0x61 turns 'a'..'f' into 10..15;
                // uppercase digits are rejected.
                if (c >= '0' && c <= '9')
                    nRg += c - 0x30;
                else if (c >= 'a' && c <= 'f')
                    nRg += c + 10 - 0x61;
                else
                {
                    // Returns null before any id is assigned, so localTrackId is still -1.
                    log.error("LocalAudioPlayable.restoreFromRecord: invalid record: " + record);
                    return null;
                }
            }
            localTrackId = nRg;
            if (historyLoc != -1)
            {
                lastCharLoc = (record.length() - 1);
                nRg = 0;
                // Decodes the previous id the same way, from the record's last character back to
                // just after the ':'.
                for (int i = lastCharLoc; i > historyLoc; --i)
                {
                    nRg <<= 4;
                    char c = record.charAt(i);
                    if (c >= '0' && c <= '9')
                        nRg += c - 0x30;
                    else if (c >= 'a' && c <= 'f')
                        nRg += c + 10 - 0x61;
                    else
                    {
                        log.error("LocalAudioPlayable.restoreFromRecord: invalid record: " + record);
                        return null;
                    }
                }
                previousTrackId = nRg;
            }
        }
        else
        {
            logInvalid("restoreFromRecord");
            playable = null;
        }
        return playable;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasBeenPlayed()
	{
        boolean result;
        if (localTrackId > -1)
        {
            result = played;
        }
        else
        {
            // An unassigned object reports true, so it counts as already played.
            logInvalid("hasBeenPlayed");
            result = true;
        }
        return result;
	}

	/** {@inheritDoc} */
	@Override
	public void markPlayed(boolean setPlayed)
	{
        if (localTrackId > -1)
        {
            this.played = setPlayed;
        }
        else
        {
            logInvalid("markPlayed");
        }
	}

	/** {@inheritDoc} */
    @Override
 	public String toString()
	{
		// Debug form: "L300", or "Lx300" when played, with " H12" added when previous id 12 is
		// linked.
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
        return sb.toString();
    }

	/**
	 * Package-visible so LocalPlayableFactory can report misuse of pooled objects; the log entry
	 * includes the current stack trace.
	 */
	static void logInvalid(String method) 
	{
        log.error("LocalAudioPlayable." + method + ": attempt to use invalid object",
			StackTrace.getStackTrace(false));
	}

	/** {@inheritDoc} */
	@Override
	public byte getVolumeID() 
	{
		return volumeID;
	}

	/** @see Playable#getArtRequest() */
	@Override
	public AlbumArtHandler.ArtRequest getArtRequest()
	{
		AlbumArtHandler.ArtRequest artRequest = null;
		if (localTrackId > -1)
		{
			// getPlayableUri confirms the track exists and fills the metadata cache that the two
			// getMetaData calls below read.
			Uri playableUri = getPlayableUri();
			if (playableUri != null)
			{
				Integer ai = null;
				Integer al = null;
				
				try
				{
					// A value that is not an Integer, such as the empty string getMetaData returns
					// for a missing entry, throws ClassCastException, and the empty catch turns
					// that into a null result.
					ai = (Integer) getMetaData(PlayableMetaType.ARTIST_ID);
					al = (Integer) getMetaData(PlayableMetaType.ALBUM_ID);
				
					if (ai != null && al != null)
					{
						long ai_al = MusicUtils.genArtistAlbumId(ai, al);
	
						artRequest = 
							new AlbumArtHandler.ArtRequest(
								localTrackId,
								ai_al,
								playableUri.toString(),
								-1,
								false,
								null,
								0,
								0,
								false
							);
					}
				}
				catch (Exception e) { }
			}
		}
		else
			logInvalid("getArtRequest");
		
		return artRequest;
	}

	/** {@inheritDoc} */
	@Override
	public SongInfo requestInfo(InfoManager infoMgr)
	{
		return infoMgr.get(localTrackId, -1, false);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCurrentInfo(SongInfo info)
	{
		// Matches on the track id alone.
		return info != null && info.getTid() == localTrackId;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isLocal() 			{ return true; }

	/** {@inheritDoc} */
	@Override
	public boolean isPersistable() 		{ return true; }

	/** {@inheritDoc} */
	@Override
	public long getRemoteGsid()			{ return -1; }

	/** {@inheritDoc} */
	@Override
	public void setGsid(long newGsid)	{ gsid = newGsid; }

	/** {@inheritDoc} */
	@Override
	public boolean isRec() 				{ return false; }

	/** {@inheritDoc} */
	@Override
	public void clearHistoryRecord()
	{ 
		previousTrackId = -1; 
	}
	
	/** {@inheritDoc} */
	@Override
	public Number getPreviousTrackId()
	{ 
		return previousTrackId; 
	}
	
	/** {@inheritDoc} */
	@Override
	public void setPreviousTrackId(Number prevId)
	{
		// A null argument also clears the link.
		if (prevId == null || prevId.intValue() == localTrackId)
		{
			previousTrackId = -1;	// do not allow links to self
		}
		else
		{
			previousTrackId = prevId.intValue();
		}
	}


	/** {@inheritDoc} */
	@Override
	public void setPreviousTrack(Playable previous)
	{
		// Unlike setPreviousTrackId, this stores the id without the self-link check; previous must
		// not be null.
		previousTrackId = previous.getLocalTrackId();
	}


	/** {@inheritDoc} */
	@Override
	public void close() 
	{
		// nothing to do
		
	}


	/** {@inheritDoc} */
	@Override
	public TrackType getTrackType() 		{ return TrackType.LOCAL; }

	/** {@inheritDoc} */
	@Override
	public MediaFormat getMediaFormat() 	{ return MediaFormat.UNKNOWN; }

	/** {@inheritDoc} */
	@Override
	public String getArtistAlbum() 			{ return null; }
	
	@Override
	public ShareData getShareData(Context context)	
	{ 
		// Uses the gsid stored by setGsid, or -1 if it was never set.
		return MusicUtils.getShareData(this, gsid); 
	}

	
	/** {@inheritDoc} */
	@Override
	public boolean allowed(MusicPolicy.Action action)	{ return true; }
	@Override
	public boolean canShowQueue() 			{ return true; }
	
	@Override
	public MusicUtils.MediaEvent nextTrack()			{ return null; }

	@Override
	public boolean equals(Object other)
	{
		// Equality and hashCode depend only on localTrackId, so the same id on different volumes
		// compares equal.
		return other instanceof LocalAudioPlayable && ((LocalAudioPlayable) other).getLocalTrackId() == localTrackId;
	}

	@Override
	public int hashCode()
	{
		return localTrackId;
	}
	


}
