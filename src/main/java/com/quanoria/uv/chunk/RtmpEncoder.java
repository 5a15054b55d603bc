package com.quanoria.uv.chunk;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.ReferenceTable;
import com.quanoria.uv.amf.support.AmfReferenceTable;
import com.quanoria.uv.connection.ClientHandler;
import com.quanoria.uv.connection.Connection;
import com.quanoria.uv.protocol.chunk.impl.ByteArrayChunk;
import com.quanoria.uv.protocol.chunk.impl.MediaMessage;
import com.quanoria.uv.protocol.chunk.impl.UserControlChunk;
import com.quanoria.uv.protocol.chunk.impl.NumericMessage;
import com.quanoria.uv.connection.chunk.handshake.EncryptionFactory;
import com.quanoria.uv.frame.EncryptionInfo;
import com.quanoria.uv.frame.Frame;
import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.message.SharedObjectMessage;
import com.quanoria.uv.message.UserControlMessage;
import com.quanoria.uv.stats.ConnectionStats;
import com.quanoria.uv.stream.MediaData;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * RTMP protocol layer: splits outgoing messages into chunks and assembles
 * incoming chunks into messages.
 * 
 * <h2>Class hierarchy</h2>
 * <pre>
 * Object
 *   {@link NullSender}: 通过{@link Channel#configure(Object, Object, Object)} 配置
 *     {@link BufferedSender}
 *     {@link DelayedSender}
 *     {@link DirectSender}
 *     {@link SplitSender}
 *   {@link NullReceiver}
 *   {@link InputReader}
 *   {@link Frame}
 *     {@link InvokeMessageChunk}
 *     {@link SharedObjectMessageChunk}
 * {@link Connection.ConnectionListenerAdapter}
 *   {@link Channel}
 * </pre>
 */
public final class RtmpEncoder implements ClientHandler {
    /** default buffer size */
    private static final int DEFAULT_BUFFER_SIZE = 16384;
    /** 控制通道 */
    private static final int CHANNEL_TYPE_CONTROL = 0;
    /** 命令通道 */
    private static final int CHANNEL_TYPE_COMMAND = 1;
    /** 视频通道 */
    private static final int CHANNEL_TYPE_VIDEO = 2;
    /** 音频通道 */
    private static final int CHANNEL_TYPE_AUDIO = 3;

    /** default listener, empty implementation */
    private static final ClientListener DEFAULT_HANDLER = new ClientListenerAdapter();
    /** NULL receiver implementation */
    private static final Receiver NULL_RECEIVER = new NullReceiver();
    /** NULL sender implementation */
    private static final Sender NULL_SENDER = new NullSender();
    /** default chunk stream IDs */
    private static final int[] DEFAULT_CHANNEL_IDS = { 2, 3, 4, 5 };

    /** 传输层 */
    private Connection transportLayer = null;
    /** 传输层通道 */
    private Channel channel = null;
    /** chunk stream state manager */
    private ChunkStreamContext streamManager = null;
    /** 传输层事件回调 */
    private ClientListener handler = null;
    /** 连接状态统计的监听器 */
    private ConnectionStats.StatsListener statsListener = null;
    /** 创建对象的接口 */
    private IObjectCreator objectCreator = null;
    /** AMF reference table, shared by encoding and decoding */
    private ReferenceTable references = null;

    /** Handshake timeout in seconds */
    private int handshakeTimeout = 30;
    /** inactivity timeout in seconds; a negative value disables the check */
    private int inactivityTimeout = 30;
    /** 接收的最大的包的字节数 */
    private int maxPacketSize = 2 * 1024 * 1024; // 2 MB
    /** 若为{@code true},则媒体消息使用绝对时间戳 */
    private boolean useAbsoluteTimestamps = false;
    /** 第一帧的时间戳是否从0开始 */
    private boolean useZeroStart = true;
    /** 启用加密 */
    private boolean encrypted = false;
    /** handshake result */
    private EncryptionInfo encryption = null;
    /** 最后发送命令的时间 */
    private long lastWriteTime = 0;
    /** 共享的编码缓冲区 */
    private ByteArray sharedBuffer = new ByteArray(DEFAULT_BUFFER_SIZE);
    /** chunk stream IDs */
    private final int[] channelIds;

    /**
     * Creates class instance with default buffers.
     */
    public RtmpEncoder() {
        this(0, 0);
    }

    /**
     * Creates class instance. Sets object encoding to AMF3 object encoding.
     * 
     * @param capacity
     *            read buffer capacity. A value smaller than 2048 is replaced
     *            by the default size.
     * @param buffer
     *            write buffer capacity. A value smaller than 2048 is replaced
     *            by the default size.
     */
    public RtmpEncoder(final int capacity, final int buffer) {
        this(ObjectEncoding.AMF3, DEFAULT_CHANNEL_IDS, capacity, buffer);
    }

    /**
     * Creates class instance. Uses specified object encoding as the object
     * encoding to send.
     * 
     * @param encoding
     *            object encoding to send.
     * @param channels
     *            chunk stream IDs.
     * @param capacity
     *            read buffer capacity. A value smaller than 2048 is replaced
     *            by the default size.
     * @param buffer
     *            write buffer capacity. A value smaller than 2048 is replaced
     *            by the default size.
     */
    public RtmpEncoder(final ObjectEncoding encoding, final int[] channels,
            final int capacity, final int buffer) {
        this(encoding, channels, new byte[capacity < 2048 ? DEFAULT_BUFFER_SIZE
                : capacity], new byte[buffer < 2048 ? DEFAULT_BUFFER_SIZE
                : buffer]);
    }

    /**
     * Creates class instance. Sets object encoding to AMF3.
     * 
     * @param readBuffer
     *            buffer to use for input data.
     * @param writeBuffer
     *            buffer to use for output data.
     */
    public RtmpEncoder(final byte[] readBuffer, final byte[] writeBuffer) {
        this(ObjectEncoding.AMF3, DEFAULT_CHANNEL_IDS, readBuffer, writeBuffer);
    }

    /**
     * Creates class instance. Uses specified object encoding as the object
     * encoding to send.
     * 
     * @param encoding
     *            object encoding to send
     * @param channels
     *            chunk stream IDs
     * @param readBuffer
     *            buffer to use for input data.
     * @param writeBuffer
     *            buffer to use for output data.
     */
    public RtmpEncoder(final ObjectEncoding encoding, final int[] channels,
            final byte[] readBuffer, final byte[] writeBuffer) {
        super();

        // channels is stored as given, so later changes to that array change the chunk stream IDs
        // in use.
        this.channelIds = channels;
        this.streamManager = new ChunkStreamManager();
        this.channel = new Channel(readBuffer, writeBuffer);
        this.handler = DEFAULT_HANDLER;
        this.references = new AmfReferenceTable(encoding == ObjectEncoding.AMF3);
    }

    /**
     * Return chunk stream ID for the specified stream and channel type.
     * 
     * @param streamId
     *            stream ID; {@code 0} selects one of the configured chunk
     *            stream IDs.
     * @param type
     *            channel type: control/command/video/audio.
     */
    private int channelId(final int streamId, final int type) {
        // Stream 0 uses the configured IDs, indexed by type (by default control 2, command 3,
        // video 4, audio 5), so channels needs at least four entries. Other streams get three
        // consecutive IDs starting at 6 + 3 * streamId: stream 1 uses command 9, video 10 and
        // audio 11, and stream 2 uses 12, 13 and 14.
        return streamId == 0 ? channelIds[type]
                : 6 + streamId * 3 + (type - 1);
    }

    /**
     * Computes delta value for the specified message.
     * 
     * @param streamId
     *            message stream ID.
     * @param message
     *            message.
     * 
     * @return a number of milliseconds passed since the last delta
     *         calculation if {@code streamId <= 0} and the message is not
     *         {@code _result}/{@code _error}; {@code 0} otherwise.
     */
    private long computeInvokeDelta(final int streamId,
            final InvokeMessage message) {
        long delta = 0;

        // Only messages on message stream 0 or below carry a delta. It is the time since the
        // previous such command, or since the handshake for the first one.
        if (streamId <= 0) {
            // no delta for the special messages (_result/_error)
            if ("_result".equals(message.methodName)
                    || "_error".equals(message.methodName)) {
                delta = 0;
            } else {
                final long time = System.currentTimeMillis();
                delta = time - lastWriteTime;
                lastWriteTime = time;
            }
        } else {
            delta = 0;
        }

        return delta;
    }

    /**
     * Resolves timestamp value for the specified media message.
     * 
     * @param chunkStreamId
     *            chunk stream ID.
     * @param media
     *            media message.
     * 
     * @return timestamp value for the specified media message.
     */
    private long resolveTimestamp(final int chunkStreamId,
            final MediaData media) {
        long timestamp = media.rtime;//先采用相对时间戳

        if (streamManager.getLastSentHeader(chunkStreamId) == null) { //若为通道的首包
            if (encrypted) {
                // The first packet on a chunk stream of an encrypted connection gets 0, or, with
                // useZeroStart off, the milliseconds since encryption.startTime. Unencrypted
                // connections keep the relative time.
                timestamp = useZeroStart ? 0 : (System.currentTimeMillis() - encryption.startTime);
            }
        } else if (useAbsoluteTimestamps && media.timestamp >= 0) { //若使用绝对时间戳
            timestamp = media.timestamp;
            final Frame.Header outgoingHeader = streamManager
                    .getPendingHeader(chunkStreamId);
            if (outgoingHeader != null) {
                outgoingHeader.streamId = -1;
            }
        }

        return timestamp;
    }

    /**
     * A helper that is used to write chunks into the given buffered stream.
     * The buffer is replaced by a larger one if the chunks do not fit.
     *
     * @param out buffered output stream.
     * @param chunks chunks to write.
     * @param max maximum chunk size.
     * @return the output stream holding the written data (may be a new one).
     * @throws Exception
     */
    private ByteArrayOutputStream writeChunks(ByteArrayOutputStream out,
                                              final Iterable<Frame> chunks, final int max) throws Exception {
        if (chunks == null) {
            return out;
        }

        byte[] buffer = out.getArray().array; //实际用的字节缓冲区
        for (final Frame chunk : chunks) {
            final int position = out.getWritten(); //已经写入的字节
            final int required = chunk.getLength(); //消息体的长度
            // Allows 12 header bytes per chunk. For example, a 300-byte body at 128 bytes per
            // chunk counts 300 / 128 + 1 = 3 chunks, giving 300 + 36 = 336 bytes.
            final int expected = required + (required / max + 1) * 12; //加上分块头之后的估计长度

            // The header state is updated once per frame, just before that frame is written and in
            // the order the frames go out; writeBuffered and ChunkStream.writeTo keep the same
            // order.
            streamManager.encodeHeader(chunk.header);
            // The new buffer holds the bytes written so far, the estimate and the old length
            // again. For example, 16000 bytes written, a 1000-byte estimate and a 16384-byte
            // buffer give 33384 bytes. The larger buffer lives only in the returned stream; the
            // next send starts again from the sender's own buffer.
            if (position + expected >= buffer.length) { //缓冲区不足时换用更大的缓冲区
                final byte[] old = buffer;
                buffer = new byte[position + expected + old.length];
                out = new ByteArrayOutputStream(buffer);
                out.write(old, 0, position);

                handler.onLog("'sndBufSize' is temporarily increased (from,to)",
                        old.length, buffer.length);
            }

            ChunkCodec.writeChunk(out, chunk, max);
        }

        return out;
    }

    /**
     * Creates message header of the specified type for the chunk stream {@code
     * chunkStreamId}.
     *
     * @param messageType message type ID.
     * @param chunkStreamId chunk stream ID.
     *
     * @return message header.
     */
    private final Frame.Header createHeader(final byte messageType,
                                             final int chunkStreamId) {
        return new Frame.Header(chunkStreamId, 0, 0, messageType, 0);
    }

    /**
     * Creates message header of the specified type for the chunk stream {@code
     * chunkStreamId}.
     *
     * @param messageType message type ID.
     * @param chunkStreamId chunk stream ID.
     * @param streamId message stream ID.
     *
     * @return message header.
     */
    private Frame.Header createHeaderWithStream(final byte messageType,
                                                 final int chunkStreamId, final int streamId) {
        return new Frame.Header(chunkStreamId, 0, 0, messageType, streamId);
    }

    /**
     * Creates message header of the specified type for the chunk stream {@code
     * chunkStreamId}.
     *
     * @param messageType message type ID.
     * @param chunkStreamId chunk stream ID.
     * @param streamId message stream ID.
     * @param timestamp message timestamp value.
     *
     * @return message header.
     */
    private Frame.Header createHeaderWithTime(final byte messageType,
                                               final int chunkStreamId, final int streamId, final long timestamp) {
        // timestamp is narrowed to int, so values above 2147483647 wrap.
        return new Frame.Header(chunkStreamId, (int) timestamp, 0, messageType, streamId);
    }

    /**
     * Enqueues a raw message body for transmission.
     *
     * @param header message header.
     * @param message message data buffer.
     *
     * @throws IOException if an output operation fails.
     */
    private void sendBody(final Frame.Header header, final ByteArray message)
            throws IOException {
        // messageLength must match the body before the frame is queued; lazily encoded frames set
        // it themselves in getLength.
        header.messageLength = message.length;
        sendFrame(new ByteArrayChunk(header, message));
    }

    /**
     * Enqueues specified frame for transmission.
     *
     * @param chunk frame instance.
     *
     * @throws IOException if an output operation fails.
     */
    private void sendFrame(final Frame chunk) throws IOException {
        channel.enqueue(chunk);
    }

    /**
     * Writes the buffered bytes to the given stream and flushes it.
     *
     * @param ostream target stream
     * @param out buffered data
     *
     * @throws IOException
     */
    private void flushStream(final OutputStream ostream,
                             final ByteArrayOutputStream out) throws IOException {
        final int pending = out.getWritten();
        if (pending != 0) {
            final byte[] data = out.getArray().array;
            ostream.write(data, 0, pending);
            ostream.flush();
        }
    }

    /**
     * A helper that is used to write chunks through the given output stream,
     * buffering them in the provided array.
     *
     * @param ostream output stream.
     * @param chunks chunks to write.
     * @param maxChunkSize
     *            maximum chunk size.
     * @param buffer buffer to write to.
     */
    private void writeBuffered(final OutputStream ostream,
                               final Iterable<Frame> chunks, final int maxChunkSize,
                               final byte[] buffer) throws Exception {
        if (chunks == null) {
            return;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(buffer);

        for (final Frame chunk : chunks) {
            final int position = out.getWritten();
            final int required = chunk.getLength(); //该chunk的真实长度
            final int expected = required + (required / maxChunkSize + 1) * 12;//加上分块头之后的估计长度

            streamManager.encodeHeader(chunk.header);
            // A frame that doesn't fit behind the buffered bytes flushes them first, which keeps
            // the frames in order on the wire.
            if (position + expected >= buffer.length) {
                if (position > 0) { //先发送缓冲区中的数据
                    flushStream(ostream, out);
                    out = new ByteArrayOutputStream(buffer);
                }
                // A frame larger than the whole buffer is written straight to the stream, using
                // buffer as scratch space, instead of enlarging the buffer.
                if (expected >= buffer.length) { //缓冲区放不下,直接写到输出流
                    ChunkCodec.writeChunkBuffered(ostream, chunk,
                            maxChunkSize, buffer);
                    continue;
                }
            }

            ChunkCodec.writeChunk(out, chunk, maxChunkSize);
        }
        // Writes whatever is left; flushStream does nothing when the buffer is empty.
        flushStream(ostream, out);
    }

    /**
     * Checks whether the inactivity timeout has expired.
     *
     * @return {@code true} if the inactivity timeout is enabled and expired;
     *         {@code false} otherwise.
     */
    private boolean isInactive() {
        boolean inactive = false;

        // A negative timeout disables the check; 0 makes any idle time count as inactive.
        if (inactivityTimeout < 0) {
            return false;
        }

        final ConnectionStats session = this.getSession();
        final long lastActivityTime = Math.max(session.getLastReadTime(),
                session.getLastWriteTime());
        // A connection with no read or write yet (lastActivityTime 0) never counts as inactive.
        if ((lastActivityTime > 0)
                && ((System.currentTimeMillis() - lastActivityTime) > inactivityTimeout * 1000)) {
            inactive = true;
        }

        return inactive;
    }

    /**
     * Sender that does nothing.
     */
    private static class NullSender implements Sender {

        /**
         * Default constructor.
         */
        public NullSender() {
            // Serves before configure and after waitForDrain: send drops the frames and every
            // query returns 0.
            super();
        }

        @Override
        public int getQueued() {
            return 0;
        }

        @Override
        public int clearQueue(final int streamId) {
            return 0;
        }

        @Override
        public void send(final OutputStream stream,
                         final Iterable<Frame> messages, final Iterable<Frame> media,
                         final int maxChunkSize) throws Exception {
        }

        @Override
        public int getQueuedTime(final int streamId) {
            return 0;
        }

        @Override
        public int getQueuedBytes(final int streamId) {
            return 0;
        }

        @Override
        public void setBandwidth(final int bandwidth) {
        }
    }

    /**
     * Sender that buffers all chunks in one buffer and writes them at once.
     */
    private final class DirectSender extends NullSender {
        /** output buffer to use */
        private final byte[] buffer;

        /**
         * Creates class instance.
         *
         * @param buffer
         *            output buffer to use.
         */
        public DirectSender(final byte[] buffer) {
            super();
            this.buffer = buffer;
        }

        @Override
        public void send(final OutputStream stream,
                         final Iterable<Frame> out, final Iterable<Frame> data,
                         final int maxChunkSize) throws Exception {
            // Service and media frames go into one buffer, service first, and leave in a single
            // write. The buffer grows when the frames don't fit.
            final ByteArrayOutputStream buf = new ByteArrayOutputStream(buffer);
            final ByteArrayOutputStream bout = writeChunks(buf, out,
                    maxChunkSize);
            flushStream(stream, writeChunks(bout, data, maxChunkSize));
        }
    }

    /**
     * Sender that buffers service messages and queues media chunks, limiting
     * the amount of media sent per call by the bandwidth budget.
     */
    private final class BufferedSender extends NullSender {
        /** 每次发送的字节预算 */
        private int budget = 0;
        /** 带宽 */
        private int bandwidth = 128 * 1024; // (bytes/second)
        /** 带宽利用率 */
        private int speed = 50;
        /** 用的缓冲区 */
        private final byte[] buffer;
        /** 通道集 */
        private final ChunkStreamTable table;

        /**
         * Creates class instance.
         *
         * @param buffer output buffer to use
         * @param bandwidth
         *            peer bandwidth limit (in bytes)
         * @param speed bandwidth utilization rate
         */
        public BufferedSender(final byte[] buffer, final int bandwidth,
                              final int speed) {
            super();
            this.buffer = buffer;
            this.table = new ChunkStreamTable();

            this.speed = speed;
            setBandwidth(bandwidth);
        }

        @Override
        public int getQueued() {
            return table.getTotal();
        }

        @Override
        public int clearQueue(final int streamId) {
            return table.clearQueue(streamId);
        }

        @Override
        public void send(final OutputStream ostream,
                         final Iterable<Frame> out, final Iterable<Frame> data,
                         final int maxChunkSize) throws Exception {
            final ByteArrayOutputStream buf = new ByteArrayOutputStream(buffer);
            final ByteArrayOutputStream bout = writeChunks(buf, out,
                    maxChunkSize);
            // Service frames are written in full first, and their bytes come off the media
            // allowance; 1024 bytes of the buffer are kept free. With a 16384-byte buffer, a
            // 6553-byte budget and 500 service bytes, media gets 6053 bytes. A result of
            // maxChunkSize or less writes no media on this call.
            final int size = Math.min(buffer.length - 1024, budget)
                    - bout.getWritten();
            table.write(bout, data, size, maxChunkSize);
            flushStream(ostream, bout);
        }

        @Override
        public int getQueuedTime(final int streamId) {
            return table.getQueuedTime(streamId);
        }

        @Override
        public int getQueuedBytes(final int streamId) {
            return table.getQueuedBytes(streamId);
        }

        @Override
        public void setBandwidth(final int bandwidth) {
            this.bandwidth = bandwidth;
            // The budget is the number of bytes allowed in speed milliseconds: 131072 bytes/s at
            // speed 50 gives 131072 * 50 / 1000 = 6553 bytes.
            budget = this.bandwidth * speed / 1000;
        }
    }

    /**
     * Sender that writes service messages directly and queues media chunks,
     * limiting the amount of media sent per call by the bandwidth budget.
     */
    private final class DelayedSender extends NullSender {
        /** 每次发送的字节预算 */
        private int budget = 0;
        /** 当前带宽*/
        private int bandwidth = 128 * 1024; // (bytes/second)
        /** 带宽利用率 */
        private int speed = 50;
        /** 使用的缓冲区 */
        private final byte[] buffer;
        /** 通道集 */
        private final ChunkStreamTable table;

        /**
         * Creates class instance.
         *
         * @param buffer
         *            output buffer to use.
         * @param bandwidth
         *            peer bandwidth limit (in bytes)
         * @param speed bandwidth utilization rate
         */
        public DelayedSender(final byte[] buffer, final int bandwidth,
                             final int speed) {
            super();
            this.buffer = buffer;
            this.table = new ChunkStreamTable();

            this.speed = speed;
            setBandwidth(bandwidth);
        }

        @Override
        public int getQueued() {
            return table.getTotal();
        }

        @Override
        public int clearQueue(final int streamId) {
            return table.clearQueue(streamId);
        }

        @Override
        public void send(final OutputStream stream,
                         final Iterable<Frame> out, final Iterable<Frame> data,
                         final int maxChunkSize) throws Exception {
            // The bytes that writeBuffered sends are measured with the session's sent-byte counter
            // and taken off the budget. If they exceed it, the new media is only queued.
            final long total = transportLayer.getSession().getSentBytes();
            writeBuffered(stream, out, maxChunkSize, buffer);
            final ByteArrayOutputStream bout = new ByteArrayOutputStream(buffer);
            final int sent = (int) (transportLayer.getSession().getSentBytes() - total);
            final int size = Math.min(buffer.length - 1024, budget - sent);
            table.write(bout, data, size, maxChunkSize);
            flushStream(stream, bout);
        }

        @Override
        public int getQueuedTime(final int streamId) {
            return table.getQueuedTime(streamId);
        }

        @Override
        public int getQueuedBytes(final int streamId) {
            return table.getQueuedBytes(streamId);
        }

        @Override
        public void setBandwidth(final int bandwidth) {
            this.bandwidth = bandwidth;
            budget = this.bandwidth * speed / 1000;
        }
    }

    /**
     * Sender that writes service messages and media chunks directly through
     * the output stream without queuing them.
     */
    private final class SplitSender extends NullSender {

        /** 使用的缓冲区 */
        private final byte[] buffer;

        /**
         * Creates class instance.
         *
         * @param buffer
         *            output buffer to use
         */
        public SplitSender(final byte[] buffer) {
            super();
            this.buffer = buffer;
        }

        @Override
        public void send(final OutputStream stream,
                         final Iterable<Frame> out, final Iterable<Frame> data,
                         final int maxChunkSize) throws Exception {
            // Service frames are written and flushed before media; no budget applies and nothing
            // is queued.
            writeBuffered(stream, out, maxChunkSize, buffer);
            writeBuffered(stream, data, maxChunkSize, buffer);
        }
    }

    /**
     * Sender.
     */
    private interface Sender {

        /**
         * Return total amount of queued bytes.
         *
         * @return total amount of queued bytes.
         */
        public abstract int getQueued();

        /**
         * Drops the queued chunks of the given message stream except the one
         * being sent.
         *
         * @param streamId
         *            message stream ID.
         * @return summed timestamps of the dropped chunks.
         */
        public abstract int clearQueue(int streamId);

        /**
         * Writes chunks through the given output stream.
         *
         * @param stream
         *            output stream
         * @param any
         *            service chunks to send
         * @param data
         *            audio/video chunks to send
         * @param maxChunkSize
         *            chunk size
         *
         * @throws Exception
         *             at any error.
         */
        public abstract void send(OutputStream stream,
                                  Iterable<Frame> any, Iterable<Frame> data, int maxChunkSize)
                throws Exception;

        /**
         * Returns summed timestamps of the chunks queued for the stream.
         *
         * @param streamId
         *            message stream ID.
         *
         * @return summed timestamps of the queued chunks.
         */
        public abstract int getQueuedTime(int streamId);

        /**
         * Returns amount of bytes waiting to be sent for the stream.
         *
         * @param streamId
         *            message stream ID.
         *
         * @return amount of bytes waiting to be sent for the stream.
         */
        public abstract int getQueuedBytes(int streamId);

        /**
         * Sets bandwidth limit.
         *
         * @param bandwidth
         *            bandwidth limit.
         */
        public abstract void setBandwidth(int bandwidth);
    }

    /**
     * Receiver of incoming data.
     */
    private interface Receiver {

        /**
         * Assembles RTMP frames and fires appropriate events.
         *
         * @param stream
         *            byte stream from the peer.
         * @param streamAvail amount of bytes available on the specified stream.
         */
        public abstract void receive(InputStream stream,
                                     int streamAvail);

        /**
         * Sets bytes passed to the message dispatcher.
         *
         * @param buffer bytes, or {@code null}.
         */
        public abstract void setRemoteBytes(byte[] buffer);
    }

    /**
     * Receiver that does nothing.
     */
    private static class NullReceiver implements Receiver {
        /**
         * Default constructor.
         */
        public NullReceiver() {
            super();
        }

        @Override
        public void receive(final InputStream stream, final int streamAvail) {
        }

        @Override
        public void setRemoteBytes(final byte[] remoteBytes) {
        }
    }

    /**
     * Reads data from the peer, assembles messages and dispatches them.
     */
    private final class InputReader implements Receiver {
        /**
         * position is the offset of the first unconsumed byte and bytes is their count; header is
         * the parsed chunk header whose body is still awaited.
         */
        private byte[] buffer = null;
        /**
         * reserve receives the unconsumed bytes at the next compaction; it starts as the same
         * array as buffer.
         */
        private byte[] reserve = null;
        private int position = 0;
        private int bytes = 0;
        private Frame.Header header = null;

        private SwfVerification remoteBytes = null;

        private final byte[] initialBuffer;

        /**
         * Creates class instance.
         *
         * @param initialBuffer initial buffer to decode received data.
         */
        public InputReader(final byte[] initialBuffer) {
            super();
            this.initialBuffer = initialBuffer;
            this.buffer = initialBuffer;
            reserve = initialBuffer;
        }

        /**
         * Assembles RTMP frames and fires appropriate events.
         *
         * @param stream
         *            byte stream from the peer.
         * @param streamAvail
         *            amount of bytes available on the given stream.
         */
        @Override
        public void receive(final InputStream stream, final int streamAvail) {
            int available = streamAvail;

            while (available > 0) {
                try {
                    //是否有足够的空余空间继续保存数据
                    int total = position + bytes + available;

                    // When the free space after the unconsumed bytes can't take all the available
                    // input, those bytes move to the start of reserve, which becomes the working
                    // buffer. reserve then reverts to initialBuffer, so a grown buffer stays in
                    // use only until the next compaction. When reserve is the same array as
                    // buffer, System.arraycopy handles the overlapping move.
                    if (total >= buffer.length) { //无,将未处理的字节移到备用缓冲区开头
                        System.arraycopy(buffer, position, reserve, 0, bytes);
                        position = 0;
                        buffer = reserve;
                        reserve = initialBuffer;
                    }

                    // Reads no more than the free space and no more than available. The rest is
                    // read on the next pass of the outer loop, after parsing has freed space.
                    total = stream.read(buffer, position + bytes, Math.min(buffer.length - (position + bytes), available));
                    if (total < 0) {
                        throw new EOFException();
                    }
                    bytes += total;
                    available -= total;
                } catch (final Exception e) {
                    handler.onException("Failed to read bytes from the transport input stream", e);
                    return;
                }

                while (bytes > 0) { //将缓冲区内的字节读取为消息
                    // header survives across calls. Once a chunk header is parsed, later passes
                    // only wait for its body and do not parse the header again.
                    if (header == null) { //新的Rtmp数据包
                        header = ChunkCodec.readHeader(buffer, position, //读取头部
                                bytes, streamManager);

                        // A null header means the buffered bytes don't hold a complete chunk
                        // header yet; parsing resumes after the next read.
                        if (header == null) {
                            break;
                        }

                        final int offset = ChunkCodec.headerSize(header);
                        position += offset;
                        bytes -= offset;
                    }

                    final int chunkBodySize = streamManager.chunkBodySize(header);

                    // An incomplete chunk body stops parsing until more bytes arrive. The bytes
                    // stay in the buffer from position on.
                    if (bytes < chunkBodySize) { // 数据还不完整
                        // A message larger than maxPacketSize is reported with fault code 3, and
                        // no larger buffer is allocated for it.
                        if (header.messageLength > maxPacketSize) {
                            handler.onFault(3,
                                    "Packet size exceeds 'maxPacketSize'. Please review.", null);

                            break;
                        }

                        // make sure the reserve buffer is large enough
                        final int required = header.messageLength * 3 / 2;
                        if ((required > buffer.length)
                                && (required > reserve.length)) {
                            reserve = new byte[required + buffer.length];

                            handler.onLog(
                                    "'rcvBufSize' is temporarily increased (from,to)",
                                    buffer.length, reserve.length);
                        }

                        break;
                    }

                    final Frame frame = new ByteArrayChunk(header,
                            buffer, position, chunkBodySize);

                    // The header is cleared before the body is consumed, so the next pass starts
                    // on a new chunk header.
                    header = null;
                    position += chunkBodySize;
                    bytes -= chunkBodySize;
                    if (handler != null) {
                        handler.onChunk(frame.header);
                    }
                    // assemble returns null until the last chunk of a message has arrived, so only
                    // whole messages are dispatched.
                    final Frame parcel = streamManager.assemble(frame);

                    if (parcel != null) {
                        try {
                            // A null result from dispatch is handled like a decoding failure and
                            // reported through onDataError.
                            if (ChunkCodec.dispatch(parcel, handler, references,
                                    objectCreator, remoteBytes) == null) {
                                throw new Exception("Unknown event");
                            }
                        } catch (final Exception e) {
                            // report the undecoded message: type byte followed by the body
                            final Frame.Header err = parcel.header;
                            // The reported bytes are the message type ID followed by the body: a
                            // 10-byte body gives an 11-byte array with the type at index 0. A
                            // failure while copying the body is ignored and leaves the rest of the
                            // array zero.
                            final byte[] data = new byte[parcel.getLength() + 1];

                            data[0] = (byte) err.messageTypeId;
                            try {
                                parcel.writeTo(new ByteArrayOutputStream(data,
                                        1), 0, data.length - 1);
                            } catch (final Exception ignored) {
                            }

                            handler.onDataError(err.timestamp,
                                    err.messageTypeId, err.streamId, data, e);
                        }
                    }
                }
            }
        }

        @Override
        public void setRemoteBytes(final byte[] remoteBytes) {
            // A null argument clears the reader. Otherwise the bytes are wrapped once, and the
            // same SwfVerification is passed to every dispatch.
            this.remoteBytes = remoteBytes == null ? null
                    : new SwfVerification(remoteBytes);
        }
    }

    /**
     * Channel between this layer and the transport layer.
     */
    private final class Channel extends Connection.ConnectionListenerAdapter implements
            Connection.ConnectionListener {
        /** input data processor 接收数据 */
        private Receiver receiver = NULL_RECEIVER;
        /** output data processor 发送数据 */
        private Sender sender = NULL_SENDER;
        /** lock used to synchronize access to data queue. */
        private final Object lock = new Object();
        /** index of the list to use next */
        private int bufferIndex = 0;
        /** reusable lists for the outgoing queues */
        private ChunkBufferPool[] buffers = null;
        /** service messages to send to peer */
        private volatile List<Frame> messages = null;
        /** media data chunks to send to peer */
        private volatile List<Frame> media = null;

        /** 缓冲区:解析输入字节 */
        private final byte[] inputBuffer;
        /** 缓冲区:输出字节 */
        private final byte[] outputBuffer;

        /**
         * Creates class instance.
         *
         * @param inputBuffer
         *            read buffer.
         * @param outputBuffer write buffer.
         */
        public Channel(final byte[] inputBuffer, final byte[] outputBuffer) {
            super();

            this.inputBuffer = inputBuffer;
            this.outputBuffer = outputBuffer;

            // Four pooled lists, so the message and media queues can each be handed out while new
            // ones fill.
            this.buffers = new ChunkBufferPool[4];
            for (int i = 0; i < buffers.length; ++i) {
                buffers[i] = new ChunkBufferPool();
            }
        }

        private void flushQueued(final Iterable<Frame> any,
                                 final Iterable<Frame> data) {
            try {
                final OutputStream stream = transportLayer.getOutputStream();
                if ((any != null) || (data != null)) {
                    // stream.flush runs even when nothing was queued. Write failures go to
                    // handler.onException and are not rethrown.
                    sender.send(stream, any, data, streamManager.getOutChunkSize());
                }
                stream.flush();
            } catch (final Exception e) {
                handler.onException(
                        "Failed to write bytes to the transport output stream",
                        e);
            }
        }

        @Override
        public void onData(final InputStream stream, final int bytes) {
            // bytes == 0 marks a call with no incoming data, and it is used to check the
            // inactivity timeout. Queued output is flushed on every call either way.
            if (bytes == 0) { // there is no incoming data
                if (RtmpEncoder.this.isInactive()) {
                    handler.onMessage("Inactivity timeout is expired");
                }
            } else {
                handler.onReadStart();
                drainInput(stream, bytes);
                handler.onReadEnd();
            }

            handler.onWriteStart();
            // Queued frames reach the transport only here, on the transport's onData callback;
            // sendFrame and the write methods only enqueue.
            flushQueued(takeMessages(), takeMedia());
            handler.onWriteEnd();
        }

        /**
         * Chooses the receiver and the sender for the connection.
         *
         * @param useTunneling {@code Boolean.TRUE} if tunneling is used
         * @param maxUploadBandwidth upload bandwidth limit, or {@code null}
         * @param IOTimeout bandwidth utilization rate, or {@code null} for 50
         */
        public void configure(final Object useTunneling,
                              final Object maxUploadBandwidth, final Object IOTimeout) {
            // Each call installs a fresh InputReader, dropping any partially parsed input.
            receiver = new InputReader(inputBuffer);

            // maxUploadBandwidth and IOTimeout must be Integer when present, or the cast throws
            // ClassCastException. A missing or non-positive bandwidth selects a sender without a
            // byte budget.
            final int bandwidth = maxUploadBandwidth == null ? -1
                    : ((Integer) maxUploadBandwidth).intValue();
            final int speed = IOTimeout == null ? 50
                    : ((Integer) IOTimeout).intValue();

            //获取输出方式
            if (Boolean.TRUE.equals(useTunneling)) {
                if (bandwidth > 0) {
                    sender = new BufferedSender(outputBuffer, bandwidth, speed);
                } else {
                    sender = new DirectSender(outputBuffer);
                }
            } else {
                if (bandwidth > 0) {
                    sender = new DelayedSender(outputBuffer, bandwidth, speed);
                } else {
                    sender = new SplitSender(outputBuffer);
                }
            }
        }

        @Override
        public void onMessage(final String message) {
            // A null message means the transport has disconnected.
            handler.onWarning(
                    message == null ? "Disconnected from the transport layer"
                            : message);
        }

        public void setRemoteBytes(final byte[] remoteBytes) {
            this.receiver.setRemoteBytes(remoteBytes);
        }

        public int getQueuedTime(final int streamId) {
            return sender.getQueuedTime(streamId);
        }

        public void waitForDrain() {
            final long since = System.currentTimeMillis();
            // Waits at most about 500 ms, in 50 ms steps, for onData to take the pending service
            // messages; queued media is not waited for.
            while (messages != null) {
                if (System.currentTimeMillis() - since < 500) {
                    // wait for data to flush
                    try {
                        Thread.sleep(50);
                    } catch (final Exception ignored) {
                    }
                } else {
                    break;
                }
            }

            // From here on, incoming data is ignored and further sends are dropped by the null
            // sender. Any service messages still pending are discarded.
            receiver = NULL_RECEIVER;
            sender = NULL_SENDER;
            messages = null;
        }

        public int getQueuedSize() {
            return sender.getQueued();
        }

        public int clearQueue(final int streamId) {
            return sender.clearQueue(streamId);
        }

        public int getQueuedBytes(final int streamId) {
            return sender.getQueuedBytes(streamId);
        }

        public void setBandwidth(final int bandwidth) {
            sender.setBandwidth(bandwidth);
        }

        /**
         * Enqueues the specified frame for transmission. Video and aggregate
         * messages go to the media queue, all others to the message queue.
         *
         * @param chunk
         *            frame to enqueue.
         */
        public void enqueue(final Frame chunk) {
            synchronized (lock) {
                // Only video (9) and aggregate (22) frames go to the media queue, which the
                // bandwidth-limited senders pace. Audio (8) and all other types go to the message
                // queue, which every sender writes in full and ahead of media.
                switch (chunk.header.messageTypeId) {
                    case 9:
                    case 22:
                        if (media == null) {
                            // Lists are taken round-robin from the four pooled lists and cleared
                            // when picked. A list handed to the sender is next cleared four
                            // pickups later.
                            media = buffers[bufferIndex++ % buffers.length];
                            media.clear();
                        }
                        media.add(chunk);
                        break;
                    default:
                        if (messages == null) {
                            messages = buffers[bufferIndex++ % buffers.length];
                            messages.clear();
                        }
                        messages.add(chunk);
                        break;
                }
            }
        }

        /**
         * Returns current service messages queue and resets it to {@code null}.
         *
         * @return current service messages queue.
         */
        private Iterable<Frame> takeMessages() {
            synchronized (lock) {
                // Handing the list out and setting the field to null under the lock makes the next
                // enqueue start another list, so frames queued afterwards are not added to the one
                // the sender holds.
                final List<Frame> list = messages;
                if (list != null) {
                    messages = null;
                }
                return list;
            }
        }

        /**
         * Returns current media data queue and resets it to {@code null}.
         *
         * @return current media data queue.
         */
        private Iterable<Frame> takeMedia() {
            synchronized (lock) {
                final List<Frame> list = media;
                if (list != null) {
                    media = null;
                }
                return list;
            }
        }

        /**
         * Drains inbound stream. Assembles RTMP frames and fires events.
         *
         * @param stream input data stream.
         * @param bytes amount of bytes available on the provided stream.
         */
        private final void drainInput(final InputStream stream, final int bytes) {
            int available = bytes;

            // Keeps reading while the stream reports available bytes; an IOException from
            // available ends the loop.
            while (available > 0) {
                receiver.receive(stream, available);
                try {
                    available = stream.available();
                } catch (final IOException ignored) {
                    available = 0;
                }
            }
        }
    }

    /**
     * Forgets the chunk stream states of the command, audio and video
     * channels of the given stream.
     *
     * @param streamId
     *            stream ID.
     */
    @Override
    public void resetStreamState(final int streamId) {
        streamManager.removeState(channelId(streamId,
                RtmpEncoder.CHANNEL_TYPE_COMMAND));
        streamManager.removeState(channelId(streamId,
                RtmpEncoder.CHANNEL_TYPE_AUDIO));
        streamManager.removeState(channelId(streamId,
                RtmpEncoder.CHANNEL_TYPE_VIDEO));
    }

    /**
     * Sets bandwidth limit of the sender.
     *
     * @param bandwidth bandwidth limit
     */
    @Override
    public void setUploadBandwidth(final int bandwidth) {
        channel.setBandwidth(bandwidth);
    }

    /**
     * Sets outgoing chunk size.
     *
     * @param size
     *            chunk size.
     */
    @Override
    public void setOutChunkSize(final int size) {
        this.streamManager.setOutChunkSize(size);
    }

    /**
     * Sets incoming chunk size.
     *
     * @param size
     *            chunk size.
     */
    @Override
    public void setInChunkSize(final int size) {
        this.streamManager.setInChunkSize(size);
    }

    /**
     * Sets connection statistics listener.
     *
     * @param statsListener connection statistics listener.
     */
    public void setStatsListener(final ConnectionStats.StatsListener statsListener) {
        this.statsListener = statsListener;
    }

    /**
     * Sets object creator.
     *
     * @param creator
     *            object creator.
     */
    public void setObjectCreator(final IObjectCreator creator) {
        this.objectCreator = creator;
    }

    /**
     * Sets time (in seconds) that connection is allowed to be idle. A
     * negative value disables the check.
     *
     * @param inactivityTimeout
     *            inactivity timeout (in seconds).
     * @see #isInactive()
     */
    public void setInactivityTimeout(final int inactivityTimeout) {
        this.inactivityTimeout = inactivityTimeout;
    }

    /**
     * Sets the maximum size of an incoming message. Values smaller than
     * {@code 16384} reset it to 2 MB.
     *
     * @param val
     *            new max packet size.
     */
    public void setMaxPacketSize(final int val) {
        this.maxPacketSize = val < DEFAULT_BUFFER_SIZE ? 2 * 1024 * 1024 : val;
    }

    /**
     * If {@code true} then absolute timestamps will be used for media
     * messages, when {@code false} relative timestamps will be used.
     *
     * @param useAbsoluteTimestamps
     *            {@code true} 使用绝对时间戳, {@code false} 使用相对时间戳.
     */
    public void setUseAbsoluteTimestamps(final boolean useAbsoluteTimestamps) {
        this.useAbsoluteTimestamps = useAbsoluteTimestamps;
    }

    /**
     * Sets {@code useZeroStart} configuration property.
     *
     * @param useZeroStart {@code true} to issue 0 as initial timestamp, {@code false}
     *            to use the time passed since the handshake.
     */
    public void setUseZeroStart(final boolean useZeroStart) {
        this.useZeroStart = useZeroStart;
    }

    /**
     * Sets handshake timeout in seconds. Non-positive values are ignored.
     *
     * @param handshakeTimeout
     *            timeout in seconds.
     */
    public void setHandshakeTimeout(final int handshakeTimeout) {
        this.handshakeTimeout = handshakeTimeout > 0 ? handshakeTimeout
                : this.handshakeTimeout;
    }

    @Override
    public ConnectionStats getSession() {
        return transportLayer.getSession();
    }

    public EncryptionInfo getEncryption() {
        return encryption;
    }

    /**
     * Drops the media chunks queued for the given stream except the one being
     * sent.
     *
     * @param streamId message stream ID.
     * @return summed timestamps of the dropped chunks.
     */
    @Override
    public int clearQueue(final int streamId) {
        return channel.clearQueue(streamId);
    }

    @Override
    public String getName() {
        // Returns null until setConnection has run.
        return transportLayer == null ? null : transportLayer.getProtocol();
    }

    /**
     * Attaches this layer to the transport layer.
     *
     * @throws IOException if an output operation fails.
     */
    @Override
    public void setConnection(final Connection stream) throws IOException {
        if (stream == null) {
            throw new IllegalArgumentException(
                    "Parameter 'transportLayer' is null");
        }

        // The sender and receiver are chosen before the channel is registered with the transport,
        // so the first callback already finds them.
        channel.configure(stream.getParameters().get("useTunneling"),
                stream.getParameters().get("maxUploadBandwidth"),
                stream.getParameters().get("IOTimeout"));

        this.transportLayer = stream;
        // statsListener must be set before setConnection to be registered with the session; a
        // later setStatsListener only changes the field.
        transportLayer.getSession().addListener(statsListener);
        transportLayer.addListener(channel);
    }

    /**
     * Sets listener. Only one listener can be set at a time; {@code null}
     * restores the default one.
     *
     * @param listener client listener.
     */
    @Override
    public void addListener(final ClientListener listener) {
        handler = listener == null ? DEFAULT_HANDLER : listener;
    }

    /**
     * Performs the handshake and starts the transport layer.
     *
     * @param encrypted value passed to the handshake.
     * @param parameters handshake parameters.
     * @throws IOException if an I/O operation fails.
     */
    @Override
    public void handshake(final boolean encrypted,
            final Map<String, Object> parameters) throws IOException {
        // The "__use_encryption__" marker set below is read here, so a repeated handshake on the
        // same transport passes true as the second argument.
        encryption = EncryptionFactory.handshake(encrypted,
                transportLayer.getParameters().get("__use_encryption__") != null,
                transportLayer.getInputStream(),
                transportLayer.getOutputStream(), handshakeTimeout, parameters);
        this.encrypted = encrypted;
        // The markers are set only when the handshake produced an input or an output cipher.
        if (encryption.encryptionIn != null || encryption.encryptionOut != null) {
            transportLayer.getParameters().put("__use_encryption__", true);
            transportLayer.getParameters().put("__encryption_in__", encryption.encryptionIn);
            transportLayer.getParameters().put("__encryption_out__", encryption.encryptionOut);
        }
        transportLayer.start();
        // Reset after start, so the first command's delta counts from the end of the handshake.
        lastWriteTime = System.currentTimeMillis();
    }

    /**
     * Writes a user control message.
     *
     * @param body
     *            user control event data.
     * @throws IOException
     *             if an output operation fails.
     */
    @Override
    public void sendUserControl(final UserControlMessage body)
            throws IOException {
        // Protocol control and user control messages all go on the control chunk stream,
        // channelIds[0].
        final Frame.Header header = createHeader((byte) 4,
                channelIds[0]);
        sendFrame(new UserControlChunk(header, body));
    }

    /**
     * Writes an AMF3 shared object message.
     *
     * @param message
     *            shared object message.
     * @throws IOException
     *             if an output operation fails.
     */
    @Override
    public void sendSharedObject(final SharedObjectMessage message)
            throws IOException {
        final Frame.Header header = createHeader((byte) 16,
                channelIds[1]);

        // This path always uses AMF3 (type 16); sendSharedObjectWithEncoding uses type 19 for AMF0.
        sendFrame(new SharedObjectMessageChunk(header, message,
                ObjectEncoding.AMF3));
    }

    /**
     * Writes a shared object message with the given encoding.
     *
     * @param message
     *            shared object message.
     * @param encoding
     *            object encoding.
     * @throws IOException
     *             if an output operation fails.
     */
    @Override
    public void sendSharedObjectWithEncoding(final SharedObjectMessage message,
            final ObjectEncoding encoding) throws IOException {
        final Frame.Header header = createHeader(
                encoding == ObjectEncoding.AMF0 ? (byte) 19 : (byte) 16,
                channelIds[1]);
        sendFrame(new SharedObjectMessageChunk(header, message, encoding));
    }

    /**
     * Sends the acknowledgement (amount of bytes read).
     *
     * @param bytesRead amount of bytes read.
     * @throws IOException
     *             if an output operation fails.
     */
    @Override
    public void sendAcknowledgement(final long bytesRead) throws IOException {
        final Frame.Header header = createHeader((byte) 3, channelIds[0]);
        // bytesRead is narrowed to int, so counts above 2147483647 wrap to negative values.
        sendFrame(new NumericMessage(header, (int) bytesRead));
    }

    /**
     * Sends the chunk size.
     *
     * @param size chunk size.
     * @throws IOException
     *             if an output operation fails.
     */
    @Override
    public void setChunkSize(final int size) throws IOException {
        final Frame.Header header = createHeader((byte) 1, channelIds[0]);
        sendFrame(new NumericMessage(header, size));
    }

    /**
     * Sends the window size.
     *
     * @param size window size.
     * @throws IOException
     *             if an output operation fails.
     */
    @Override
    public void setWindowSize(final int size) throws IOException {
        final Frame.Header header = createHeader((byte) 5, channelIds[0]);
        sendFrame(new NumericMessage(header, size));
    }

    /**
     * Sends the peer bandwidth.
     *
     * @param bandwidth bandwidth.
     * @throws IOException
     *             if an output operation fails.
     */
    @Override
    public void setBandwidth(final int bandwidth) throws IOException {
        final Frame.Header header = createHeader((byte) 6, channelIds[0]);
        sendFrame(new NumericMessage(header, bandwidth));
    }

    /**
     * Sets bytes passed to the message dispatcher.
     *
     * @param bytes
     *            bytes, or {@code null}.
     */
    @Override
    public void setRemoteBytes(final byte[] bytes) {
        this.channel.setRemoteBytes(bytes);
    }

    /**
     * Returns summed timestamps of the media chunks queued for the stream.
     *
     * @param streamId
     *            message stream ID.
     *
     * @return summed timestamps of the queued chunks.
     */
    @Override
    public int getQueuedTime(final int streamId) {
        return this.channel.getQueuedTime(streamId);
    }

    /**
     * Returns amount of bytes waiting to be sent for the stream.
     *
     * @param streamId
     *            message stream ID.
     *
     * @return amount of bytes waiting to be sent.
     */
    @Override
    public int getQueuedBytes(final int streamId) {
        return this.channel.getQueuedBytes(streamId);
    }

    /**
     * Returns total amount of queued bytes.
     *
     * @return total amount of queued bytes.
     */
    @Override
    public int getQueuedSize() {
        return this.channel.getQueuedSize();
    }

    /**
     * Writes audio data.
     *
     * @param streamId
     *            stream ID
     * @param messageStreamId
     *            message stream ID
     * @param media
     *            data wrapper
     * @throws IOException
     *             if an output operation fails
     */
    @Override
    public void writeAudio(final int streamId, final int messageStreamId,
                           final MediaData media) throws IOException {
        final int chunkStreamId = channelId(streamId,
                RtmpEncoder.CHANNEL_TYPE_AUDIO);
        final Frame.Header header;
        // The lock makes the first-packet check in resolveTimestamp and setLastSentHeader a single
        // step, so two concurrent writers on one chunk stream can't both be treated as its first
        // packet.
        synchronized (this) {
            header = createHeaderWithTime((byte) 8, chunkStreamId,
                    messageStreamId, resolveTimestamp(chunkStreamId, media));

            // The header is recorded before the frame is queued, so the next call on this chunk
            // stream no longer counts as the first packet.
            streamManager.setLastSentHeader(header);
        }
        sendFrame(new MediaMessage(header, media));
    }

    /**
     * Writes video data.
     *
     * @param streamId
     *            stream ID
     * @param messageStreamId
     *            message stream ID
     * @param media
     *            data wrapper
     * @throws IOException
     *             if an output operation fails
     */
    @Override
    public void writeVideo(final int streamId, final int messageStreamId,
                                 final MediaData media) throws IOException {
        final int chunkStreamId = channelId(streamId,
                RtmpEncoder.CHANNEL_TYPE_VIDEO);
        final Frame.Header header;
        synchronized (this) {
            header = createHeaderWithTime((byte) 9, chunkStreamId,
                    messageStreamId, resolveTimestamp(chunkStreamId, media));

            streamManager.setLastSentHeader(header);
        }
        sendFrame(new MediaMessage(header, media));
    }

    /**
     * Writes a message of the given type.
     *
     * @param streamId
     *            stream ID
     * @param messageStreamId
     *            message stream ID
     * @param type
     *            message type ID
     * @param message
     *            message body
     */
    @Override
    public void writeMessage(final int streamId, final int messageStreamId,
                             final byte type, final ByteArray message) throws IOException {
        sendBody(
                createHeaderWithStream(type, channelId(streamId,
                        RtmpEncoder.CHANNEL_TYPE_COMMAND), messageStreamId),
                message);
    }

    /**
     * Writes aggregate data.
     *
     * @param streamId
     *            stream ID
     * @param messageStreamId
     *            message stream ID
     * @param chunkData
     *            data wrapper
     */
    @Override
    public void writeAggregate(final int streamId, final int messageStreamId,
                               final MediaData chunkData) throws IOException {
        // Aggregates share the video chunk stream but use rtime as is and do not update the last
        // header.
        final Frame.Header header = createHeaderWithTime((byte) 22,
                channelId(streamId, RtmpEncoder.CHANNEL_TYPE_VIDEO),
                messageStreamId, chunkData.rtime);
        sendFrame(new MediaMessage(header, chunkData));
    }

    /**
     * Writes an AMF3 command message.
     *
     * @param streamId
     *            stream ID
     * @param messageStreamId
     *            message stream ID
     * @param message
     *            method call message
     */
    @Override
    public void writeCommandStream(final int streamId, final int messageStreamId,
                                   final InvokeMessage message) throws IOException {
        final Frame.Header header = createHeaderWithTime((byte) 17,
                channelId(streamId, RtmpEncoder.CHANNEL_TYPE_COMMAND),
                messageStreamId, computeInvokeDelta(messageStreamId, message));

        sendFrame(new InvokeMessageChunk(header, message,
                ObjectEncoding.AMF3));
    }

    /**
     * Writes a command message with the given encoding.
     *
     * @param streamId
     *            stream ID
     * @param messageStreamId
     *            message stream ID
     * @param message
     *            method call message
     * @param encoding
     *            message encoding.
     */
    @Override
    public void writeCommandStreamWithEncoding(final int streamId,
                                               final int messageStreamId, final InvokeMessage message,
                                               final ObjectEncoding encoding) throws IOException {
        final Frame.Header header = createHeaderWithTime(
                encoding == ObjectEncoding.AMF0 ? (byte) 20 : (byte) 17,
                channelId(streamId, RtmpEncoder.CHANNEL_TYPE_COMMAND),
                messageStreamId, computeInvokeDelta(messageStreamId, message));

        sendFrame(new InvokeMessageChunk(header, message, encoding));
    }

    /**
     * Closes the channel and the underlying transport layer.
     */
    @Override
    public void close() {
        if (channel != null) {
            // Pending service messages get their short drain before the transport closes.
            channel.waitForDrain();
        }
        if (transportLayer != null) {
            transportLayer.close();
        }

        // After close, channel is null, so any later send or queue query throws
        // NullPointerException.
        channel = null;
        handler = DEFAULT_HANDLER;
        objectCreator = null;
        references = null;
    }

    /**
     * Writes an AMF3 data message.
     *
     * @param streamId
     *            stream ID
     * @param messageStreamId
     *            message stream ID
     * @param message
     *            message.
     * @throws IOException
     *             if an output operation fails.
     */
    @Override
    public void writeData(final int streamId, final int messageStreamId,
            final InvokeMessage message) throws IOException {
        final Frame.Header header = createHeaderWithStream((byte) 15,
                channelId(streamId, RtmpEncoder.CHANNEL_TYPE_COMMAND),
                messageStreamId);

        sendFrame(new InvokeMessageChunk(header, message,
                ObjectEncoding.AMF3));
    }

    /**
     * Writes a message with the given encoding: a command if
     * {@code messageStreamId == 0}, a data message otherwise.
     *
     * @param streamId
     *            stream ID
     * @param messageStreamId
     *            message stream ID
     * @param message
     *            message
     * @param encoding
     *            object encoding to use
     * @throws IOException
     *             if an output operation fails
     */
    @Override
    public void writeCommandWithEncoding(final int streamId,
                                         final int messageStreamId, final InvokeMessage message,
                                         final ObjectEncoding encoding)
            throws IOException {
        // Type IDs: AMF0 command 20, AMF0 data 18, AMF3 command 17, AMF3 data 15. Message stream 0
        // selects the command form.
        final Frame.Header header = createHeaderWithTime(
                encoding == ObjectEncoding.AMF0 ? (messageStreamId == 0 ? (byte) 20
                        : (byte) 18)
                        : (messageStreamId == 0 ? (byte) 17
                        : (byte) 15),
                channelId(streamId, RtmpEncoder.CHANNEL_TYPE_COMMAND),
                messageStreamId, computeInvokeDelta(messageStreamId, message));

        sendFrame(new InvokeMessageChunk(header, message, encoding));
    }

    /**
     * Returns layer info
     *
     * @return layer info.
     */
    @Override
    public ProtocolLayerInfo getLayerInfo() {
        final ConnectionStats session = getSession();

        // Queued and sent byte counts are reported only while the session has bytes queued.
        return (session.getQueuedBytes() == 0) ? new ProtocolLayerInfo(
                session.getHost(), session.getPort(),
                streamManager.getTotalReceived(), streamManager.getTotalSent())
                : new ProtocolLayerInfo(session.getHost(), session.getPort(),
                streamManager.getTotalReceived(),
                streamManager.getTotalSent(), session.getQueuedBytes(),
                session.getSentBytes());
    }

    /**
     * Shared object message frame, encoded lazily.
     */
    private final class SharedObjectMessageChunk extends Frame {

        /** encoded message body */
        private ByteArray encodedBody = null;
        /** shared object event */
        private final SharedObjectMessage message;
        /** 此类消息所使用的编码方式 */
        private final ObjectEncoding encoding;

        /**
         * Creates class instance.
         *
         * @param header frame header.
         * @param message shared object event to wrap.
         * @param encoding object encoding to use.
         */
        public SharedObjectMessageChunk(final Frame.Header header,
                                        final SharedObjectMessage message, final ObjectEncoding encoding) {
            super(header);
            this.message = message;
            this.encoding = encoding;
        }

        /**
         * Encodes the message body, enlarging the buffer until it fits.
         *
         * @return encoded body; an empty one if encoding fails
         */
        private ByteArray encodeBody() {
            ByteArray data = sharedBuffer;
            ByteArray body = null;

            while (body == null) {
                try {
                    body = ChunkCodec.encodeSharedObject(data, message,
                            encoding, references, objectCreator);
                } catch (final IndexOutOfBoundsException ignored) {
                    // A buffer that is too small shows up as IndexOutOfBoundsException, and
                    // encoding restarts with four times the size: 16384, then 65536, then 262144.
                    // The grown buffer is not stored back in sharedBuffer.
                    data = new ByteArray(data.length * 4);
                } catch (final Exception e) {
                    // Any other failure is reported as fault 0, and an empty body is sent in place
                    // of the message.
                    handler.onFault(0,
                            "SharedObject (" + message.name
                                    + ") message encoding failure", e);

                    body = new ByteArray(0);
                }
            }

            return body;
        }

        @Override
        public int getLength() {
            // The body is encoded on the first getLength call, which also fixes messageLength;
            // writeTo relies on getLength having been called first.
            if (encodedBody == null) {
                encodedBody = encodeBody();
                header.messageLength = encodedBody.length;
            }

            return encodedBody.length;
        }

        @Override
        public int writeTo(final OutputStream stream, final int position,
                           final int bytes) throws IOException {
            final int available = Math.min(encodedBody.length - position,
                    bytes);
            stream.write(encodedBody.array, encodedBody.offset + position,
                    available);
            return available;
        }
    }

    /**
     * Command or data message frame, encoded lazily.
     */
    private final class InvokeMessageChunk extends Frame {

        /** Encoded message body. */
        private ByteArray encodedBody = null;
        /** 消息类型 */
        private final int messageType;
        /** method invoke message */
        private final InvokeMessage message;
        /** 此类消息所使用的编码方式 */
        private final ObjectEncoding encoding;

        /**
         * Creates class instance.
         *
         * @param header 头部
         * @param message message to wrap
         * @param encoding object encoding to use
         */
        public InvokeMessageChunk(final Frame.Header header,
                                  final InvokeMessage message, final ObjectEncoding encoding) {
            super(header);

            // messageType is read from the header once, at construction, and it picks the encoder.
            this.messageType = header.messageTypeId;
            this.message = message;
            this.encoding = encoding;
        }

        /**
         * Encodes the message body, enlarging the buffer until it fits.
         *
         * @return encoded body; an empty one if encoding fails
         */
        private ByteArray encodeBody() {
            ByteArray data = sharedBuffer;
            ByteArray body = null;

            while (body == null) {
                try {
                    // Type 15 is encoded as AMF3 data and 18 as AMF0 data; every other type is
                    // encoded as a command in the given encoding.
                    switch (messageType) {
                        case 15:
                            body = ChunkCodec.encodeAmf3Data(data, message,
                                    references, objectCreator);
                            break;
                        case 18:
                            body = ChunkCodec.encodeAmf0Data(data, message,
                                    references, objectCreator);
                            break;
                        default:
                            body = ChunkCodec.encodeCommand(data, message,
                                    encoding, references, objectCreator);
                            break;
                    }
                } catch (final IndexOutOfBoundsException ignored) {
                    data = new ByteArray(data.length * 4);
                } catch (final Exception e) {
                    // Any other failure is reported as fault 0, and an empty body is sent in place
                    // of the message.
                    handler.onFault(0,
                            "Method invocation (" + message.methodName
                                    + ") encoding failure", e);

                    body = new ByteArray(0);
                }
            }

            return body;
        }

        @Override
        public int getLength() {
            // The body is encoded on the first getLength call, which also fixes messageLength;
            // writeTo relies on getLength having been called first.
            if (encodedBody == null) {
                encodedBody = encodeBody();
                header.messageLength = encodedBody.length;
            }
            return encodedBody.length;
        }

        @Override
        public int writeTo(final OutputStream stream, final int position,
                           final int bytes) throws IOException {
            final int available = Math.min(encodedBody.length - position,
                    bytes);

            stream.write(encodedBody.array, encodedBody.offset + position,
                    available);

            return available;
        }
    }

    /**
     * Chunk stream table. Queues outgoing chunks per chunk stream and sends
     * them in turns.
     */
    private class ChunkStreamTable {
        /** chunk streams */
        private ChunkStream[] streams = new ChunkStream[0];
        /** 缓冲的总字节数 */
        private volatile int total = 0;

        /**
         * Default constructor.
         */
        public ChunkStreamTable() {
            super();
        }

        /**
         * Counts the streams with data to send.
         *
         * @return number of streams with data to send
         */
        private int countActive() {
            int num = 0;

            for (int i = 0; i < streams.length; ++i) {
                if (streams[i].hasData()) {
                    ++num;
                }
            }

            return num;
        }

        /**
         * Returns the stream with the given chunk stream ID, creating and
         * registering it if it doesn't exist.
         *
         * @param chunkStreamId chunk stream ID.
         * @return the stream with the given chunk stream ID.
         */
        private ChunkStream findOrAddStream(final int chunkStreamId) {
            for (int i = 0; i < streams.length; ++i) {
                if (chunkStreamId == streams[i].chunkStreamId) {
                    return streams[i];
                }
            }

            // The array is replaced and never changed in place, so findStream can walk a snapshot
            // while a stream is being added.
            final ChunkStream[] newStreams = new ChunkStream[streams.length + 1];
            System.arraycopy(streams, 0, newStreams, 0, streams.length);

            newStreams[streams.length] = new ChunkStream(chunkStreamId);
            streams = newStreams;

            return streams[streams.length - 1];
        }

        /**
         * Returns first stream whose last queued chunk has the given message
         * stream ID.
         *
         * @param streamId message stream ID.
         * @return the stream, or {@code null}.
         */
        private ChunkStream findStream(final int streamId) {
            // Matches on the message stream ID of each chunk stream's last queued frame; the first
            // match in insertion order wins.
            final ChunkStream[] snapshot = streams;

            for (final ChunkStream stream : snapshot) {
                if (stream.getStreamId() == streamId) {
                    return stream;
                }
            }

            return null;
        }

        /**
         * Returns total amount of queued bytes.
         *
         * @return total amount of queued bytes.
         */
        public int getTotal() {
            return total;
        }

        /**
         * Drops the queued chunks of the given stream.
         *
         * @param streamId
         *            message stream ID.
         * @return summed timestamps of the dropped chunks.
         */
        public synchronized int clearQueue(final int streamId) {
            final ChunkStream stream = findStream(streamId);
            if (stream == null) {
                return 0;
            }

            // The dropped bytes leave the total, so no count remains for streams without data.
            final int before = stream.getRemaining();
            final int size = stream.clearQueue();
            total -= before - stream.getRemaining();
            return size;
        }

        /**
         * Queues the given chunks and writes queued data to {@code out} until
         * {@code amount} bytes are used or nothing is queued.
         *
         * @param out output buffer.
         * @param chunks frames to queue.
         * @param amount amount of bytes allowed to send.
         * @param maxChunkSize maximum chunk payload size.
         *
         * @throws Exception if an error is occurred.
         */
        public synchronized void write(final OutputStream out,
                final Iterable<Frame> chunks, int amount,
                final int maxChunkSize) throws Exception {
            if (chunks != null) {
                int queued = 0; //总共新增的字节数

                // All new chunks are queued before any are written, so frames left over from
                // earlier calls go out ahead of newer frames of the same chunk stream.
                for (final Frame chunk : chunks) {
                    final ChunkStream stream = findOrAddStream(chunk.header.chunkStreamId);
                    stream.add(chunk);
                    // getLength makes lazily encoded frames encode now, so total and each stream's
                    // remaining count encoded bytes.
                    queued += chunk.getLength();
                }

                total += queued;
            }

            // give each stream an equal share of chunks per round
            while ((total > 0) && (amount > maxChunkSize)) {
                // Worked example: amount 6053, maxChunkSize 128 and 3 streams with data give 6053
                // / 128 / 3 + 1 = 16 chunks per stream this round. The + 1 keeps each share at one
                // chunk or more when the budget is smaller than one chunk per stream.
                final int slices = amount / maxChunkSize / countActive() + 1;
                int sent = 0;

                for (final ChunkStream stream : streams) {
                    sent += stream.writeTo(out, slices, maxChunkSize);
                }

                amount -= sent;
                total -= sent;
            }
        }

        /**
         * Returns summed timestamps of the chunks queued for the stream.
         *
         * @param streamId
         *            message stream ID.
         *
         * @return summed timestamps of the queued chunks.
         */
        public int getQueuedTime(final int streamId) {
            final ChunkStream stream = findStream(streamId);

            return stream == null ? 0 : stream.getQueuedTime();
        }

        /**
         * Returns amount of bytes waiting to be sent for the stream.
         *
         * @param streamId
         *            message stream ID.
         *
         * @return amount of bytes waiting to be sent.
         */
        public int getQueuedBytes(final int streamId) {
            final ChunkStream stream = findStream(streamId);

            return stream == null ? 0 : stream.getRemaining();
        }

        /**
         * Queue of one chunk stream.
         */
        private class ChunkStream {

            /** bytes of the first frame already sent */
            private int sent = 0;
            /** outbound chunk queue */
            private LinkedList<Frame> queue = null;
            /** When true queue contents is being cleared. */
            private volatile boolean draining = false;
            /** message stream ID of the last queued chunk */
            private int streamId = 0;
            /** summed timestamps of the queued chunks */
            private volatile int queuedTime = 0;
            /** 剩余的字节总数 */
            private volatile int remaining = 0;
            /** chunk stream ID */
            public final int chunkStreamId;

            /**
             * Creates class instance.
             *
             * @param chunkStreamId
             *            chunk stream ID.
             */
            public ChunkStream(final int chunkStreamId) {
                super();
                this.chunkStreamId = chunkStreamId;
                this.sent = 0;
                this.queue = new LinkedList<Frame>();
            }

            /**
             * Drops the queued chunks except a partially sent first one.
             *
             * @return summed timestamps of the dropped chunks.
             */
            public synchronized int clearQueue() {
                int size = 0;

                if (draining) {
                    size = 0;
                } else if (queuedTime == 0) { //队列中没有数据
                    size = 0;
                } else {
                    draining = true;
                    try {
                        for (final Frame chunk : queue) {
                            size += chunk.header.timestamp;
                        }

                        // A frame whose first bytes are already out (sent > 0) is kept, so the
                        // peer still receives the rest of that message. Only the frames behind it
                        // are dropped, and its own timestamp is left out of the returned sum.
                        if (sent == 0) {
                            queue.clear();

                            queuedTime = 0;
                            remaining = 0;
                        } else {
                            // keep the frame that is partially sent
                            final Frame chunk0 = queue.getFirst();
                            final LinkedList<Frame> remainings = new LinkedList<Frame>();
                            remainings.add(chunk0);
                            queue = remainings;
                            queuedTime = chunk0.header.timestamp;
                            remaining = chunk0.header.messageLength - sent;
                            size -= queuedTime;
                        }
                    } finally {
                        draining = false;
                    }
                }

                return size;
            }

            /**
             * Writes queued data limited by the given number of chunks.
             *
             * @param out
             *            output stream.
             * @param slices
             *            number of chunks allowed to send.
             * @param maxChunkSize maximum chunk payload size.
             * @return amount of bytes sent.
             * @throws Exception
             *             if an error occurs.
             */
            public int writeTo(final OutputStream out, int slices, final int maxChunkSize)
                    throws Exception {
                // clearQueue sets draining while it empties or replaces the queue. The table's write
                // and clearQueue hold the table's lock, so writeTo does not walk a list that is
                // being changed.
                while (draining) {
                    Thread.sleep(1);
                }

                int bytes = 0;
                while (hasData()) {
                    final Frame chunk = queue.getFirst();
                    streamManager.encodeHeader(chunk.header);
                    // A frame's timestamp leaves queuedTime when its first bytes go out (sent is 0
                    // only at a frame's start), not when the frame is finished.
                    if (sent == 0) {
                        queuedTime -= chunk.header.timestamp;
                    }
                    // writeChunkPartial returns a positive byte offset while the frame is not
                    // fully written and 0 once it is. The offset is kept in sent, so the next
                    // round resumes the frame where it stopped.
                    final int portion = ChunkCodec.writeChunkPartial(out, chunk, sent, slices, maxChunkSize);
                    if (portion > 0) { //该帧未发送完毕
                        bytes += portion - sent;
                        remaining -= portion - sent;
                        sent = portion;

                        break;
                    }
                    //该帧已发送完毕
                    bytes += chunk.header.messageLength - sent;
                    // A finished frame uses up its remaining payload divided by maxChunkSize in
                    // slices. For example, 1000 bytes left at 128 bytes per chunk cost 1000 / 128
                    // = 7 slices.
                    slices -= (chunk.header.messageLength - sent) / maxChunkSize;

                    remaining -= chunk.header.messageLength - sent;
                    sent = 0;

                    queue.removeFirst();
                }

                return bytes;
            }

            /**
             * Adds the specified chunk to the queue.
             *
             * @param parcel
             *            chunk to add.
             */
            public synchronized void add(final Frame parcel) {
                // streamId follows the last added frame, and that is what findStream matches
                // against.
                this.streamId = parcel.header.streamId;
                // queuedTime is the sum of the queued frames' timestamps; clearQueue returns this
                // sum for the frames it drops.
                this.queuedTime += parcel.header.timestamp;
                this.remaining += parcel.getLength();

                queue.add(parcel);
            }

            /**
             * Returns message stream ID of the last queued chunk.
             *
             * @return message stream ID.
             */
            public int getStreamId() {
                return streamId;
            }

            /**
             * Returns amount of remaining bytes in the stream.
             *
             * @return amount of remaining bytes in the stream.
             */
            public int getRemaining() {
                return remaining;
            }

            /**
             * Returns summed timestamps of the queued chunks.
             *
             * @return summed timestamps of the queued chunks.
             */
            public int getQueuedTime() {
                return this.queuedTime;
            }

            /**
             * Returns {@code true} if at least one chunk is queued.
             *
             * @return {@code true} if at least one chunk is queued.
             */
            public boolean hasData() {
                return this.queue.size() > 0;
            }
        }
    }

}
