package com.zaltavan.flock.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** This is the binding from an Activity to the BackgroundService */
public interface ITCPService extends IInterface
{
	/**
	 * The receiving side. Attaching itself lets asInterface return this object directly within the
	 * same process.
	 */
	public static abstract class Stub extends Binder implements ITCPService {
		public Stub() { this.attachInterface(this, DESCRIPTOR); }
		
		/**
		 * Must equal the literal token written in every Proxy method and returned by
		 * getInterfaceDescriptor.
		 */
		private static final String DESCRIPTOR = "com.zaltavan.flock.internal.ITCPService";
		/**
		 * Codes must match between Proxy and onTransact.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		/**
		 * The codes are consecutive from FIRST_CALL_TRANSACTION. A new call goes at the end, so
		 * that existing codes keep their numbers on both sides.
		 */
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_prioritizeCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_isConnected = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_isConnecting = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_connect = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_disconnect = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_sendGameState = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_sendChatmessage = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_setMatchInfos = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_getOpponentInfo = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_joinGame = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_cancelJoinGame = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_quitGame = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_startTurn = (IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_endTurn = (IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_getLastUsedFmsInstance = (IBinder.FIRST_CALL_TRANSACTION + 16);
		
		public static ITCPService asInterface(IBinder obj)
		{
			if (obj == null) {
				return null;
			}
			
			// In the same process the local object is returned and no parceling happens. Otherwise
			// calls go through a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && ((iin instanceof ITCPService))) {
				return (ITCPService)iin;
			}
			
			return new Proxy(obj);
		}
		
		public IBinder asBinder()
		{
			return this;
		}
	
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			// The read order of each case must match the write order in the Proxy method.
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_registerCallback: {
					data.enforceInterface(DESCRIPTOR);
					// A null binder from the caller becomes a null callback, because asInterface
					// returns null for it. A callback from another process arrives wrapped in a
					// Proxy of ITCPServiceCallback.
					ITCPServiceCallback cb = ITCPServiceCallback.Stub.asInterface(data.readStrongBinder());
					int result = registerCallback(cb);
					reply.writeNoException();
					// The int goes back unchanged. Only the service implementation gives it a
					// meaning.
					reply.writeInt(result);
					return true;
				}
				case TRANSACTION_unregisterCallback: {
					data.enforceInterface(DESCRIPTOR);
					ITCPServiceCallback cb = ITCPServiceCallback.Stub.asInterface(data.readStrongBinder());
					unregisterCallback(cb);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_prioritizeCallback: {
					data.enforceInterface(DESCRIPTOR);
					// The id goes to the service exactly as the caller sent it. It isn't checked
					// here.
					int callbackId = data.readInt();
					boolean result = prioritizeCallback(callbackId);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_isConnected: {
					data.enforceInterface(DESCRIPTOR);
					boolean result = isConnected();
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_isConnecting: {
					data.enforceInterface(DESCRIPTOR);
					boolean result = isConnecting();
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_connect: {
					data.enforceInterface(DESCRIPTOR);
					// Host comes before port, as connect in Proxy writes them. readString yields
					// null when the caller passed null.
					String host = data.readString();
					int port = data.readInt();
					connect(host, port);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_disconnect: {
					data.enforceInterface(DESCRIPTOR);
					disconnect();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_sendGameState: {
					data.enforceInterface(DESCRIPTOR);
					String msg = data.readString();
					boolean result = sendGameState(msg);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_sendChatmessage: {
					data.enforceInterface(DESCRIPTOR);
					String msg = data.readString();
					boolean result = sendChatmessage(msg);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_setMatchInfos: {
					data.enforceInterface(DESCRIPTOR);
					// The seven values are read in the order setMatchInfos writes them. The five
					// ints share one type, so a swapped pair still parses and just gives wrong
					// values.
					String game_id = data.readString();
					String username = data.readString();
					int gender = data.readInt();
					int age = data.readInt();
					int opp_gender = data.readInt();
					int opp_age_min = data.readInt();
					int opp_age_max = data.readInt();
					setMatchInfos(game_id, username, gender, age, opp_gender, opp_age_min, opp_age_max);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getOpponentInfo: {
					data.enforceInterface(DESCRIPTOR);
					String key = data.readString();
					String result = getOpponentInfo(key);
					reply.writeNoException();
					// A null result is written as a null string, and Proxy's readString returns
					// null for it.
					reply.writeString(result);
					return true;
				}
				case TRANSACTION_joinGame: {
					data.enforceInterface(DESCRIPTOR);
					joinGame();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_cancelJoinGame: {
					data.enforceInterface(DESCRIPTOR);
					cancelJoinGame();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_quitGame: {
					data.enforceInterface(DESCRIPTOR);
					quitGame();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_startTurn: {
					data.enforceInterface(DESCRIPTOR);
					// The timeout is passed on unchanged. No range check is made here, so zero or
					// negative values reach startTurn.
					int timeoutSeconds = data.readInt();
					startTurn(timeoutSeconds);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_endTurn: {
					data.enforceInterface(DESCRIPTOR);
					endTurn();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getLastUsedFmsInstance: {
					data.enforceInterface(DESCRIPTOR);
					String result = getLastUsedFmsInstance();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy
				implements ITCPService
		{
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				mRemote = remote;
			}
			
			public IBinder asBinder() {
				return mRemote;
			}
			
			public String getInterfaceDescriptor() {
				return "com.zaltavan.flock.internal.ITCPService";
			}
			
			// Every call waits for the reply parcel, so exceptions in the service are thrown
			// back here by readException.
			
			public int registerCallback(ITCPServiceCallback cb) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken("com.zaltavan.flock.internal.ITCPService");
					// A null callback is sent as a null binder and reaches the service as null.
					_data.writeStrongBinder(cb != null ? cb.asBinder() : null);
					mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
					// This throws again here any exception that the service recorded in the reply,
					// before the result is read.
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			public void unregisterCallback(ITCPServiceCallback cb) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.zaltavan.flock.internal.ITCPService");
					_data.writeStrongBinder(cb != null ? cb.asBinder() : null);
					mRemote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			public boolean prioritizeCallback(int callbackId) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken("com.zaltavan.flock.internal.ITCPService");
					_data.writeInt(callbackId);
					mRemote.transact(TRANSACTION_prioritizeCallback, _data, _reply, 0);
					_reply.readException();
					// Same rule as in onTransact: any nonzero int counts as true.
					_result = (_reply.readInt() != 0);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			public boolean isConnected() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken("com.zaltavan.flock.internal.ITCPService");
					mRemote.transact(TRANSACTION_isConnected, _data, _reply, 0);
					_reply.readException();
					_result = (_reply.readInt() != 0);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			public boolean isConnecting() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken("com.zaltavan.flock.internal.ITCPService");
					mRemote.transact(TRANSACTION_isConnecting, _data, _reply, 0);
					_reply.readException();
					_result = (_reply.readInt() != 0);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			public void connect(String host, int port) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.zaltavan.flock.internal.ITCPService");
					// The order of these writes is the contract with the connect case in
					// onTransact.
					_data.writeString(host);
					_data.writeInt(port);
					mRemote.transact(TRANSACTION_connect, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			public void disconnect() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.zaltavan.flock.internal.ITCPService");
					mRemote.transact(TRANSACTION_disconnect, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			public boolean sendGameState(String msg) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken("com.zaltavan.flock.internal.ITCPService");
					_data.writeString(msg);
					mRemote.transact(TRANSACTION_sendGameState, _data, _reply, 0);
					_reply.readException();
					_result = (_reply.readInt() != 0);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			public boolean sendChatmessage(String msg) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken("com.zaltavan.flock.internal.ITCPService");
					_data.writeString(msg);
					mRemote.transact(TRANSACTION_sendChatmessage, _data, _reply, 0);
					_reply.readException();
					_result = (_reply.readInt() != 0);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			public void setMatchInfos(String game_id, String username, int gender, int age, int opp_gender, int opp_age_min, int opp_age_max) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.zaltavan.flock.internal.ITCPService");
					// The order of these writes has to stay in step with the setMatchInfos case in
					// onTransact, one value for one value.
					_data.writeString(game_id);
					_data.writeString(username);
					_data.writeInt(gender);
					_data.writeInt(age);
					_data.writeInt(opp_gender);
					_data.writeInt(opp_age_min);
					_data.writeInt(opp_age_max);
					mRemote.transact(TRANSACTION_setMatchInfos, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			public String getOpponentInfo(String key) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken("com.zaltavan.flock.internal.ITCPService");
					_data.writeString(key);
					mRemote.transact(TRANSACTION_getOpponentInfo, _data, _reply, 0);
					_reply.readException();
					// This may be null when the service returned null.
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			public void joinGame() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.zaltavan.flock.internal.ITCPService");
					mRemote.transact(TRANSACTION_joinGame, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			public void cancelJoinGame() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.zaltavan.flock.internal.ITCPService");
					mRemote.transact(TRANSACTION_cancelJoinGame, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			public void quitGame() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.zaltavan.flock.internal.ITCPService");
					mRemote.transact(TRANSACTION_quitGame, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			public void startTurn(int timeoutSeconds) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.zaltavan.flock.internal.ITCPService");
					_data.writeInt(timeoutSeconds);
					mRemote.transact(TRANSACTION_startTurn, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			public void endTurn() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.zaltavan.flock.internal.ITCPService");
					mRemote.transact(TRANSACTION_endTurn, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			public String getLastUsedFmsInstance() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken("com.zaltavan.flock.internal.ITCPService");
					mRemote.transact(TRANSACTION_getLastUsedFmsInstance, _data, _reply, 0);
					_reply.readException();
					// This may be null when the service returned null.
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

		}
	}
	
	public abstract int registerCallback(ITCPServiceCallback cb) throws RemoteException;
	
	public abstract void unregisterCallback(ITCPServiceCallback cb) throws RemoteException;
	
	public abstract boolean prioritizeCallback(int callbackId) throws RemoteException;
	
	public abstract boolean isConnected() throws RemoteException;
	
	public abstract boolean isConnecting() throws RemoteException;
	
	public abstract void connect(String host, int port) throws RemoteException;
	
	public abstract void disconnect() throws RemoteException;
	
	public abstract boolean sendGameState(String msg) throws RemoteException;
	
	public abstract boolean sendChatmessage(String msg) throws RemoteException;
	
	public abstract void setMatchInfos(String game_id, String username, int gender, int age,
			int opp_gender, int opp_age_min, int opp_age_max) throws RemoteException;
	
	public abstract String getOpponentInfo(String key) throws RemoteException;
	
	public abstract void joinGame() throws RemoteException;
	
	public abstract void cancelJoinGame() throws RemoteException;
	
	public abstract void quitGame() throws RemoteException;
	
	public abstract void startTurn(int timeoutSeconds) throws RemoteException;
	
	public abstract void endTurn() throws RemoteException;
	
	public abstract String getLastUsedFmsInstance() throws RemoteException;
}
