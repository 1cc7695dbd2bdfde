package com.rendador.music;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.rendador.data.MetaData;
import com.rendador.data.ShareData;
import com.rendador.info.SongInfo;
import com.rendador.musicobject.EnumRatingValue;
import com.rendador.playable.IPlayableType;
import com.rendador.playable.PlayableType;
import com.rendador.playable.TrackType;
import com.rendador.ui.data.RecTrack;
import com.rendador.ui.data.RecTrackList;
import com.rendador.ui.data.Track;
import com.rendador.ui.data.TrackList;

import java.util.List;

/**
 * Binder interface of MediaPlaybackService. The service runs in the app process, so only the
 * local form exists: Stub.asInterface hands back the service's own Stub and calls run directly.
 * Several arguments (TrackList, QueueManager, ShareData, ratings) are not parcelled, so there is no
 * cross-process proxy; a binder from another process is refused.
 */
public interface IRendadorPlaybackService extends IInterface
{
    /** Local-side implementation stub class. */
    public static abstract class Stub extends Binder implements IRendadorPlaybackService
    {
        private static final String DESCRIPTOR = "com.rendador.music.IRendadorPlaybackService";

        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRendadorPlaybackService. Only a binder of this process
         * gives an interface; null and foreign binders give null.
         */
        public static IRendadorPlaybackService asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRendadorPlaybackService)
            {
                return (IRendadorPlaybackService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }

    // transport
    void play() throws RemoteException;
    void pause() throws RemoteException;
    void stop() throws RemoteException;
    void next() throws RemoteException;
    void prev() throws RemoteException;
    void prevSeek() throws RemoteException;
    void fadeout(int secs) throws RemoteException;
    long seek(long pos) throws RemoteException;
    long position() throws RemoteException;
    long duration() throws RemoteException;
    boolean isPlaying() throws RemoteException;
    boolean isBuffering() throws RemoteException;

    // open / queue
    void openLocal(int[] list, int position, byte card) throws RemoteException;
    void addToLocalQueue(int[] list, int mode, byte volIdx, int position, boolean noPlay) throws RemoteException;
    int openRemote(TrackList tracks, int position, IPlayableType type, QueueManager queueMgr) throws RemoteException;
    boolean changeRemote(TrackList tracks, PlayableType type, boolean restart) throws RemoteException;
    List<Track> getRemoteQueue() throws RemoteException;
    RecTrack updateRecs(RecTrackList recs, long plid) throws RemoteException;
    void openfile(String path) throws RemoteException;
    void openAsync(String uri) throws RemoteException;
    int[] getLocalQueue() throws RemoteException;
    int getQueuePosition() throws RemoteException;
    void setQueuePosition(int pos) throws RemoteException;
    void setOrTogglePlayingTrack(int pos) throws RemoteException;
    int getQueueLength() throws RemoteException;
    int playlistLength() throws RemoteException;
    void moveQueueItem(int from, int to) throws RemoteException;
    void removeLocalTrack(int tid) throws RemoteException;
    void removeRemoteTrack(long gsid) throws RemoteException;
    void saveQueue(boolean full) throws RemoteException;
    void restoreQueue() throws RemoteException;
    void closeQueue(boolean save) throws RemoteException;
    void clearQueue(boolean clearNowPlaying) throws RemoteException;
    boolean isValidQueue() throws RemoteException;
    boolean queueContainsRemoteTracks() throws RemoteException;
    int getQueueAndRecMode() throws RemoteException;
    void setNowPlayingMode(int recMode) throws RemoteException;
    String getVolume() throws RemoteException;
    void requeryLocalDB(String path) throws RemoteException;

    // modes
    boolean isShuffleEnabled() throws RemoteException;
    void setShuffleEnabled(boolean enabled) throws RemoteException;
    int getRepeatMode() throws RemoteException;
    void setRepeatMode(int mode) throws RemoteException;
    int toggleRepeatMode() throws RemoteException;
    int getSelectionKey() throws RemoteException;
    void setSelectionKey(int key) throws RemoteException;
    void setSelection(String selection) throws RemoteException;
    long getPlaylistId() throws RemoteException;
    void setPlaylistId(long plid) throws RemoteException;
    void setShareName(String name) throws RemoteException;

    // current track
    int getAudioId() throws RemoteException;
    long getAudioGsid() throws RemoteException;
    int getLocalTrackId() throws RemoteException;
    int getArtistId() throws RemoteException;
    long getAlbumId() throws RemoteException;
    long getArtistAlbumId() throws RemoteException;
    String getArtistName() throws RemoteException;
    String getAlbumName() throws RemoteException;
    String getTrackName() throws RemoteException;
    String getArtistAlbum() throws RemoteException;
    String getPath() throws RemoteException;
    String getPathname() throws RemoteException;
    TrackType getTrackType() throws RemoteException;
    Track getTrack() throws RemoteException;
    MetaData getMeta() throws RemoteException;
    void setMeta(MetaData meta) throws RemoteException;
    ShareData getShareData() throws RemoteException;
    SongInfo requestInfo() throws RemoteException;
    boolean isRec() throws RemoteException;
    boolean isLocalRec(int tid) throws RemoteException;
    boolean isExternalRec(long gsid) throws RemoteException;

    // art
    Bitmap getArtwork() throws RemoteException;
    boolean isArtPending() throws RemoteException;
    void requestArt() throws RemoteException;
    void requestArtFromUri(int tid, long artistAlbumId, Uri uri) throws RemoteException;

    // ratings
    void rateCurrentTrack(EnumRatingValue rating) throws RemoteException;
    void rateLocalTrack(int tid, EnumRatingValue rating) throws RemoteException;
    void rateRemoteTrack(long gsid, EnumRatingValue rating) throws RemoteException;

    // equalizer
    boolean canEQ() throws RemoteException;
    void initEQ(float[] cfs, float q) throws RemoteException;
    void setEQ(float[] eq) throws RemoteException;
    void setGain(float gain) throws RemoteException;
    int getClipped() throws RemoteException;
    void resetClipped() throws RemoteException;

    // listeners
    void addMusicListener(IMusicListener listener) throws RemoteException;
    void removeMusicListener(IMusicListener listener) throws RemoteException;
}
