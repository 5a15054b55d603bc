package com.quanoria.io;

/**
 * A window on a byte array: the bytes from offset to offset + length.
 */
public final class ByteArray {
	public byte[] array;
	public int offset;
	public int length;

	public ByteArray(final int capacity) {
		this(new byte[capacity]);
	}

	public ByteArray(final byte[] array) {
		this(array, 0, array.length);
	}

	/**
	 * The array is kept, not copied, so later changes to it show through the window.
	 */
	public ByteArray(final byte[] array, final int offset, final int length) {
		this.array = array;
		this.offset = offset;
		this.length = length;
	}

	/** The bytes of the window as a new array. */
	public byte[] toByteArray() {
		// The copy doesn't change when the array does.
		final byte[] copy = new byte[length];
		System.arraycopy(array, offset, copy, 0, length);
		return copy;
	}
}
