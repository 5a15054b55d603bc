package com.quanoria.uv.stream;

import com.quanoria.io.ByteArray;

/**
 * One audio, video or data message: its payload, its time relative to the previous one (rtime)
 * and its absolute timestamp, -1 when unknown.
 */
public class MediaData {
	public int rtime;
	public long timestamp;
	/**
	 * May be null; MediaMessage then takes the length as 0.
	 */
	public ByteArray data;

	public MediaData(final int rtime, final long timestamp, final ByteArray data) {
		this.rtime = rtime;
		this.timestamp = timestamp;
		this.data = data;
	}
}
