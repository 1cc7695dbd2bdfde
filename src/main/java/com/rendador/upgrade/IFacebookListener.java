/*
 * Defines a Binder callback interface with four notifications, along with the Stub that receives
 * them and the Proxy that sends them across processes. A holder of an IBinder goes through
 * Stub.asInterface and gets the local object in the same process, or a Proxy otherwise. The Proxy
 * writes the interface token and the arguments into a Parcel and transacts with a method code. The
 * receiving Stub's onTransact checks the token, reads the arguments in the same order and calls
 * the matching abstract method. Every call uses FLAG_ONEWAY with no reply parcel, so the sender
 * does not wait and gets no result or exception back.
 */
package com.rendador.upgrade;

public interface IFacebookListener extends android.os.IInterface 
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.rendador.upgrade.IFacebookListener
    {
        /**
         * This is the interface token, and both sides must use the same string or enforceInterface
         * rejects the call.
         */
        private static final java.lang.String DESCRIPTOR = "com.rendador.upgrade.IFacebookListener";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface can return it
            // directly within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.rendador.upgrade.IFacebookListener interface,
         * generating a proxy if needed.
         */
        public static com.rendador.upgrade.IFacebookListener asInterface(android.os.IBinder obj)
        {
            // A null binder yields null rather than a proxy.
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
            // In the same process this returns the real object, so calls skip parceling entirely.
            if (((iin!=null)&&(iin instanceof com.rendador.upgrade.IFacebookListener))) {
                return ((com.rendador.upgrade.IFacebookListener)iin);
            }
            return new com.rendador.upgrade.IFacebookListener.Stub.Proxy(obj);
        }
        public android.os.IBinder asBinder()
        {
            return this;
        }
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                // Answers the standard descriptor query so a remote side can check which interface
                // it has reached.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onFriendEvent:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // Reads must follow the Proxy's write order: an int, then two strings. Any
                    // other order reads wrong values.
                    _arg0 = data.readInt();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    this.onFriendEvent(_arg0, _arg1, _arg2);
                    // This is a one-way call, so nothing is written to reply.
                    return true;
                }
                case TRANSACTION_onServiceError:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.onServiceError(_arg0);
                    return true;
                }
                case TRANSACTION_onRemoteException:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.onRemoteException();
                    return true;
                }
                case TRANSACTION_onLicenseRequested:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.onLicenseRequested();
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements com.rendador.upgrade.IFacebookListener
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            public void onFriendEvent(int friendsCount, java.lang.String friendsPagePath, java.lang.String imagePath) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(friendsCount);
                    _data.writeString(friendsPagePath);
                    _data.writeString(imagePath);
                    // With a null reply parcel and FLAG_ONEWAY, transact returns without waiting,
                    // so no exception from the receiver comes back.
                    mRemote.transact(Stub.TRANSACTION_onFriendEvent, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    // The parcel is recycled in finally so it is returned to the pool even if
                    // transact throws.
                    _data.recycle();
                }
            }
            public void onServiceError(java.lang.String errorMessage) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(errorMessage);
                    mRemote.transact(Stub.TRANSACTION_onServiceError, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }
            public void onRemoteException() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onRemoteException, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }
            public void onLicenseRequested() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onLicenseRequested, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }
        }
        /**
         * Codes run from FIRST_CALL_TRANSACTION plus 0 to plus 3. Sender and receiver must agree
         * on each value, or calls are routed to the wrong method.
         */
        static final int TRANSACTION_onFriendEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onServiceError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onRemoteException = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onLicenseRequested = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    }
    public void onFriendEvent(int friendsCount, java.lang.String friendsPagePath, java.lang.String imagePath) throws android.os.RemoteException;
    public void onServiceError(java.lang.String errorMessage) throws android.os.RemoteException;
    public void onRemoteException() throws android.os.RemoteException;
    public void onLicenseRequested() throws android.os.RemoteException;
}
