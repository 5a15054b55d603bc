package com.quanoria.crypto;

/**
 * A stream cipher that transforms bytes one by one, keeping its state between calls.
 */
public interface StreamCipher {
	/**
	 * Returns the transformed byte and advances the cipher's state by one byte.
	 */
	byte processByte(byte in);

	void processBytes(byte[] in, int inOff, byte[] out, int outOff, int len);

	/** The same as processBytes. */
	void process(byte[] in, int inOff, byte[] out, int outOff, int len);
}
