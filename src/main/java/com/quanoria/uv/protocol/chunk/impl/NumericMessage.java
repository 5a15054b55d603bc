package com.quanoria.uv.protocol.chunk.impl;

import com.quanoria.uv.frame.Frame;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A control message whose body is one 4-byte big-endian number: chunk size, acknowledgement,
 * window size or, with its limit type byte, peer bandwidth (type 6).
 */
public final class NumericMessage extends Frame {
	public final int value;

	public NumericMessage(final Header header, final int value) {
		super(header);
		this.value = value;
		this.header.messageLength = getLength();
	}

	@Override
	public int getLength() {
		// Type 6 is the only one with a fifth byte; every other type is the 4-byte value alone.
		return header.messageTypeId == 6 ? 5 : 4;
	}

	@Override
	public int writeTo(final OutputStream o, final int filled, final int amount) throws IOException {
		// The fifth byte is always 2, the limit type, and is only reached when getLength is 5.
		final byte[] body = { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value, 2 };
		final int length = Math.min(getLength() - filled, amount);
		o.write(body, filled, length);
		return length;
	}
}
