package com.quanoria.io;

import com.quanoria.crypto.StreamCipher;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes every byte written through a cipher before the wrapped stream, the counterpart of
 * FilteredInputStream.
 */
public final class FilteredOutputStream extends OutputStream {
	private final OutputStream os;
	private final StreamCipher filter;

	public FilteredOutputStream(final OutputStream os, final StreamCipher filter) {
		this.os = os;
		this.filter = filter;
	}

	@Override
	public void write(final int b) throws IOException {
		// A null filter passes bytes through unchanged.
		os.write(filter == null ? b : filter.processByte((byte) b));
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		if (filter == null) {
			os.write(b, off, len);
		} else {
			// The output goes to a new array, so the caller's buffer is left as it was.
			final byte[] out = new byte[len];
			// The cipher keeps its state between calls, so bytes must pass through it in the order
			// written.
			filter.processBytes(b, off, out, 0, len);
			os.write(out, 0, len);
		}
	}

	@Override
	public void flush() throws IOException {
		os.flush();
	}

	@Override
	public void close() throws IOException {
		os.close();
	}
}
