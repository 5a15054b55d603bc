package com.zaltavan.flock.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.zaltavan.flock.internal.ITCPService;
import com.zaltavan.flock.internal.ITCPServiceCallback;
import com.zaltavan.flock.internal.Tools;

import java.util.List;

/**
 * Client for the background service: it starts and binds to the service, then forwards calls and
 * relays events through the listener on the creating thread.
 */
public class Flock {

	public static final int REQUEST_MATCHMAKING = 10;
	public static final int REQUEST_CANCEL_MATCHMAKING = 11;
	public static final int REQUEST_QUIT = 2;
	
	
	public interface FlockEngineConnectedListener {
		public void onEngineConnected();
	}

	public interface FlockEventListener {
		public void onFlockEvent(FlockEvent status, int sender_id,
				String data_string);

	}

	private ITCPService mBoundService;
	private Context mContext;
	private String PACKAGE_ID;
	private String SERVICE_ID;
	private String DEV_ID; // Not yet in use
	private int userId;

	private final String TAG = "Flock";

	private FlockEventListener mStatusUpdateListener = null;
	private FlockEngineConnectedListener callbackWhenBound = null;

	private int logLevel = 0;
	/**
	 * Created on the constructing thread, so sendStatus delivers events on that thread's looper.
	 */
	private Handler mHandler = new Handler();

	private Boolean mBoundToService = false;
	private boolean mBindingHeld = false;
	private int mCallbackId = 0;

	private void sendStatus(final FlockEvent status, final String msg) {
		sendStatus(status, msg, -1);
	}

	private void sendStatus(final FlockEvent status, final String msg,
			final int senderId) {

		// Service callbacks arrive on a binder thread; posting moves listener calls onto
		// mHandler's thread.
		mHandler.post(new Runnable() {

			public void run() {
				if (mStatusUpdateListener != null) {
					mStatusUpdateListener.onFlockEvent(status, senderId, msg);
				} else {
					Tools.logError(TAG,
							"Couldn't send event, no onFlockEvent listener set");
				}
			}

		});
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Cleared first so calls made before a callback id is granted see the service as
			// unbound.
			mBoundToService = false;
			mBoundService = ITCPService.Stub.asInterface(service);

			try {
				mCallbackId = mBoundService.registerCallback(mCallback);
				// A callback id of 0 or less is taken as a failed registration and leaves the
				// instance unbound.
				if (mCallbackId > 0) {
					mBoundToService = true;
					if (callbackWhenBound != null)
						callbackWhenBound.onEngineConnected();
				} else {
					Tools.logError(TAG, "ERROR: Callback register failed!");
				}
			} catch (RemoteException e) {
				Tools
						.logError(
								TAG,
								"ERROR: Connecting to interface of service failed (RemoteException). Service may have died before connecting.");
				e.printStackTrace();
			}
		};

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mBoundService = null;
			mBoundToService = false;
			mCallbackId = 0;
		};
	};

	private ITCPServiceCallback mCallback = new ITCPServiceCallback.Stub() {

		@Override
		public void statusReceived(int status, String data, int sender_id)
				throws RemoteException {
			// The service sends events as ordinal numbers, so FlockEvent's constant order must
			// match the service; out-of-range values are dropped.
			if (status < 0 || status >= FlockEvent.values().length) {
				Tools.logError(TAG, "Error: Status " + status
						+ " not in FlockEvent");
				return;
			}
			sendStatus(FlockEvent.values()[status], data, sender_id);
		}

	};

	public Flock(Context context, FlockEngineConnectedListener connectedListener) {

		mContext = context;
		callbackWhenBound = connectedListener;
		// When the manifest check fails, the service is never started or bound, so every call
		// later reports not bound.
		boolean all_set = setSystemInfo();

		if (all_set) {

			// Start the service so that it won't be destroyed when the last
			// binding goes away
			Intent si = new Intent(SERVICE_ID);
			si.setPackage(PACKAGE_ID);
			// Starting as well as binding keeps the service alive after unbind().
			mContext.startService(si);
			// Bind to the service to establish solid connection and listen to
			// callbacks
			mContext.bindService(si, mConnection, Context.BIND_AUTO_CREATE);
			mBindingHeld = true;
		}

	}

	public Flock(Context context) {
		this(context, null);
	}

	private boolean setSystemInfo() {
		PACKAGE_ID = mContext.getApplicationContext().getPackageName();
		SERVICE_ID = PACKAGE_ID + ".BackgroundService";
		boolean all_set = true;

		PackageManager pm = mContext.getPackageManager();

		// Check that the background service and its intent filter are declared in the manifest
		try {
			pm.getServiceInfo(new ComponentName(PACKAGE_ID,
					"com.zaltavan.flock.internal.BackgroundService"), 0);
			List<ResolveInfo> l = pm.queryIntentServices(
					new Intent(SERVICE_ID), PackageManager.GET_INTENT_FILTERS);

			// The component can exist while the action intent resolves to nothing, which would
			// make the bind silently fail.
			if (l.size() == 0) {
				Tools
						.logError(
								TAG,
								"ERROR: Intent filter not found in AndroidManifest.xml inside <service> declaration. Required:");
				Tools
						.log(TAG,
								"       <service android:name=\"com.zaltavan.flock.internal.BackgroundService\">");
				Tools.log(TAG, "           <intent-filter>");
				Tools.log(TAG, "               <action android:name=\""
						+ SERVICE_ID + "\" />");
				Tools.log(TAG, "           </intent-filter>");
				Tools.log(TAG, "       </service>");
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Tools
					.logError(
							TAG,
							"ERROR: No service definition in AndroidManifest.xml within <application> tag. Required:");
			Tools
					.log(TAG,
							"       <service android:name=\"com.zaltavan.flock.internal.BackgroundService\">");
			Tools.log(TAG, "           <intent-filter>");
			Tools.log(TAG, "               <action android:name=\""
					+ SERVICE_ID + "\" />");
			Tools.log(TAG, "           </intent-filter>");
			Tools.log(TAG, "       </service>");
			return false;
		}

		// Test for internet connection permissions
		if (pm.checkPermission(android.Manifest.permission.INTERNET,
				PACKAGE_ID) == PackageManager.PERMISSION_DENIED) {
			all_set = false;
			Tools
					.logError(TAG,
							"ERROR: PERMISSION_INTERNET is missing in AndroidManifest.xml. Please set:");
			Tools
					.logError(
							TAG,
							"Example:     <uses-permission android:name=\"android.permission.INTERNET\"></uses-permission>");

		} else {
			all_set = true;
		}

		return all_set;
	}

	public void unbind() {

		// Unbinding twice would throw, so the flags guard it and are cleared first. The binding
		// is released even when the service died or refused the callback.
		if (mBoundToService) {
			mBoundToService = false;
			try {
				mBoundService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (mBindingHeld) {
			mBindingHeld = false;
			mContext.unbindService(mConnection);
		}
	}

	/**
	 * Asks the background service to prioritize this instance's callback for
	 * delivering flock events. Call this in onResume().
	 * 
	 * @return the background service's answer, false if not bound to it
	 */
	public boolean prioritizeActivity() {
		if (mBoundToService) {
			try {
				return mBoundService.prioritizeCallback(mCallbackId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public void setOnEventListener(FlockEventListener listener) {
		mStatusUpdateListener = listener;

	}

	public String getOpponentInfo(String key) {
		if (mBoundToService) {
			try {
				return mBoundService.getOpponentInfo(key);

			} catch (RemoteException e) {
				e.printStackTrace();

			}
		} else {
			Tools.logError("Flock", "getOpponentUserName: "
					+ "not bound to service");
		}

		return null;
	}

	public boolean isConnected() {

		if (mBoundToService) {
			try {
				return mBoundService.isConnected();

			} catch (RemoteException e) {
				e.printStackTrace();

			}
		} else {
			Tools.logError("Flock", "isConnected: " + "not bound to service");
		}

		return false;

	}

	/**
	 * Needs to be called so that the user gets connected to the flock server
	 * and allows to communicate with other instances of the API-user
	 * 
	 * @param host
	 *            flock server host
	 * @param port
	 *            flock server port
	 * @return true if a connection attempt was started
	 */
	public boolean connect(String host, int port) {

		if (!mBoundToService) {
			Tools
					.logError(TAG,
							"Critical Error: Not bound to background service! For connecting, please wait until onEngineConnected() (shortly after onResume()), which signals that we are connected to the background service.");
			return false;

		}

		try {
			if (!mBoundService.isConnected() && !mBoundService.isConnecting()) {
				Tools.log(TAG, "Connecting to " + host + ":" + port);
				mBoundService.connect(host, port);
				return true;
			} else {
				Tools.log(TAG, "Already connected to flock server.");
			}
		} catch (RemoteException e) {
			Tools.logError(TAG, "Could not query background service. "
					+ "Error Stack:");
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sets the matchmaking information. Call before joinGame(). Opponents are
	 * searched among minors for users under 18 and among adults otherwise.
	 * 
	 * @param username
	 *            Own username
	 * @param own_gender
	 *            own gender
	 * @param own_age
	 *            own age
	 * @param other_gender
	 *            wanted opponent gender
	 * @return false if the background service could not be queried
	 */
	public boolean setMatchInfo(String username, int own_gender, int own_age,
			int other_gender) {

		int other_age_start;
		int other_age_end;

		// Age bands: own_age 17 gives opponents 0 to 17, own_age 18 gives 18 to 200.
		if (own_age < 18) {
			other_age_start = 0;
			other_age_end = 17;
		} else {
			other_age_start = 18;
			other_age_end = 200;
		}

		boolean boolReturnValue = true;

		if (!mBoundToService) return false;
		try {
			mBoundService.setMatchInfos(PACKAGE_ID, username, own_gender,
					own_age, other_gender, other_age_start, other_age_end);

		} catch (RemoteException e) {
			Tools.logError(TAG, "Could not query background service. "
					+ "Error Stack:");
			e.printStackTrace();
			boolReturnValue = false;
		}
		return boolReturnValue;
	}

	/**
	 * Starts matchmaking.
	 * 
	 * @return false if the background service could not be queried
	 */
	public boolean joinGame() {
		boolean boolReturnValue = true;
		if (!mBoundToService) return false;
		try {
			mBoundService.joinGame();
		} catch (RemoteException e) {
			Tools.logError(TAG, "Could not query background service. "
					+ "Error Stack:");
			e.printStackTrace();
			boolReturnValue = false;
		}
		return boolReturnValue;
	}

	/**
	 * Cancels an already started matchmaking.
	 */
	public boolean cancelJoinGame() {
		boolean boolReturnValue = true;
		if (!mBoundToService) return false;
		try {
			mBoundService.cancelJoinGame();
		} catch (RemoteException e) {
			Tools.logError(TAG, "Could not query background service. "
					+ "Error Stack:");
			e.printStackTrace();
			boolReturnValue = false;
		}
		return boolReturnValue;
	}

	/**
	 * Finishes the game with an intentional quit
	 * 
	 * @return false if the background service could not be queried
	 */
	public boolean quitGame() {
		boolean boolReturnValue = true;
		if (!mBoundToService) return false;
		try {
			mBoundService.quitGame();
		} catch (RemoteException e) {
			Tools.logError(TAG, "Could not query background service. "
					+ "Error Stack:");
			e.printStackTrace();
			boolReturnValue = false;
		}
		return boolReturnValue;
	}

	/**
	 * Leaves the flock server and ends the game. Does NOT unbind from
	 * background service. If you want to disconnect from background service,
	 * use unbind(). If you want to connect again, use connect().
	 */
	public void disconnect() {
		// userId is never assigned elsewhere, so it reads 0 before the first disconnect() and -1
		// after.
		userId = -1;
		if (mBoundToService) {
			try {
				mBoundService.disconnect();
			} catch (RemoteException e) {
				Tools.logError(TAG, "Could not query background service. "
						+ "Error Stack:");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gets the local userId.
	 * 
	 * @return the userId, -1 after disconnect()
	 */
	public int getLocalUserId() {
		return (userId);
	}

	/** @param data the game state to send */
	public boolean sendGameState(String data) {
		
		if(mBoundToService) {
			try {
				return mBoundService.sendGameState(data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/** @param timeout_seconds turn timeout in seconds */
	public void startTurn(int timeout_seconds) {

		if (mBoundToService) {
			try {
				mBoundService.startTurn(timeout_seconds);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/** Ends the own turn. */
	public void endTurn() {
		if (mBoundToService) {
			try {
				mBoundService.endTurn();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** @param data the chat message to send */
	public boolean sendChatMessage(String data) {
		
		if(mBoundToService) {
			try {
				return mBoundService.sendChatmessage(data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	

	public String getLastUsedFmsInstance() {
		String fmsInstance = null;
		if(mBoundToService) {
			try {
				fmsInstance = mBoundService.getLastUsedFmsInstance();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return fmsInstance;
	}
}
