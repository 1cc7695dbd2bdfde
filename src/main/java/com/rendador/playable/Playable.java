/*
 * Contract for one entry in the play queue. It covers identity, the link to the previous track,
 * the played flag, metadata, persistence to a text record, sharing, album art and policy checks.
 * The implementations shown are LocalAudioPlayable and its subclass LocalRecPlayable. In
 * LocalAudioPlayable, persistToBuffer appends one ';'-terminated record, and restoreFromRecord
 * reads one back into an unassigned object, returning null for a record it cannot parse.
 */
package com.rendador.playable;

import android.content.Context;
import android.net.Uri;

import com.rendador.data.MetaData;
import com.rendador.data.ShareData;
import com.rendador.info.InfoManager;
import com.rendador.info.SongInfo;
import com.rendador.music.AlbumArtHandler;
import com.rendador.music.MusicUtils;
import com.rendador.music.PlayableMetaType;
import com.rendador.policy.MusicPolicy;
import com.rendador.ui.data.Track;

import java.util.HashMap;

public interface Playable 
{
	public void persistToBuffer(StringBuilder sb);
	public void setTrack(Track track);
	public Track getTrack();
	public Number getIdNumber();
	public void setPreviousTrackId(Number prevId);
	public Number getPreviousTrackId();
	public void setPreviousTrack(Playable queueEntry);
	public Playable restoreFromRecord(String record);
	public void markPlayed(boolean markPlayed);
	public boolean hasBeenPlayed();
	public Uri getPlayableUri();
	public int getLocalTrackId();
	public Object getMetaData(PlayableMetaType type);
	public void setMetaData(PlayableMetaType type, Object data);
	public MetaData setMetaData(MetaData meta);
	public boolean isCurrentInfo(SongInfo info);
	public long getRemoteGsid();
	public void setGsid(long newGsid);
	public boolean isRec();
	public void clearHistoryRecord();
	public void close();
	public TrackType getTrackType();
	public MediaFormat getMediaFormat();
	public String getArtistAlbum();
	public HashMap<PlayableMetaType, Object> fillMetadata();
	public ShareData getShareData(Context context);
	public AlbumArtHandler.ArtRequest getArtRequest();
	public boolean isLocal();
	public boolean isPersistable();
	public boolean allowed(MusicPolicy.Action action);
	public SongInfo requestInfo(InfoManager infoMgr);
	public byte getVolumeID();
    public boolean canShowQueue();
    public MusicUtils.MediaEvent nextTrack();
    
}
