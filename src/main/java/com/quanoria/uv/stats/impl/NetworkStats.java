package com.quanoria.uv.stats.impl;

import com.quanoria.uv.stats.ConnectionStats;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts a connection's traffic through the streams it wraps: metered streams count bytes, timed
 * streams also stamp the time of the last read or write.
 */
public class NetworkStats implements ConnectionStats {
	/**
	 * Both times start at construction, so a new connection never looks idle since the epoch.
	 */
	private volatile long lastReadTime = System.currentTimeMillis();
	private volatile long lastWriteTime = System.currentTimeMillis();
	private volatile long sentBytes;
	private volatile long receivedBytes;
	/**
	 * Copy-on-write, so addListener can run while a record call is walking the list.
	 */
	private final CopyOnWriteArrayList<StatsListener> listeners = new CopyOnWriteArrayList<StatsListener>();
	private String host;
	private int port;

	public void setPeer(final String host, final int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Synchronized because += on a volatile long is not atomic. Listeners run under this lock, so
	 * a slow listener delays both directions. Zero and -1, the end-of-stream result, are ignored.
	 */
	public synchronized void recordReceived(final int length) {
		if (length > 0) {
			receivedBytes += length;
			lastReadTime = System.currentTimeMillis();
			for (StatsListener l : listeners) {
				l.onRead(length);
			}
		}
	}

	public synchronized void recordSent(final int length) {
		if (length > 0) {
			sentBytes += length;
			lastWriteTime = System.currentTimeMillis();
			for (StatsListener l : listeners) {
				l.onWrite(length);
			}
		}
	}

	@Override
	public long getLastReadTime() {
		return lastReadTime;
	}

	@Override
	public long getLastWriteTime() {
		return lastWriteTime;
	}

	@Override
	public long getSentBytes() {
		return sentBytes;
	}

	@Override
	public long getReceivedBytes() {
		return receivedBytes;
	}

	/** Writes go straight to the socket, so nothing waits in this layer. */
	@Override
	public long getQueuedBytes() {
		return 0;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public void addListener(final StatsListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	/**
	 * This is an inner class, so each stream feeds the NetworkStats instance that created it.
	 */
	public class MeteredInputStream extends FilterInputStream {
		public MeteredInputStream(final InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			final int b = super.read();
			// -1 at end of stream is not counted.
			if (b >= 0) {
				recordReceived(1);
			}
			return b;
		}

		@Override
		public int read(final byte[] b, final int off, final int len) throws IOException {
			final int n = super.read(b, off, len);
			// n is -1 at end of stream; recordReceived drops it.
			recordReceived(n);
			return n;
		}
	}

	public class MeteredOutputStream extends FilterOutputStream {
		public MeteredOutputStream(final OutputStream out) {
			super(out);
		}

		@Override
		public void write(final int b) throws IOException {
			out.write(b);
			recordSent(1);
		}

		@Override
		public void write(final byte[] b, final int off, final int len) throws IOException {
			// Bytes are counted only after the write returns, so a write that throws leaves the
			// totals unchanged.
			out.write(b, off, len);
			recordSent(len);
		}
	}

	/** Metered, and also stamps each read as activity even when it returns nothing. */
	public class TimedInputStream extends MeteredInputStream {
		public TimedInputStream(final InputStream in) {
			super(in);
		}

		@Override
		public int read(final byte[] b, final int off, final int len) throws IOException {
			// The time is stamped before reading, so it marks when the read began; bytes that then
			// arrive stamp it again.
			lastReadTime = System.currentTimeMillis();
			return super.read(b, off, len);
		}
	}

	/** Metered, and also stamps each write as activity. */
	public class TimedOutputStream extends MeteredOutputStream {
		public TimedOutputStream(final OutputStream out) {
			super(out);
		}

		@Override
		public void flush() throws IOException {
			// A flush counts as activity even when nothing was written since the last one.
			lastWriteTime = System.currentTimeMillis();
			super.flush();
		}
	}
}
