/*
 * Reacts to status callbacks from an INetConnection. On a successful connect it calls the remote
 * gameConnect procedure, and on a failed or rejected connect it reports EVENT_CONNECTION_CLOSED to
 * the listener. Security, I/O and async errors, and any other status code, are only logged.
 */
package com.zaltavan.flock.internal.rtmp;

import android.util.Log;

import com.zaltavan.flock.internal.BackgroundService;
import com.quanoria.uv.client.INetConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Status listener for the network connection. This listener will dispatch
 * notifications to the further upstream event listener (Android listener)
 * about the network connection events.</p>
 * */
public class NetConnStatusListener implements INetConnection.IListener {
    
    public static final int EVENT_CONNECTION_CLOSED = 3;
    
	private static final String MESSAGE_GAMECONNECT = "gameConnect";
	
	private BackgroundService.FmsEventListener cb = null;
	
	public NetConnStatusListener(BackgroundService.FmsEventListener cb) {
		this.cb = cb;
	}
	
	private void log(final String msg) {
		Log.d("NetConnStatusListener", msg);
	}

	@Override
	public void onSecurityError(INetConnection nc, String message) {
		log("onSecurityError");
	}

	@Override
	public void onNetStatus(INetConnection nc, Map<String, Object> info) {
		// The code entry must be a String or absent; any other type throws ClassCastException
		// before anything is logged.
		String code = (String) info.get("code");
		log("onNetStatus : " + code);
		log("details: " + info.toString());
		
		if ("NetConnection.Connect.Success".equals(code)) {
			Map<String, Object> param = new HashMap<String, Object>();
		    // The argument map holds an empty map under message, and null goes as the second
		    // argument of call.
		    param.put("message", new HashMap<String, Object>());
		    nc.call(MESSAGE_GAMECONNECT, null, param);     
			
		} else if ("NetConnection.Connect.Failed".equals(code)) {
		    nc.close();
			log("NetConnection.CONNECT_FAILED");
			cb.onFMSEvent(EVENT_CONNECTION_CLOSED, null);
		    
		} else if ("NetConnection.Connect.Rejected".equals(code)) {
			log("NetConnection.CONNECT_REJECTED -- FMS Server Error");
			cb.onFMSEvent(EVENT_CONNECTION_CLOSED, null);
		}
	}

	@Override
	public void onIOError(INetConnection nc, String message) {
		log("onIOError: " + message);
	}

	@Override
	public void onAsyncError(INetConnection nc, String message,
			Exception exception) {
		log("onAsyncError: " + message + "/" + exception);
	}
}
