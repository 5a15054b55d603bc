package com.quanoria.uv.chunk;

import com.quanoria.uv.frame.Frame.Header;

/** Chunk arithmetic. */
public final class Chunks {
	private Chunks() {
	}

	/** The payload of a message's first chunk: the whole message, at most one chunk size. */
	public static int chunkLength(final Header header, final int chunkSize) {
		// For example, a 300-byte message with a chunk size of 128 gives 128.
		return Math.min(header.messageLength, chunkSize);
	}
}
