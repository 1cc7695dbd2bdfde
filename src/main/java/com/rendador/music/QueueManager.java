package com.rendador.music;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.rendador.ui.data.Track;

/**
 * Binder interface with one call, onNext. Stub receives calls in the serving process and Proxy
 * sends them from another process.
 */
public interface QueueManager extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements QueueManager {
		private static final java.lang.String DESCRIPTOR = "com.rendador.music.QueueManager";
		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an QueueManager interface, generating a
		 * proxy if needed.
		 */
		public static QueueManager asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A caller in the same process gets the Stub object itself, so no parceling is done.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof QueueManager))) {
				return ((QueueManager) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onNext: {
					// Checks the token from writeInterfaceToken. The fields after it are read in
					// the same order Proxy writes them.
					data.enforceInterface(DESCRIPTOR);
					int _arg0;
					_arg0 = data.readInt();
					Track _arg1;
					// A leading int flags the track: 0 means null, anything else means a parceled
					// Track follows.
					if ((0 != data.readInt())) {
						_arg1 = Track.CREATOR.createFromParcel(data);
					} else {
						_arg1 = null;
					}
					this.onNext(_arg0, _arg1);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements QueueManager {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			// One-way call: the caller does not wait for the remote side.
			public void onNext(int affectedQueueLen, Track t) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(affectedQueueLen);
					if ((t != null)) {
						_data.writeInt(1);
						t.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// The reply parcel is null, so no result or remote exception comes back.
					mRemote.transact(Stub.TRANSACTION_onNext, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}

		/**
		 * Both sides must agree on this code for onNext to be dispatched.
		 */
		static final int TRANSACTION_onNext = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}

	/**
	 * @param affectedQueueLen the queue length
	 * @param t the track, may be null
	 */
	public void onNext(int affectedQueueLen, Track t) throws RemoteException;
}
