/*
 * Wraps a remote Track as a playable, deriving identity, metadata, art and info requests from the
 * track's gsid and location. The gsid also drives equality, hashing and toString, while
 * previousGsid records the preceding track for history. A proxy is created lazily under the object
 * lock through the overridable getProxyInstance and is released by close. The nested factory picks
 * the concrete subclass by type and, for session recs, by vendor.
 */
package com.rendador.playable;

import android.content.Context;
import android.net.Uri;

import com.pelmevan.util.StackTrace;
import com.rendador.data.MetaData;
import com.rendador.data.ShareData;
import com.rendador.info.InfoManager;
import com.rendador.info.SongInfo;
import com.rendador.log.Logger;
import com.rendador.music.AlbumArtHandler;
import com.rendador.music.MediaPlaybackService;
import com.rendador.music.MusicUtils;
import com.rendador.music.PlayableMetaType;
import com.rendador.policy.MusicPolicy;
import com.rendador.resolver.UrlResolver;
import com.rendador.streaming.StreamProxy;
import com.rendador.ui.data.RecTrack;
import com.rendador.ui.data.Track;
import com.rendador.util.Server;

import java.util.HashMap;

public class RemoteAudioPlayable implements RemotePlayable
{
	private static final Logger log = Logger.getRootLogger();
	/**
	 * Subclasses may reassign this field, and every identity method reads its gsid.
	 */
	protected Track track;
	protected boolean played = false;
	/**
	 * -1 means there is no previous track, and toString and clearHistoryRecord rely on that
	 * sentinel.
	 */
	protected long previousGsid = -1;
	private StreamProxy proxy;

	RemoteAudioPlayable(Track track) {
		this.track = track;
	}
	
	public Uri getPlayableUri()
	{
		String uriStr = track.getLocation();
		// A null location gives a null Uri, which in turn makes getArtRequest return null.
		if (uriStr == null) return null;
		else return Uri.parse(uriStr);
	}
	
	public int getLocalTrackId() {
		return -1;
	}

	public void setTrack(Track track) {
			this.track = track;
	}

	public Track getTrack() { return track;	}
	
	public Number getIdNumber() { return track.getGsid();	}
	
	public Object getMetaData(PlayableMetaType key)
	{
		Object value;
		switch (key)
		{
		case _ID: 		value = track.getGsid();				break;
		case ARTIST: 	value = track.getArtist();				break;
		case ALBUM: 	value = track.getAlbum();	  			break;
		case TITLE: 	value = track.getTitle(); 	  			break;
		case DATA: 		value = track.getLocation();	  		break;
		case ALBUM_ID: 
		// Neither id is available for a remote track, so -1 is returned after logging.
		case ARTIST_ID: logUnsupportedMeta(key); value = -1;	break;

		case YEAR: 		value = track.getYear();			 	break;
		case TRACKNUM: 	value = track.getTracknum();			break;
		// Scaled by 1000 to a long in milliseconds, e.g. 215 becomes 215000.
		case DURATION:	value = 1000L * track.getDuration();	break;		// in ms
		default:
			value = null;
			break;
		}
		return value;
	}

	private void logUnsupportedMeta(PlayableMetaType key) {
		log.error("RemoteAudioPlayable.getMetaData: not supported for type - " + key
				+ "\n" + StackTrace.getStackTrace(false));
	}

	public void setMetaData(PlayableMetaType key, Object value) {
		log.error("RemoteAudioPlayable.setMetaData: not supported\n" + StackTrace.getStackTrace(false));		
	}

	@Override
	public MetaData setMetaData(MetaData md) {
		// Copies the metadata into the track and returns the same object.
		track.init(md);
		return md;
	}

	@Override
	public void persistToBuffer(StringBuilder buf) {}

	@Override
	public Playable restoreFromRecord(String rec) { return null;	}

	public boolean hasBeenPlayed() { return played; }

	public void markPlayed(boolean value) { played = value; }

	public String toString()
	{
		StringBuilder b = new StringBuilder(32);
		// A played track prints as "Ex123" and an unplayed one as "E123", followed by " H" and the
		// previous gsid when one is set.
		if (played)	b.append("Ex");
		else		b.append('E');
		b.append(track.getGsid());
		if (previousGsid != -1) {
			b.append(" H");
			b.append(previousGsid);
		}
		return b.toString();
	}
	
	public HashMap<PlayableMetaType, Object> fillMetadata() { return null; }

	public byte getVolumeID() { return -1; }

	public AlbumArtHandler.ArtRequest getArtRequest() 
	{	
		AlbumArtHandler.ArtRequest ar = null;
		Uri uri = getPlayableUri();
		if (uri != null) 
		{
			String uriStr = uri.toString();
			String imageURLLarge = track.getImageURLLarge();
			
			// The request is keyed on the track location and gsid, with isRec marking recommended
			// tracks.
			ar = new AlbumArtHandler.ArtRequest(-1, -1, uriStr, track.getGsid(), isRec(), 
					imageURLLarge, 0, 0, false);
		}
		return ar;
	}
	
	public SongInfo requestInfo(InfoManager infoMgr) {
		return infoMgr.get(-1, track.getGsid(), isRec());
	}

	public boolean isCurrentInfo(SongInfo info) {
		// A null info never counts as current.
		return (info != null && info.getGsid() == track.getGsid());
	}

	public boolean isLocal() { return false; }

	public boolean isPersistable() { return false; }

	public long getRemoteGsid() { return track.getGsid(); }

	public void setGsid(long l) { track.setGsid(l);	}
	
	public boolean isRec() { return false; }

	/**
	 * Synchronized with close so that creating and releasing the proxy cannot interleave. The base
	 * getProxyInstance returns null, so creation is attempted again on each call until a subclass
	 * supplies a proxy.
	 */
	public synchronized StreamProxy getProxy() {
		if (proxy == null) {
			proxy = getProxyInstance();
		}
		return proxy;
	}
	
	protected StreamProxy getProxyInstance() { return null; }

	public UrlResolver getResolver() { return null; }

	public boolean hasAlbum() {	return true; }

	public synchronized void close() {
		if (proxy != null) {
			// Clearing the field lets a later getProxy create a fresh proxy.
			proxy.close();
			proxy = null;
		}
	}

	public void clearHistoryRecord() { previousGsid = -1; }

	public Number getPreviousTrackId() { return Long.valueOf(previousGsid);	}

	public void setPreviousTrackId(Number num) {
		// Passing null or this track's own gsid resets history to -1; for example,
		// setPreviousTrackId(42) on track 42 leaves -1.
		if (num != null && num.longValue() != track.getGsid()) {
			previousGsid = num.longValue();
		}
		else previousGsid = -1;
	}

	/**
	 * prev must be non-null, and unlike setPreviousTrackId this does not reset when prev has this
	 * track's gsid.
	 */
	public void setPreviousTrack(Playable prev){ previousGsid = prev.getRemoteGsid(); }

	public TrackType getTrackType(){ return TrackType.PROGRESSIVE; }

	public MediaFormat getMediaFormat() { return MediaFormat.MP3; }

	public String getArtistAlbum() { return null; }
	
	public ShareData getShareData(Context ctxt) { return MusicUtils.getShareData(this, track.getGsid()); }
	
	public boolean allowed(MusicPolicy.Action action) { return true; }
	
	public MusicUtils.MediaEvent nextTrack() {	return null; }

	public boolean canShowQueue() {	return true; }

	public static class RemotePlayableFactory
	{
		/**
		 * Compares the type by identity with the enum constants, and SESSION_REC picks RhapsodyRec
		 * when the vendor is Server.Vendor.RHAPSODY. Every other type, including REMOTE_REC and
		 * the local kinds, throws UnsupportedOperationException.
		 */
		public static Playable getInstance(IPlayableType type, Track track, MediaPlaybackService svc) {
			RemoteAudioPlayable playable;
			if (type == PlayableType.REMOTE_AUDIO) 
				playable = new RemoteAudioPlayable(track);

			else if (type == PlayableType.SHOUTCAST) 
				playable = new ShoutcastPlayable(track);

			else if (type == PlayableType.CONTEST) 
				playable = new ContestPlayable(track);

			else if (type == PlayableType.SESSION_REC)
			{
				if (track.getVendor() == Server.Vendor.RHAPSODY) 
					playable = new RhapsodyRec(track, svc);
				else
					playable = new SessionRec(track, svc);
			}
			else if (type == PlayableType.STATION) 
				playable = new RhapsodyStation(track, svc);
			
			else throw new UnsupportedOperationException("RemotePlayableFactory.getInstance: invalid type " + type);
			return playable;
		}

		/**
		 * Recommended tracks carry a plid and always become a RemoteRecPlayable.
		 */
		public static Playable getInstance(RecTrack track, long plid) {
			return new RemoteRecPlayable(track, plid);
		}
	}

	@Override
	public boolean equals(Object o) {
		// Equal when the other object is any RemoteAudioPlayable, subclasses included, with the
		// same remote gsid.
		return (o instanceof RemoteAudioPlayable 
				&& (((RemoteAudioPlayable)o).getRemoteGsid() == this.track.getGsid()));
	}

	@Override
	public int hashCode() {
		// Hashes the gsid, which matches what equals compares.
		return Long.valueOf(getRemoteGsid()).hashCode();
	}
}
