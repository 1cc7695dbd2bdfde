// Stand-in for the binder interface of the stock Android music player's playback service
// (com.android.music.IMediaPlaybackService, part of that player, which no registry serves). Only the calls
// com.rendador.music.MusicData makes. Written like com.rendador.music.IMusicListener; the
// transaction codes are this file's own numbering.
package com.android.music;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMediaPlaybackService extends IInterface {

    boolean isPlaying() throws RemoteException;

    int getAudioId() throws RemoteException;

    String getArtistName() throws RemoteException;

    String getAlbumName() throws RemoteException;

    String getTrackName() throws RemoteException;

    /** The player's binder: asInterface turns it into calls. */
    public static abstract class Stub extends Binder implements IMediaPlaybackService {

        private static final String DESCRIPTOR = "com.android.music.IMediaPlaybackService";

        static final int TRANSACTION_isPlaying = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getAudioId = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getArtistName = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getAlbumName = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getTrackName = IBinder.FIRST_CALL_TRANSACTION + 4;

        /**
         * The service behind the binder: itself when it lives in this process, otherwise a proxy
         * that makes each call a transaction.
         */
        public static IMediaPlaybackService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMediaPlaybackService) {
                return (IMediaPlaybackService) iin;
            }
            return new Proxy(obj, DESCRIPTOR);
        }

        /** Calls under the interface name a player's binder checks. */
        protected static class Proxy implements IMediaPlaybackService {
            private final IBinder remote;
            private final String descriptor;

            protected Proxy(IBinder remote, String descriptor) {
                this.remote = remote;
                this.descriptor = descriptor;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public boolean isPlaying() throws RemoteException {
                Parcel reply = call(TRANSACTION_isPlaying);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            public int getAudioId() throws RemoteException {
                Parcel reply = call(TRANSACTION_getAudioId);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            public String getArtistName() throws RemoteException {
                return callForString(TRANSACTION_getArtistName);
            }

            public String getAlbumName() throws RemoteException {
                return callForString(TRANSACTION_getAlbumName);
            }

            public String getTrackName() throws RemoteException {
                return callForString(TRANSACTION_getTrackName);
            }

            private String callForString(int code) throws RemoteException {
                Parcel reply = call(code);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            /** Makes the call; the reply is positioned past its exception header. */
            private Parcel call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(descriptor);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
