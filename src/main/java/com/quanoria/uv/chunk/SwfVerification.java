package com.quanoria.uv.chunk;

/**
 * Bytes that the dispatcher hands back to the peer on its request: the answer to the server's
 * SWF verification request.
 */
public final class SwfVerification {
	private final byte[] bytes;

	public SwfVerification(final byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		// Callers get a copy, so changing it leaves the held bytes unchanged.
		return bytes.clone();
	}
}
