package com.quanoria.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes from the wrapped stream; available() is the part of that
 * limit not yet read, so a reader takes one message body and leaves the rest.
 */
public final class BoundedInputStream extends InputStream {
	private final InputStream in;
	private int remaining;

	public BoundedInputStream(final InputStream in, final int limit) {
		this.in = in;
		this.remaining = limit;
	}

	@Override
	public int available() {
		return remaining;
	}

	@Override
	public int read() throws IOException {
		// Once the limit is used up this returns -1, even if the wrapped stream has more.
		if (remaining <= 0) {
			return -1;
		}
		final int b = in.read();
		// End of stream (-1) leaves the limit untouched.
		if (b >= 0) {
			remaining--;
		}
		return b;
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		// Never asks for more than remains, so the next message's bytes stay unread.
		final int n = in.read(b, off, Math.min(len, remaining));
		if (n > 0) {
			remaining -= n;
		}
		return n;
	}

	@Override
	public long skip(final long n) throws IOException {
		final long skipped = in.skip(Math.min(n, remaining));
		// skipped is at most remaining, so it fits in an int.
		remaining -= (int) skipped;
		return skipped;
	}
}
