package com.quanoria.io;

/**
 * Reads the bytes of an array from offset to offset + length; available() is what is left.
 */
public final class ByteArrayInputStream extends java.io.ByteArrayInputStream {
	/**
	 * Reading stops at offset + length, or at the end of the buffer if that comes first.
	 */
	public ByteArrayInputStream(final byte[] buffer, final int offset, final int length) {
		super(buffer, offset, length);
	}
}
