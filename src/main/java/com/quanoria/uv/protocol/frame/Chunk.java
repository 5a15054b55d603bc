package com.quanoria.uv.protocol.frame;

/** A chunk of a protocol message: up to three values and three byte blocks. */
public final class Chunk {
	/**
	 * No checks are made; unset values stay 0 and unset arrays stay null.
	 */
	public int first;
	public int second;
	public int third;
	public byte[] firstArray;
	public byte[] secondArray;
	public byte[] thirdArray;
}
