/*
 * Declares the calls a client can make on the music service, most returning a result object, plus
 * string constants for service states and manager errors. setServices takes the five service-layer
 * objects. The callback methods register or unregister an IRendaDorClient.
 */
package com.rendador.android;

import android.os.RemoteException;

import com.rendador.external.android.IdResult;
import com.rendador.external.android.LibraryStatusResult;
import com.rendador.external.android.RecResult;
import com.rendador.external.android.Result;
import com.rendador.servicelayer.GlobalSongService;
import com.rendador.servicelayer.LibraryService;
import com.rendador.servicelayer.PlaylistService;
import com.rendador.servicelayer.PresentationLayerService;
import com.rendador.servicelayer.TrackService;

public interface RendaDorService {
    
    public static final String STOPPED = "com.rendador.android.STOPPED";
    public static final String STARTED  ="com.rendador.android.STARTED";
    public static final String STOPPING  = "com.rendador.android.STOPPING";
    public static final String MGR_OUTOFSPACE_ERROR  = "com.rendador.android.MGR_OUTOFSPACE_ERROR";
    public static final String MGR_UNKNOWN_FATAL_ERROR  = "com.rendador.android.MGR_UNKNOWN_FATAL_ERROR";

    /**
     * Takes one object per layer in this order: presentation, track, global song, playlist and
     * library.
     */
    void setServices(PresentationLayerService uis,TrackService scs,GlobalSongService gss,
                                PlaylistService pls,LibraryService ls);

    /**
     *
     * @param gids - CountedGid.gid
     * @return object with array of countedguids with size equal to gids array
     */
    IdResult getGlobalSongIds(int[] gids);
    
    
    /**
     * Takes only tag values and no song id.
     */
    Result updateTags(String artist, String album, String title, String genre, String year, int trackno, String comment, float bpm);
    
    Result rateSong( long gid, int rating,long playlistid,long index, boolean fromRecs) throws RemoteException;
    //This is supposed to start off at 0 and give you up to count recommendations.
    RecResult getRecommendations(long initseed,long count) throws RemoteException;
    /**
     * RemoteException is checked, so callers of the methods that declare it must catch or rethrow
     * it.
     */
    Result registerCallback(IRendaDorClient clbk) throws RemoteException;
    Result unregisterCallback(IRendaDorClient clbk) throws RemoteException;
    
    LibraryStatusResult getLibraryStatus();
    Result getManagerStatus() throws RemoteException;
}
