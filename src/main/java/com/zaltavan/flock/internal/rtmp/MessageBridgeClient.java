/*
 * Adapts named method calls into numeric events for one BackgroundService.FmsEventListener, each
 * event carrying an optional string argument. The constructor stores a NetConnection and the
 * listener, and most public methods pass straight through to onFMSEvent, while debug and the timer
 * start and stop methods only log. close and farUserDisconnect also close the connection after
 * notifying. The event codes share one number space with NetConnStatusListener, whose
 * EVENT_CONNECTION_CLOSED (3) fills the gap between 2 and 4 here.
 */
package com.zaltavan.flock.internal.rtmp;

import com.zaltavan.flock.internal.BackgroundService;
import com.zaltavan.flock.internal.Tools;
import com.quanoria.uv.client.NetConnection;

import java.util.Map;

public class MessageBridgeClient {
	
	public static final int EVENT_PEER_CONNECTED = 1;
	public static final int EVENT_PEER_DISCONNECTED = 2;
	public static final int EVENT_RECEIVED_PLAYERNUM = 4;
	public static final int EVENT_RECEIVED_MESSAGE_FROM_OPPONENT = 5;
	public static final int EVENT_FARUSER_DISCONNECTED = 6;
	public static final int EVENT_TURNEXPIRED = 10;
	
	public static final String MESSAGE_TURNTIMER_START = "GameTimer_startTurn";
	public static final String MESSAGE_TURNTIMER_END = "GameTimer_endTurn";
	
	private static final String TAG = "MessageBridgeClient";

	private NetConnection nc;
	
	private BackgroundService.FmsEventListener cb = null;
	
	public MessageBridgeClient(NetConnection nc, BackgroundService.FmsEventListener cb) {
		this.nc = nc;
		this.cb = cb;
	}
	
	public void peerConnected(int count) {
		cb.onFMSEvent(EVENT_PEER_CONNECTED, String.valueOf(count));
	}
	
	public void peerDisconnected(String user, String playerNum) {
		cb.onFMSEvent(EVENT_PEER_DISCONNECTED, playerNum);
	}
	
	public void close() {
		// The listener is told before nc.close() runs, not after.
		cb.onFMSEvent(NetConnStatusListener.EVENT_CONNECTION_CLOSED, null);
		nc.close();
	}
	
	public void debug(String message) {
		Tools.log(TAG, "debug: " + message);
	}
	
	public void receiveMessage(Map<String, Object> message) {
		Tools.log(TAG, "receiveMessage: " + message);
		
		@SuppressWarnings("unchecked")
		Map<String, Object> m = (Map<String, Object>) message.get("message");
		
		if (m != null && m.containsKey("playerNum")) {
			cb.onFMSEvent(EVENT_RECEIVED_PLAYERNUM, String.valueOf(m.get("playerNum")));
		}
	}
	
	public void receiveMessageFromOpponent(String message) {
		cb.onFMSEvent(EVENT_RECEIVED_MESSAGE_FROM_OPPONENT, message);
	}
	
	public void GameTimer_startTimer(Map<String, Integer> msg) {
		Tools.log(TAG, "GameTimer_startTimer: " + msg.toString());
	}
	
	public void GameTimer_stopTimer(Map<String, Integer> msg) {
		Tools.log(TAG, "GameTimer_stopTimer: " + msg);
	}
	
	public void GameTimer_turnExpired(Map<String, Integer> msg) {
		Tools.log(TAG, "GameTimer_turnExpired: " + msg);
		cb.onFMSEvent(EVENT_TURNEXPIRED, null);
	}
	
	public void farUserDisconnect() {
		cb.onFMSEvent(EVENT_FARUSER_DISCONNECTED, null);
		nc.close();
	}
}
