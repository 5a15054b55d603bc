package com.quanoria.uv.protocol;

import com.quanoria.io.ByteArray;

/** One message of the protocol layer: its type and body, on a message stream, at a time. */
public class Packet {
	public final int streamId;
	public final int timestamp;
	public final byte type;
	public final ByteArray data;

	public Packet(final int streamId, final int timestamp, final byte type, final ByteArray data) {
		this.streamId = streamId;
		this.timestamp = timestamp;
		this.type = type;
		this.data = data;
	}
}
