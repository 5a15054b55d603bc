package com.quanoria.uv.stats;

/**
 * Traffic statistics of a transport connection.
 */
public interface ConnectionStats {
	/** Told of the bytes a connection reads and writes. */
	interface StatsListener {
		/**
		 * NetworkStats passes the byte count of one operation, and only when it is above zero.
		 */
		void onRead(int bytes);

		void onWrite(int bytes);
	}

	long getLastReadTime();

	long getLastWriteTime();

	long getSentBytes();

	long getReceivedBytes();

	long getQueuedBytes();

	String getHost();

	int getPort();

	/** A null listener is ignored. */
	void addListener(StatsListener listener);
}
