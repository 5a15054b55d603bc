package com.quanoria.uv.chunk;

/**
 * Bytes that the dispatcher hands back to the peer on its request: the answer to the server's
 * SWF verification request.
 */
public final class ChunkReader {
	private final byte[] bytes;

	public ChunkReader(final byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes.clone();
	}
}
