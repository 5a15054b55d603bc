package com.quanoria.io;

import java.io.OutputStream;

/**
 * Writes into a fixed array from a start position; writing past its end throws
 * IndexOutOfBoundsException, so the caller can retry with a larger one.
 */
public final class ByteArrayOutputStream extends OutputStream {
	/**
	 * Written in place and never grown.
	 */
	private final byte[] buffer;
	private final int start;
	private int position;

	public ByteArrayOutputStream(final byte[] buffer) {
		this(buffer, 0);
	}

	public ByteArrayOutputStream(final byte[] buffer, final int start) {
		this.buffer = buffer;
		this.start = start;
		this.position = start;
	}

	@Override
	public void write(final int b) {
		// Checked before writing, so a failed write leaves position unchanged.
		if (position >= buffer.length) {
			throw new IndexOutOfBoundsException("Buffer full: " + buffer.length);
		}
		buffer[position++] = (byte) b;
	}

	@Override
	public void write(final byte[] b, final int off, final int len) {
		// A write that doesn't fit copies nothing: with length 10, position 8 and len 3 it throws.
		if (position + len > buffer.length) {
			throw new IndexOutOfBoundsException("Buffer full: " + buffer.length);
		}
		System.arraycopy(b, off, buffer, position, len);
		position += len;
	}

	/** The bytes written so far, from the start position. */
	public ByteArray getArray() {
		// The window shares the buffer and is not a copy.
		return new ByteArray(buffer, start, position - start);
	}

	public int getWritten() {
		return position - start;
	}
}
