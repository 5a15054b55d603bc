/*
 * Declares the contract between the protocol layer of a client connection and the code that uses
 * it. Callers register ClientListener objects through addListener and then receive callbacks for
 * incoming commands, media, shared objects, control events, errors and read or write activity. In
 * the other direction, callers use the write and send methods to put commands, media and control
 * messages on chunk and message streams. Other methods query or tune chunk sizes, bandwidth,
 * window size and per-stream queues, and setConnection ties the handler to the underlying
 * Connection.
 */
package com.quanoria.uv.connection;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.message.SharedObjectMessage;
import com.quanoria.uv.message.UserControlMessage;
import com.quanoria.uv.frame.Frame;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.util.Map;

/**
 * A client handler interface.
 * 
 */
public interface ClientHandler {
    /**
     * A client state listener.
     * 
     */
    public static interface ClientListener {
        void onWindowAckSize(final int streamId, int size);
        /**
         * The sequence is a long, which matches the long bytesRead taken by sendAcknowledgement.
         */
        void onAcknowledgement(final int streamId, final long sequence);
        void onIdle();
        void onPing(final int streamId, final int value);
        void onChunkSize(final int streamId, final int chunkSize);
        void onClosed();
        /**
         * Commands carry a transaction id, trId, alongside the stream id; onCommandReply and
         * onCommandEnd take the same three values.
         */
        void onCommand(final int streamId, final int trId, final InvokeMessage message);
        void onConnected();
        /**
         * Receives the raw bytes and the exception for a message that could not be handled, along
         * with its timestamp, message type and stream id, so a listener can log or inspect the
         * payload.
         */
        void onDataError(final int timestamp, final int messageTypeId, final int streamId, final byte[] data, final Exception ex);
        void onDisconnected();
        void onMessage(final String message);
        void onException(final String functionName, final Exception ex);
        void onChunk(final Frame.Header header);
        /**
         * Takes a message plus varargs parameters, so any formatting is left to the listener.
         */
        void onLog(final String message, final Object... params);
        void onMedia(final int streamId, final int dataType, final MediaData message);
        /**
         * Unlike the other stream callbacks, this one receives both a chunk stream id and a
         * message stream id.
         */
        void onDataMessage(int chunkStreamId, int streamId, InvokeMessage message);
        void onNotify(final int streamId, final UserControlMessage message);
        void onSharedObject(final int streamId, final SharedObjectMessage message);
        void onFault(final int type, final String message, final Exception error);
        void onWarning(String message);
        
        void onCommandReply(final int streamId, final int trId, final InvokeMessage message);
        void onCommandEnd(final int streamId, final int trId, final InvokeMessage message);
        void onMediaReply(final int streamId, final int dataType, final MediaData message);
        void onMediaEnd(final int streamId, final int dataType, final MediaData message);
        void onSharedObjectReply(final int streamId, final SharedObjectMessage message);
        void onPeerBandwidth(int streamId, int bandwidth);
        /**
         * These callbacks take no arguments and are declared in Start and End pairs for reading
         * and writing.
         */
        void onReadStart();
        void onReadEnd();
        void onWriteStart();
        void onWriteEnd();    
    }

    /**
     * A convenience class wrapping {@link com.quanoria.uv.connection.ClientHandler.ClientListener} interface.
     */
    public static class ClientListenerAdapter implements ClientListener {
        /**
         * Every method has an empty body, so a subclass overrides only the callbacks it needs.
         * This class is concrete, so any method added to ClientListener must also be added here or
         * the class will no longer compile.
         */
        @Override public void onConnected() {}
        @Override public void onDisconnected() {}
        @Override public void onClosed() {}
        @Override public void onWindowAckSize(int streamId, int size) {}
        @Override public void onAcknowledgement(int streamId, long sequence) {}
        @Override public void onIdle() {}
        @Override public void onPing(int streamId, int value) {}
        @Override public void onChunkSize(int streamId, int chunkSize) {}
        @Override public void onCommand(int streamId, int trId, InvokeMessage message) {}
        @Override public void onMedia(int streamId, int dataType, MediaData message) {}
        @Override public void onNotify(int streamId, UserControlMessage message) {}
        @Override public void onSharedObject(int streamId, SharedObjectMessage message) {}
        @Override public void onMessage(String message) {}
        @Override public void onException(String functionName, Exception ex) {}
        @Override public void onFault(final int type, final String message, final Exception error) {}
        @Override public void onDataError(int timestamp, int messageTypeId, int streamId, byte[] data, Exception ex) {}
        @Override public void onWarning(String message) {}
        @Override public void onLog(String message, Object... params) {}
        @Override public void onCommandReply(int streamId, int trId, InvokeMessage message) {}
        @Override public void onCommandEnd(int streamId, int trId, InvokeMessage message) {}
        @Override public void onMediaReply(int streamId, int dataType, MediaData message) {}
        @Override public void onMediaEnd(int streamId, int dataType, MediaData message) {}
        @Override public void onSharedObjectReply(int streamId, SharedObjectMessage message) {}
        @Override public void onDataMessage(int chunkStreamId, int streamId, InvokeMessage message) {}
        @Override public void onChunk(Frame.Header header) {}
        @Override public void onPeerBandwidth(int streamId, int bandwidth) {}
        @Override public void onReadStart() {}
        @Override public void onReadEnd() {}
        @Override public void onWriteStart() {}
        @Override public void onWriteEnd() {}
                
    }

    /**
     * addListener, close and setUploadBandwidth declare
     * no IOException. Implementations cannot throw it from them and must handle I/O failures
     * themselves or report them unchecked.
     */
    void addListener(ClientListener listener);

    void close();

    void setBandwidth(final int bandwidth) throws IOException;

    void setChunkSize(final int chunkSize) throws IOException;

    /**
     * Declares IOException, so attaching a Connection can fail with a checked I/O error that
     * callers must handle.
     */
    void setConnection(final Connection connection) throws IOException;


    /**
     * @return ProtocolLayer information
     */
    ProtocolLayerInfo getLayerInfo();
    
    
    
    


    void setUploadBandwidth(final int bandwidth);

    
    void setWindowSize(final int size) throws IOException;   


    
    com.quanoria.uv.stats.ConnectionStats getSession();


    /**
     * The lowest-level write: the caller picks the chunk channel, the message stream and a
     * one-byte message type, and supplies the payload as a ByteArray. The typed methods below take
     * structured messages instead.
     */
    void writeMessage(final int channel, final int messageStreamId, final byte messageType, final ByteArray data) throws IOException;
    
    
    
    void writeData(final int streamId, final int messageStreamId, final InvokeMessage message) throws IOException;

    /**
     * The WithEncoding variants take an extra defaultObjectEncoding argument; the variants without
     * it leave the encoding choice to the implementation.
     */
    void writeCommandWithEncoding(final int chunkStreamId, final int messageStreamId, final InvokeMessage message,
            final ObjectEncoding defaultObjectEncoding) throws IOException;

    
    void writeCommandStream(final int chunkStreamId, final int messageStreamId, final InvokeMessage message) throws IOException;

    void writeCommandStreamWithEncoding(final int chunkStreamId, final int messageStreamId, final InvokeMessage message,
            final ObjectEncoding defaultObjectEncoding) throws IOException;

    
    /**
     * Audio and video go through separate methods with identical parameters.
     */
    void writeAudio(final int streamId, final int messageStreamId, final MediaData media) throws IOException;

    
    void writeVideo(final int streamId, final int messageStreamId, final MediaData media) throws IOException;

    
    /**
     * Takes a dataType in the place where writeAudio and writeVideo take a messageStreamId.
     */
    void writeAggregate(final int chunkStreamId, final int dataType, final MediaData message) throws IOException;
    
    
    /**
     * User control and shared object messages are sent without any stream ids, unlike the write
     * methods above.
     */
    void sendUserControl(final UserControlMessage message) throws IOException;

    void sendSharedObject(final SharedObjectMessage message) throws IOException;

    
    void sendSharedObjectWithEncoding(final SharedObjectMessage message, final ObjectEncoding defaultObjectEncoding) throws IOException;
    
    
    
    String getName();

    void resetStreamState(int streamId);
    /**
     * Outgoing and incoming chunk sizes are set separately and declare no IOException, unlike
     * setChunkSize above.
     */
    void setOutChunkSize(int size);
    void setInChunkSize(int size);
    int clearQueue(int streamId);
    /**
     * The handshake takes an encryption flag and a parameter map, and declares IOException.
     */
    void handshake(boolean encrypted, Map<String, Object> parameters) throws IOException;
    void sendAcknowledgement(long bytesRead) throws IOException;
    void setRemoteBytes(byte[] bytes);
    /**
     * getQueuedTime and getQueuedBytes report on a single stream, while getQueuedSize takes no
     * stream id.
     */
    int getQueuedTime(int streamId);
    int getQueuedBytes(int streamId);
    int getQueuedSize();
}
