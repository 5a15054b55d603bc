package com.quanoria.uv.session;

/** A client's session with a server application. */
public interface Session {
	/**
	 * The contract sets no format or uniqueness for the id.
	 */
	String getId();
}
