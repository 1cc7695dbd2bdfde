/*
 * Binder IPC interface through which music events are delivered to a listener that may live in
 * another process. The Proxy writes the event code, then each parcelable preceded by a 1 or 0
 * presence flag, and sends them as a one-way transaction. Stub.onTransact reads them back in that
 * same order and calls onMusicEvent on the local implementation. asInterface hands out the local
 * object directly when caller and listener share a process, and otherwise wraps the binder in a
 * Proxy.
 */
package com.rendador.music;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.rendador.data.MetaData;
import com.rendador.info.SongInfo;

public interface IMusicListener extends IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IMusicListener
    {
        /**
         * Written as the interface token on every call, checked by enforceInterface, and used as
         * the lookup key for queryLocalInterface. Both sides must use the identical string.
         */
        private static final String DESCRIPTOR = "com.rendador.music.IMusicListener";
        
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registers this object under DESCRIPTOR so that asInterface in the same process finds
            // it and skips parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.rendador.music.IMusicListener interface,
         * generating a proxy if needed.
         */
        public static IMusicListener asInterface(IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            // A local binder yields the stub itself and calls go straight to it. A remote one
            // yields null here, so a Proxy is built instead.
            IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMusicListener)))
            {
                return ((IMusicListener)iin);
            }
            return new IMusicListener.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers the standard interface-descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onMusicEvent:
                {
                    // Reads must mirror the Proxy's write order: event code, flag plus MetaData,
                    // then flag plus SongInfo.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    MetaData _arg1;
                    // A non-zero flag means an object follows, and zero means the sender passed
                    // null.
                    if ((0 != data.readInt()))
                    {
                        _arg1 = MetaData.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        _arg1 = null;
                    }
                    SongInfo _arg2;
                    if ((0 != data.readInt()))
                    {
                        _arg2 = SongInfo.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        _arg2 = null;
                    }
                    // Nothing is written to reply, because the Proxy sends this call one-way with
                    // no reply parcel.
                    this.onMusicEvent(_arg0, _arg1, _arg2);
                    return true;
                }
            }
            // Codes other than these two fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The only method's code, the first user transaction code.
         */
        static final int TRANSACTION_onMusicEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);


        private static class Proxy implements IMusicListener
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void onMusicEvent(int eventCode, MetaData nowPlaying, SongInfo song) throws RemoteException
            {
                // The pooled parcel is recycled in finally even if writing or transact throws. The
                // one-way flag makes transact return without waiting, so the listener's outcome
                // never reaches the caller.
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(eventCode);
                    if ((null != nowPlaying))
                    {
                        _data.writeInt(1);
                        nowPlaying.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    if ((null != song))
                    {
                        _data.writeInt(1);
                        song.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    // for asyncness
                    mRemote.transact(Stub.TRANSACTION_onMusicEvent, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }
        }
    }
    
    /**
     * Either object may arrive as null when the sender passed none.
     */
    void onMusicEvent(int eventCode, MetaData status,SongInfo song) throws RemoteException;
}
