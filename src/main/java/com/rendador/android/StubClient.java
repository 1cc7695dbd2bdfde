/*
 * Implements the client binder callbacks as no-ops: network changes, new recs and playlist
 * deletions are ignored.
 */
package com.rendador.android;

import android.os.RemoteException;

import java.util.List;

public class StubClient extends IRendaDorClient.Stub {

	public void onNetworkChange(int ts) throws RemoteException {}

	public void onNewRecs(List recs) throws RemoteException {}

	public void onPlaylistDeleted(List playlists) throws RemoteException {} 

}
