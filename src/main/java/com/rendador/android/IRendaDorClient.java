/*
 * Defines the Binder interface through which the service pushes three one-way notifications to a
 * client: new recommendations, deleted playlists and a network state change. A client implements
 * Stub, whose onTransact unpacks each incoming Parcel and calls the matching method. The sending
 * side calls asInterface on the client's IBinder and gets either the local object or a Proxy.
 * Proxy writes the interface token and arguments into a Parcel and sends it with FLAG_ONEWAY, so
 * the sender neither waits nor gets a reply. Both sides must agree on DESCRIPTOR and on the
 * transaction codes.
 */
package com.rendador.android;

import android.os.IBinder;

/**
 * Callback interface for RendaDor clients.
 */
public interface IRendaDorClient extends android.os.IInterface {
    /**
     * Callback indicating that new Recommendations have arrived
     * 
     * @param sourceIds List of sourceIds (playlistIds) that have new or changed
     *        Recommendations
     */
    public void onNewRecs(java.util.List sourceIds)
            throws android.os.RemoteException;

    /**
     * Callback indicating that playlists have been deleted.
     * 
     * @param sourceIds List of sourceIds (playlistIds) that have disappeared
     * @throws android.os.RemoteException
     */
    public void onPlaylistDeleted(java.util.List sourceIds)
            throws android.os.RemoteException;
    
    /**
     * Callback indicating a change of the network state.
     */
    public void onNetworkChange(int state) throws android.os.RemoteException;

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements
            com.rendador.android.IRendaDorClient {
        /**
         * Interface token written by Proxy and checked by enforceInterface in onTransact; it also
         * keys the local-interface lookup.
         */
        private static final java.lang.String DESCRIPTOR = "com.rendador.android.IRendaDorClient";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it directly
            // to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRendaDorClient interface, generating a
         * proxy if needed.
         */
        public static com.rendador.android.IRendaDorClient asInterface(
                android.os.IBinder obj) {
            // A null binder gives a null interface.
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) obj
                    .queryLocalInterface(DESCRIPTOR);
            // A same-process binder returns the implementation itself, which avoids Parcel
            // marshalling; any other binder is wrapped in a new Proxy.
            if (iin != null && iin instanceof com.rendador.android.IRendaDorClient) {
                return (com.rendador.android.IRendaDorClient) iin;
            }
            return new com.rendador.android.IRendaDorClient.Stub.Proxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data,
                android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
            // Replies to descriptor queries with DESCRIPTOR.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_onNewRecs: {
                // A Parcel whose interface token differs from DESCRIPTOR is rejected before any
                // argument is read.
                data.enforceInterface(DESCRIPTOR);
                // The list is read with this class's loader so that its elements can be
                // unparceled.
                java.lang.ClassLoader cl = (java.lang.ClassLoader) this
                        .getClass().getClassLoader();
                java.util.List _arg0;
                _arg0 = data.readArrayList(cl);
                this.onNewRecs(_arg0);
                return true;
            }
            case TRANSACTION_onPlaylistDeleted: {
                data.enforceInterface(DESCRIPTOR);
                java.lang.ClassLoader cl = (java.lang.ClassLoader) this
                        .getClass().getClassLoader();
                java.util.List _arg0;
                _arg0 = data.readArrayList(cl);
                this.onPlaylistDeleted(_arg0);
                return true;
            }
            case TRANSACTION_onNetworkChange: {
                data.enforceInterface(DESCRIPTOR);
                // The network state travels as a single int.
                int _result = data.readInt();
                this.onNetworkChange(_result);
                return true;
            }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.rendador.android.IRendaDorClient {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Callback indicating that new Recommendations have arrived
             * 
             * @param sourceIds List of sourceIds (playlistIds) that have
             *        new or changed Recommendations
             */
            public void onNewRecs(java.util.List sourceIds)
                    throws android.os.RemoteException {
                // Each call takes a pooled Parcel and returns it in finally, even when transact
                // throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeList here pairs with readArrayList in onTransact.
                    _data.writeList(sourceIds);
                    // No reply Parcel is passed because the call is one-way.
                    mRemote.transact(Stub.TRANSACTION_onNewRecs, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Callback indicating that playlists have been deleted.
             * 
             * @param sourceIds List of sourceIds (playlistIds) that have
             *        disappeared
             * @throws android.os.RemoteException
             */
            public void onPlaylistDeleted(java.util.List sourceIds)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeList(sourceIds);
                    mRemote.transact(Stub.TRANSACTION_onPlaylistDeleted, _data,
                            null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onNetworkChange(int state)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    mRemote.transact(Stub.TRANSACTION_onNetworkChange, _data,
                            null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION, and Stub and Proxy share these constants, so
         * renumbering changes the protocol for both sides.
         */
        static final int TRANSACTION_onNewRecs = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onPlaylistDeleted = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onNetworkChange = (IBinder.FIRST_CALL_TRANSACTION + 2);
    }
}
