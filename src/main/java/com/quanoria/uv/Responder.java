package com.quanoria.uv;

import java.util.Map;

/**
 * Receives the answer to a call: the server's result, or the status it sent in its place.
 */
public interface Responder {
	/**
	 * Called with the server's result. When the server answers with a status, onStatus is called
	 * instead.
	 */
	void onResult(Object result);

	void onStatus(Map<String, Object> status);
}
