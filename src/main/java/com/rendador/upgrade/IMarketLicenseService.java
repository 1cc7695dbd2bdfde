/*
 * Defines a Binder service with a single blocking call, using the same Stub and Proxy pattern as
 * IFacebookListener. The call sends an int, a JSON summary string and an IFacebookListener. The
 * Proxy transacts synchronously and waits for a reply that carries only the exception status. The
 * Stub writes writeNoException after the handler returns, and the Proxy's readException rethrows
 * any failure reported in the reply. The listener travels as a strong binder, so the service side
 * gets a proxy it can use for one-way callbacks.
 */
package com.rendador.upgrade;

public interface IMarketLicenseService extends android.os.IInterface 
{
    /**
     * The parameter named context is a plain int passed through unchanged, not an Android Context.
     */
    public void performMarketLicenseCheck(int context, java.lang.String summaryJSON, com.rendador.upgrade.IFacebookListener facebookListener) throws android.os.RemoteException;
    
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.rendador.upgrade.IMarketLicenseService
    {
        private static final java.lang.String DESCRIPTOR = "com.rendador.upgrade.IMarketLicenseService";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.rendador.upgrade.IMarketLicenseService interface,
         * generating a proxy if needed.
         */
        public static com.rendador.upgrade.IMarketLicenseService asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.rendador.upgrade.IMarketLicenseService))) {
                return ((com.rendador.upgrade.IMarketLicenseService)iin);
            }
            return new com.rendador.upgrade.IMarketLicenseService.Stub.Proxy(obj);
        }
        public android.os.IBinder asBinder()
        {
            return this;
        }
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_performMarketLicenseCheck:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    com.rendador.upgrade.IFacebookListener _arg2;
                    // When the caller passes no listener, a null binder arrives and asInterface
                    // turns it into null here.
                    _arg2 = com.rendador.upgrade.IFacebookListener.Stub.asInterface(data.readStrongBinder());
                    this.performMarketLicenseCheck(_arg0, _arg1, _arg2);
                    // Written only after the handler returns, this tells the Proxy's readException
                    // that the call succeeded.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements com.rendador.upgrade.IMarketLicenseService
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
            public void performMarketLicenseCheck(int context, java.lang.String summaryJSON, com.rendador.upgrade.IFacebookListener facebookListener) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(context);
                    _data.writeString(summaryJSON);
                    // A null listener is sent as a null binder.
                    _data.writeStrongBinder((((facebookListener!=null))?(facebookListener.asBinder()):(null)));
                    // Flags of 0 make this a blocking two-way call, unlike the listener's one-way
                    // calls.
                    mRemote.transact(Stub.TRANSACTION_performMarketLicenseCheck, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    // Both parcels are recycled even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        static final int TRANSACTION_performMarketLicenseCheck = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}
