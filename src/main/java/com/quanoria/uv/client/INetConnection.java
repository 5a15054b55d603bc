package com.quanoria.uv.client;

import com.quanoria.uv.Responder;

import java.util.Map;

/**
 * A connection to an RTMP server application, over which both sides call each other's methods.
 */
public interface INetConnection {
	/** Told of the connection's status and of its errors. */
	interface IListener {
		/**
		 * Errors raised on the connection's own threads, such as a failing client method or a
		 * transport fault.
		 */
		void onAsyncError(INetConnection source, String message, Exception e);

		void onIOError(INetConnection source, String message);

		/** info holds at least "code" (such as NetConnection.Connect.Success), "level" and "description". */
		void onNetStatus(INetConnection source, Map<String, Object> info);

		void onSecurityError(INetConnection source, String message);
	}

	/** Calls a method of the server application; a null responder wants no answer. */
	void call(String method, Responder responder, Object... args);

	void close();
}
