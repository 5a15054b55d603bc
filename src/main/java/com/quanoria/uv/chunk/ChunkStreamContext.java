package com.quanoria.uv.chunk;

import com.quanoria.uv.frame.Frame;
import com.quanoria.uv.frame.Frame.Header;

/**
 * The state of a connection's chunk streams: the chunk sizes each way, the last headers read and
 * sent on each chunk stream, and the messages being reassembled.
 */
public interface ChunkStreamContext {
	int getTotalReceived();

	/** The payload bytes of the incoming chunk that the header starts. */
	int chunkBodySize(Header header);

	/** Adds an incoming chunk; returns the whole message once its last chunk arrived, else null. */
	Frame assemble(Frame frame);

	void setOutChunkSize(int outChunkSize);

	int getTotalSent();

	void setInChunkSize(int inChunkSize);

	void setLastHeader(Header lastHeader);

	int getOutChunkSize();

	/**
	 * The last header read on that chunk stream; the shorter header formats that follow on it take
	 * their missing fields from this one.
	 */
	Header getLastHeader(int chunkStreamId);

	void setLastSentHeader(Header lastSentHeader);

	int getInChunkSize();

	Header getLastSentHeader(int chunkStreamId);

	/** Picks the most compact header format for an outgoing message. */
	void encodeHeader(Header header);

	Header getPendingHeader(int chunkStreamId);

	void removeState(int chunkStreamId);
}
