/*
 * Receives system broadcasts about connectivity and package add, replace and remove events,
 * records the connectivity flag, and hands each event to registered listeners through a Handler.
 * onReceive posts a Message whose what is the event code and whose arg1 is the connection flag or
 * the package uid; BroadcastHandler then calls the matching BroadcastListener method on every
 * listener. getPreferredFilter covers only screen-off and connectivity actions, and screen-off
 * matches no branch in onReceive, so it is ignored.
 */
package com.zaltavan.clay.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.zaltavan.clay.utils.Log;

import java.util.HashSet;
import java.util.Set;

public class BroadcastReceiver extends android.content.BroadcastReceiver {

	private static final String TAG = "BroadcastReceiver";
	
	private boolean hasConnectivity = false;
	
	/**
	 * A Handler built without a Looper binds to the Looper of the thread that constructs this
	 * receiver, so listener callbacks run on that thread rather than inside onReceive.
	 */
	private Handler broadcastHandler = new BroadcastHandler();

	/**
	 * Being a HashSet, adding the same listener twice registers it once, and the order in which
	 * listeners are notified is not defined.
	 */
	private Set<BroadcastListener> broadcastListeners = new HashSet<BroadcastListener>();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "onReceive("+context+", "+intent+")");
		
		final String action = intent.getAction();
		
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			// The extra defaults to false, so a connectivity broadcast that omits it is treated as
			// connected.
			hasConnectivity = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			
			// arg1 carries the new connectivity state as 1 (connected) or 0
			final Message msg = broadcastHandler.obtainMessage(BroadcastHandler.MESSAGE_CONNECTIVITY_CHANGED, hasConnectivity ? 1 : 0, 0);
			broadcastHandler.sendMessage(msg);

			if (!hasConnectivity) {
				Log.w(TAG, "Connectivity has changed!  No connection available!");
			} else {
				Log.v(TAG, "Just regained network connectivity");
			}
		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			// The uid defaults to 0 when the intent carries no EXTRA_UID.
			final Message msg = broadcastHandler.obtainMessage(BroadcastHandler.MESSAGE_PACKAGE_REPLACED, intent.getIntExtra(Intent.EXTRA_UID, 0), 0);
			broadcastHandler.sendMessage(msg);
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			final Message msg = broadcastHandler.obtainMessage(BroadcastHandler.MESSAGE_PACKAGE_ADDED, intent.getIntExtra(Intent.EXTRA_UID, 0), 0);
			broadcastHandler.sendMessage(msg);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			Log.v(TAG, "Package removed; "+intent.toString());
			final Message msg = broadcastHandler.obtainMessage(BroadcastHandler.MESSAGE_PACKAGE_REMOVED, intent.getIntExtra(Intent.EXTRA_UID, 0), 0);
			broadcastHandler.sendMessage(msg);
		}
	}
	
	public void addListener(BroadcastListener listener) {
		broadcastListeners.add(listener);
	}
	
	public void removeListener(BroadcastListener listener) {
		broadcastListeners.remove(listener);
	}
	
	private class BroadcastHandler extends Handler {
		
		protected static final int MESSAGE_CONNECTIVITY_CHANGED = 0;
		protected static final int MESSAGE_PACKAGE_ADDED = 1;
		protected static final int MESSAGE_PACKAGE_REPLACED = 2;
		protected static final int MESSAGE_PACKAGE_REMOVED = 3;

		@Override
		public void handleMessage(Message msg) {
			// The set is copied when the message is handled, not when it was sent, so listeners
			// added or removed in between change who is notified; a callback that adds or removes
			// one changes the set, not this copy.
			final Set<BroadcastListener> listeners = new HashSet<BroadcastListener>(broadcastListeners);
			// With no listeners the message is dropped before the switch.
			if (listeners == null || listeners.size() == 0) return;

			// A what value matching no case is ignored.
			switch (msg.what) {
			case MESSAGE_CONNECTIVITY_CHANGED:
				for (BroadcastListener listener : listeners) {
					listener.onConnectivityChanged(msg.arg1 == 1);
				}
				break;
			case MESSAGE_PACKAGE_ADDED:
				for (BroadcastListener listener : listeners) {
					listener.onPackageAdded(msg.arg1);
				}
				break;
			case MESSAGE_PACKAGE_REPLACED:
				for (BroadcastListener listener : listeners) {
					listener.onPackageReplaced(msg.arg1);
				}
				break;
			case MESSAGE_PACKAGE_REMOVED:
				for (BroadcastListener listener : listeners) {
					listener.onPackageRemoved(msg.arg1);
				}
				break;
			}
		}
	}
	
	/**
	 * Reflects only the latest connectivity broadcast received, and is false until the first one
	 * arrives.
	 */
	public boolean hasConnectivity() {
		return hasConnectivity;
	}
	
	public static IntentFilter getPreferredFilter() {
		final IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		return f;
	}
	
	
	/**
	 * Package callbacks receive the EXTRA_UID value, or 0 when it was absent.
	 */
	public interface BroadcastListener {
		public void onConnectivityChanged(boolean hasConnectivity);
		public void onPackageRemoved(int uid);
		public void onPackageAdded(int uid);
		public void onPackageReplaced(int uid);
	}

}
