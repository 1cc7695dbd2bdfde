// Stand-in for the binder interface of HTC's music player playback service
// (com.htc.music.IMediaPlaybackService, part of that player, which no registry serves). Only the calls
// com.rendador.music.MusicData makes. Written like com.rendador.music.IMusicListener; the
// transaction codes are this file's own numbering.
package com.htc.music;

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

    /** Local side: a service implements the methods and hands this binder out. */
    public static abstract class Stub extends Binder implements IMediaPlaybackService {

        private static final String DESCRIPTOR = "com.htc.music.IMediaPlaybackService";

        static final int TRANSACTION_isPlaying = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getAudioId = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getArtistName = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getAlbumName = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getTrackName = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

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
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isPlaying:
                    data.enforceInterface(DESCRIPTOR);
                    boolean playing = isPlaying();
                    reply.writeNoException();
                    reply.writeInt(playing ? 1 : 0);
                    return true;
                case TRANSACTION_getAudioId:
                    data.enforceInterface(DESCRIPTOR);
                    int id = getAudioId();
                    reply.writeNoException();
                    reply.writeInt(id);
                    return true;
                case TRANSACTION_getArtistName:
                    data.enforceInterface(DESCRIPTOR);
                    String artist = getArtistName();
                    reply.writeNoException();
                    reply.writeString(artist);
                    return true;
                case TRANSACTION_getAlbumName:
                    data.enforceInterface(DESCRIPTOR);
                    String album = getAlbumName();
                    reply.writeNoException();
                    reply.writeString(album);
                    return true;
                case TRANSACTION_getTrackName:
                    data.enforceInterface(DESCRIPTOR);
                    String track = getTrackName();
                    reply.writeNoException();
                    reply.writeString(track);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMediaPlaybackService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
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
                    data.writeInterfaceToken(DESCRIPTOR);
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
