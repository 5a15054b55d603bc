/*
 * Wraps an input stream and runs the bytes it reads through an optional StreamCipher, rewriting
 * them in place. The cipher can be given at construction or set later with setFilter. With no
 * cipher set, data passes through unchanged. Because the cipher keeps position state, skip feeds
 * it one byte per skipped byte so it stays aligned with the stream.
 */
package com.quanoria.io;

import com.quanoria.crypto.StreamCipher;

import java.io.IOException;
import java.io.InputStream;

public final class FilteredInputStream extends InputStream {

	private final InputStream is;
	private StreamCipher filter = null;

	public FilteredInputStream(final InputStream is) {
		this.is = is;
	}

	public FilteredInputStream(final InputStream is, final StreamCipher filter) {
		this.is = is;
		this.filter = filter;
	}

	public void setFilter(final StreamCipher filter) {
		this.filter = filter;
	}

	@Override
	public int available() throws IOException {
		return is.available();
	}

	@Override
	public void close() throws IOException {
		is.close();
	}

	@Override
	public int read() throws IOException {
		final int b = is.read();

		// End of stream stays -1. Cipher output is masked to 0..255, so a result of (byte) 0x80 is
		// returned as 128.
		return b < 0 || filter == null ? b : filter.processByte((byte) b) & 0xFF;
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		final int n = is.read(b, off, len);

		if (filter != null && n > 0) {
			filter.processBytes(b, off, b, off, n);
		}

		return n;
	}

	@Override
	public long skip(final long n) throws IOException {
		// Skipping is capped at available(), so when nothing is buffered this returns 0 and leaves
		// the filter untouched.
		final long m = Math.min(n, available());

		if (0 >= m) {
			return 0;
		}

		final long skipped = is.skip(m);

		// Advance the filter state over the bytes actually skipped
		if (filter != null) {
			for (long i = 0; i < skipped; i++) {
				filter.processByte((byte) 0);
			}
		}

		return skipped;
	}
}
