package com.zaltavan.clay.binding;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** This is the binding to the session-share service of the external app */
public interface ISessionShare extends IInterface
{
	/**
	 * The receiving side. Attaching itself lets asInterface return this object directly within the
	 * same process.
	 */
	public static abstract class Stub extends Binder implements ISessionShare {
		public Stub() { this.attachInterface(this, DESCRIPTOR); }
		
		/**
		 * Must equal the token that Proxy writes with writeInterfaceToken and the string from
		 * getInterfaceDescriptor. enforceInterface throws when the token in the parcel differs.
		 */
		private static final String DESCRIPTOR = "com.zaltavan.clay.binding.ISessionShare";
		/**
		 * Codes must match between Proxy and onTransact.
		 */
		static final int TRANSACTION_isLoggedIn = (IBinder.FIRST_CALL_TRANSACTION + 0);
		/**
		 * Codes are numbered on from FIRST_CALL_TRANSACTION. Renumbering breaks a caller that
		 * still uses the old codes.
		 */
		static final int TRANSACTION_hasLoggedIn = (IBinder.FIRST_CALL_TRANSACTION + 1);
		
		public static ISessionShare asInterface(IBinder obj)
		{
			if (obj == null) {
				return null;
			}
			
			// In the same process the local object is returned and no parceling happens. Otherwise
			// calls go through a Proxy.
			IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && ((iin instanceof ISessionShare))) {
				return (ISessionShare)iin;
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
				case TRANSACTION_isLoggedIn: {
					data.enforceInterface(DESCRIPTOR);
					boolean result = isLoggedIn();
					// The reply header has to come before the result, because Proxy calls
					// readException before it reads the value.
					reply.writeNoException();
					// A boolean travels as an int. Proxy reads any nonzero value as true.
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_hasLoggedIn: {
					data.enforceInterface(DESCRIPTOR);
					boolean result = hasLoggedIn();
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
			}
			// Other codes, such as the ping and dump ones, get Binder's default handling. An
			// unknown code returns false.
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy
				implements ISessionShare
		{
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				mRemote = remote;
			}
			
			public IBinder asBinder() {
				return mRemote;
			}
			
			public String getInterfaceDescriptor() {
				return "com.zaltavan.clay.binding.ISessionShare";
			}
			
			// Both calls wait for the reply parcel, so exceptions in the service are thrown back
			// here by readException.
			
			public boolean isLoggedIn() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					// Without this token the service's enforceInterface rejects the call.
					_data.writeInterfaceToken("com.zaltavan.clay.binding.ISessionShare");
					mRemote.transact(TRANSACTION_isLoggedIn, _data, _reply, 0);
					_reply.readException();
					_result = (_reply.readInt() != 0);
				} finally {
					// Both parcels go back to the pool even when transact or readException throws.
					// _result is read before that, so no recycled parcel is read.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			public boolean hasLoggedIn() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken("com.zaltavan.clay.binding.ISessionShare");
					mRemote.transact(TRANSACTION_hasLoggedIn, _data, _reply, 0);
					_reply.readException();
					_result = (_reply.readInt() != 0);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

		}
	}
	
	public abstract boolean isLoggedIn() throws RemoteException;
	
	public abstract boolean hasLoggedIn() throws RemoteException;
}
