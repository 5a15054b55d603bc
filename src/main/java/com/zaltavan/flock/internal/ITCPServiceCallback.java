/*
 * Defines the Binder interface through which the service reports events to a bound client, with a
 * single one-way call, statusReceived(status, info, senderId). Stub reads incoming parcels and
 * dispatches them to the local implementation. Proxy writes the same fields for a remote binder.
 * asInterface picks between the two. Proxy writes an int, a string and an int, and Stub reads them
 * back in that same order, so a change to either side must be made to both.
 */
package com.zaltavan.flock.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** This is a callback binding from Service to an Activity */
public interface ITCPServiceCallback extends IInterface
{
	public static abstract class Stub extends Binder implements ITCPServiceCallback {
		public Stub() { this.attachInterface(this, DESCRIPTOR); }
		
		private static final String DESCRIPTOR = "com.zaltavan.flock.internal.ITCPServiceCallback";
		/**
		 * Proxy and Stub must use the same code to identify the call.
		 */
		static final int TRANSACTION_statusReceived = (IBinder.FIRST_CALL_TRANSACTION + 0);
		
		public static ITCPServiceCallback asInterface(IBinder obj)
		{
			if (obj == null) {
				return null;
			}
			
			// When the binder lives in this process, the object itself is returned and calls skip
			// parceling entirely.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && ((iin instanceof ITCPServiceCallback))) {
				return (ITCPServiceCallback)iin;
			}
			
			return new Proxy(obj);
		}
		
		public IBinder asBinder()
		{
			return this;
		}
	
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_statusReceived:
					// Checks the interface token that Proxy writes first; a caller with a
					// different descriptor causes a SecurityException.
					data.enforceInterface(DESCRIPTOR);
					int status = data.readInt();
					
					String info = data.readString();
					
					int senderId = data.readInt();
					statusReceived(status, info, senderId);
					return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy
				implements ITCPServiceCallback
		{
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				mRemote = remote;
			}
			
			public IBinder asBinder() {
				return mRemote;
			}
			
			public String getInterfaceDescriptor() {
				return "com.zaltavan.flock.internal.ITCPServiceCallback";
			}

			public void statusReceived(int status, String info, int senderId) throws RemoteException
	        {
	          Parcel _data = Parcel.obtain();          
	          try {
	            _data.writeInterfaceToken("com.zaltavan.flock.internal.ITCPServiceCallback");
	            _data.writeInt(status);
	            _data.writeString(info);
	            _data.writeInt(senderId);
	            // FLAG_ONEWAY with a null reply makes transact return without waiting for the
	            // receiver to run statusReceived.
	            mRemote.transact(TRANSACTION_statusReceived, _data, null, IBinder.FLAG_ONEWAY);
	          } finally {
	            // Runs in finally, so the pooled parcel is returned even when transact throws.
	            _data.recycle();
	          }
	        }

		}
	}
	
	public abstract void statusReceived(int status, String info, int senderId)
			throws RemoteException;
}
