package com.quanoria.uv;

/**
 * A snapshot of a connection's protocol layer: the peer, and the packets and bytes that went
 * through it.
 */
public final class ProtocolLayerInfo {
	public final String host;
	public final int port;
	public final long timestamp;
	public final int readPackets;
	public final int writtenPackets;
	public final long readBytes;
	public final long writtenBytes;
	public final long transportReadBytes;
	public final long transportWrittenBytes;

	public ProtocolLayerInfo(final String host, final int port, final int readPackets, final int writtenPackets) {
		// Both byte counters are 0.
		this(host, port, readPackets, writtenPackets, 0, 0);
	}

	/** queuedBytes are the bytes waiting to be sent, sentBytes those the transport sent. */
	public ProtocolLayerInfo(final String host, final int port, final int readPackets, final int writtenPackets,
			final long queuedBytes, final long sentBytes) {
		this.host = host;
		this.port = port;
		// The time of construction, in milliseconds since the epoch.
		this.timestamp = System.currentTimeMillis();
		this.readPackets = readPackets;
		this.writtenPackets = writtenPackets;
		// Both constructors leave the read counters at 0.
		this.readBytes = 0;
		this.writtenBytes = queuedBytes;
		this.transportReadBytes = 0;
		this.transportWrittenBytes = sentBytes;
	}
}
