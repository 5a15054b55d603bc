package com.quanoria.uv.protocol;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.protocol.command.Command;
import com.quanoria.uv.protocol.command.Invocation;
import com.quanoria.uv.protocol.command.Message;
import com.quanoria.uv.session.Session;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.util.Map;

/**
 * The protocol layer of one connection as a server application sees it: it sends bytes, media,
 * commands and invocations on message streams, and tells its listener what arrives.
 */
public interface ProtocolLayer {
	/** Told of what the layer receives. */
	interface Listener {
	}

	/** A listener that ignores everything. */
	class ListenerAdapter implements Listener {
	}

	int getBufferLength(int streamId);
	String getId();
	void sendBytes(int streamId, int timestamp, byte type, ByteArray data) throws IOException;
	void invoke(int streamId, int timestamp, Invocation invocation) throws IOException;
	void invoke(int streamId, int timestamp, Invocation invocation, ObjectEncoding encoding) throws IOException;
	void sendAudio(int streamId, int timestamp, MediaData data) throws IOException;
	void setTimestamp(long timestamp) throws IOException;
	void sendPacket(Packet packet) throws IOException;
	void setListener(Listener listener);
	void sendCommand(Command command) throws IOException;
	void sendMessage(Message message) throws IOException;
	void sendMessage(Message message, ObjectEncoding encoding) throws IOException;
	void sendStatus(boolean success, Map<String, Object> info) throws IOException;
	void setData(byte[] data);
	int getBufferTime(int streamId);
	Session getSession();
	void respond(int streamId, int timestamp, Invocation invocation) throws IOException;
	void respond(int streamId, int timestamp, Invocation invocation, ObjectEncoding encoding) throws IOException;
	void sendVideo(int streamId, int timestamp, MediaData data) throws IOException;
	int getQueueSize(int streamId);
	ProtocolLayerInfo getProtocolLayerInfo();
	void sendData(int streamId, int timestamp, MediaData data) throws IOException;
	int getChunkSize();
	void setChunkSize(int chunkSize) throws IOException;
	void close();
	void closeStream(int streamId) throws IOException;
	void sendAcknowledgement(int value) throws IOException;
	void setBandwidth(int value);
	void setTimeout(int value);
	void setMaxQueueSize(int value);
	void setPriority(int value);
}
