package com.quanoria.uv.chunk;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.amf.Amf0Reader;
import com.quanoria.uv.amf.Amf0Writer;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.ReferenceTable;
import com.quanoria.uv.amf.support.AmfReferenceTable;
import com.quanoria.uv.connection.ClientHandler;
import com.quanoria.uv.frame.Frame;
import com.quanoria.uv.frame.Frame.Header;
import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.message.SharedObjectMessage;
import com.quanoria.uv.message.SharedObjectMessage.SharedObjectEvent;
import com.quanoria.uv.message.UserControlMessage;
import com.quanoria.uv.stream.MediaData;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * RTMP chunk and message codec (RTMP specification 1.0, sections 5.3 and 7): writes messages as
 * chunks, parses chunk headers, decodes whole messages for the {@link ClientHandler.ClientListener}
 * and encodes command, data and shared object message bodies.
 */
public final class ChunkCodec {
	/** Message header sizes by chunk format 0-3. */
	private static final int[] MESSAGE_HEADER_SIZE = { 11, 7, 3, 0 };
	/** Timestamp field value announcing an extended timestamp. */
	private static final int EXTENDED = 0xFFFFFF;
	/**
	 * Used when no handler is given, so dispatch still decodes and returns the message.
	 */
	private static final ClientHandler.ClientListener NO_LISTENER = new ClientHandler.ClientListenerAdapter();

	/** The last header parsed on this thread and its size, for {@link #headerSize}. */
	private static final ThreadLocal<Object[]> LAST_PARSED = ThreadLocal.withInitial(() -> new Object[2]);
	/** Per context, the chunk streams whose last full/partial header carried an extended timestamp. */
	private static final Map<ChunkStreamContext, BitSet> EXTENDED_STREAMS = Collections
			.synchronizedMap(new WeakHashMap<ChunkStreamContext, BitSet>());

	private ChunkCodec() {
	}

	// ---------------------------------------------------------------------------------------
	// writing chunks

	/** Writes the whole frame as chunks of at most {@code maxChunkSize} body bytes. */
	public static void writeChunk(final ByteArrayOutputStream out, final Frame frame, final int maxChunkSize)
			throws IOException {
		// Integer.MAX_VALUE pieces means no limit on the number of chunks.
		writePieces(out, frame, 0, Integer.MAX_VALUE, maxChunkSize);
	}

	/** Writes the whole frame straight to {@code out}, staging the bytes in {@code buffer}. */
	public static void writeChunkBuffered(final OutputStream out, final Frame frame, final int maxChunkSize,
			final byte[] buffer) throws IOException {
		// Collects bytes in buffer and passes them to out in blocks of buffer.length.
		final OutputStream staged = new OutputStream() {
			private int count = 0;

			@Override
			public void write(final int b) throws IOException {
				// Flushes before storing, so the buffer is always emptied when it is full.
				if (count == buffer.length) {
					flush();
				}
				buffer[count++] = (byte) b;
			}

			@Override
			public void write(final byte[] b, int off, int len) throws IOException {
				while (len > 0) {
					if (count == buffer.length) {
						flush();
					}
					final int n = Math.min(len, buffer.length - count);
					System.arraycopy(b, off, buffer, count, n);
					count += n;
					off += n;
					len -= n;
				}
			}

			@Override
			public void flush() throws IOException {
				// Hands the block to out but does not flush out itself.
				out.write(buffer, 0, count);
				count = 0;
			}
		};
		writePieces(staged, frame, 0, Integer.MAX_VALUE, maxChunkSize);
		// Sends the last, partly filled block.
		staged.flush();
	}

	/**
	 * Writes at most {@code slices} chunks (at least one) of the frame, starting at body offset
	 * {@code sent}. The chunk at offset 0 gets the frame's header, later ones a format 3 header.
	 *
	 * @return the body offset reached, or 0 once the whole frame is written
	 */
	public static int writeChunkPartial(final OutputStream out, final Frame frame, final int sent, final int slices,
			final int maxChunkSize) throws IOException {
		// At least one chunk is written, even when slices is 0 or negative.
		final int reached = writePieces(out, frame, sent, Math.max(slices, 1), maxChunkSize);
		// 0 signals that the frame is done. With a 300-byte body and chunk size 128: starting at 0
		// returns 128, then 256, then 0.
		return reached >= frame.getLength() ? 0 : reached;
	}

	/** Writes up to {@code pieces} chunks from body offset {@code from}; returns the offset reached. */
	private static int writePieces(final OutputStream out, final Frame frame, int from, int pieces,
			final int maxChunkSize) throws IOException {
		final Header header = frame.header;
		final int length = frame.getLength(); // encodes lazy frames
		// At least 1, so every chunk makes progress.
		final int size = Math.max(maxChunkSize, 1);
		// Decided once for the whole message. Every chunk, including format 3 ones, then repeats
		// the 4-byte field.
		final boolean extended = isExtended(header.timestamp);
		// Runs at least once, so a zero-length frame still gets its header.
		do {
			// Only the chunk at offset 0 uses the frame's format, even when writing resumes later.
			if (from == 0) {
				writeHeader(out, header, header.format, extended);
			} else {
				writeHeader(out, header, Header.FORMAT_CONTINUATION, extended);
			}
			final int end = Math.min(length, from + size);
			while (from < end) {
				// writeTo may write less than asked, so this loops until the chunk body is done.
				// Writing nothing throws instead of looping forever.
				final int written = frame.writeTo(out, from, end - from);
				if (written <= 0) {
					throw new IOException("Frame wrote no bytes at offset " + from + " of " + length);
				}
				from += written;
			}
		} while (from < length && --pieces > 0);
		return from;
	}

	/** Basic header, message header of {@code format} and extended timestamp if needed. */
	private static void writeHeader(final OutputStream out, final Header header, final int format,
			final boolean extended) throws IOException {
		final int csid = header.chunkStreamId;
		// csid under 64 fits in one byte. 64 to 319 use a 0 marker and one byte holding csid - 64.
		// Larger ids use marker 1 and two little-endian bytes: 400 gives 0x50, 0x01.
		if (csid < 64) {
			out.write(format << 6 | csid);
		} else if (csid < 320) {
			out.write(format << 6);
			out.write(csid - 64);
		} else {
			out.write(format << 6 | 1);
			out.write((csid - 64) & 0xFF);
			out.write((csid - 64) >> 8);
		}
		// The nested checks rely on the formats full, same stream, same length and type, and
		// continuation being 0 to 3.
		if (format <= Header.FORMAT_SAME_LENGTH_AND_TYPE) {
			// When extended, 0xFFFFFF marks the field and the full value follows the message
			// header.
			write24(out, extended ? EXTENDED : header.timestamp);
			if (format <= Header.FORMAT_SAME_STREAM) {
				write24(out, header.messageLength);
				out.write(header.messageTypeId);
				if (format == Header.FORMAT_FULL) { // little-endian message stream id
					final int id = header.streamId;
					// write(int) keeps only the low 8 bits, so the shifts need no masking.
					out.write(id);
					out.write(id >> 8);
					out.write(id >> 16);
					out.write(id >> 24);
				}
			}
		}
		// Also written after a format 3 header, matching the flag readHeader keeps per chunk
		// stream.
		if (extended) {
			write32(out, header.timestamp);
		}
	}

	// ---------------------------------------------------------------------------------------
	// reading chunk headers

	/**
	 * Parses the chunk header at {@code position}. Formats 1-3 complete the fields from the last
	 * header of the chunk stream (format 1 and 2 timestamps are deltas); the result is recorded
	 * as the new last header.
	 *
	 * @return the header, or null when {@code available} bytes don't hold all of it
	 */
	public static Header readHeader(final byte[] buffer, final int position, final int available,
			final ChunkStreamContext context) {
		// On every null return, nothing has been recorded yet, so the same bytes can be parsed
		// again once more have arrived.
		if (available < 1) {
			return null;
		}
		final int first = buffer[position] & 0xFF;
		// The top 2 bits are the format and the low 6 bits the csid; 0 and 1 mark the 2- and
		// 3-byte forms.
		final int format = first >>> 6;
		int csid = first & 0x3F;
		int p = position + 1;
		if (csid == 0) {
			if (available < 2) {
				return null;
			}
			csid = (buffer[p++] & 0xFF) + 64;
		} else if (csid == 1) {
			if (available < 3) {
				return null;
			}
			// Little-endian plus 64: bytes 0x50 0x01 give 336 + 64 = 400.
			csid = (buffer[p] & 0xFF) + ((buffer[p + 1] & 0xFF) << 8) + 64;
			p += 2;
		}
		final int end = position + available;
		// Only the message header is checked here; the extended field is checked once it is known
		// to be present.
		if (end - p < MESSAGE_HEADER_SIZE[format]) {
			return null;
		}

		final BitSet streams = EXTENDED_STREAMS.computeIfAbsent(context, k -> new BitSet());
		final Header last = context.getLastHeader(csid);
		final Header header = new Header(csid);
		header.format = format;
		// Fields the format omits carry over from the previous header. With no previous header
		// they keep Header's defaults.
		if (last != null) {
			header.timestamp = last.timestamp;
			header.messageLength = last.messageLength;
			header.messageTypeId = last.messageTypeId;
			header.streamId = last.streamId;
		}

		final boolean extended;
		if (format == Header.FORMAT_CONTINUATION) {
			// A format 3 chunk has the 4-byte field only when the stream's last format 0-2 header
			// had it. With no previous header it counts as not extended.
			extended = last == null ? false : streams.get(csid);
			if (extended && end - p < 4) {
				return null;
			}
		} else {
			int time = read24(buffer, p);
			extended = time == EXTENDED;
			if (extended) {
				if (end - p < MESSAGE_HEADER_SIZE[format] + 4) {
					return null;
				}
				// The field follows the message header: at p + 11 for format 0, p + 7 for format
				// 1, p + 3 for format 2.
				time = read32(buffer, p + MESSAGE_HEADER_SIZE[format]);
			}
			// Formats 1 and 2 add a delta: 1000 plus 40 gives 1040. Format 3 keeps the previous
			// timestamp without adding anything.
			header.timestamp = format == Header.FORMAT_FULL || last == null ? time : last.timestamp + time;
			if (format <= Header.FORMAT_SAME_STREAM) {
				header.messageLength = read24(buffer, p + 3);
				header.messageTypeId = buffer[p + 6] & 0xFF;
				if (format == Header.FORMAT_FULL) {
					header.streamId = (buffer[p + 7] & 0xFF) | (buffer[p + 8] & 0xFF) << 8
							| (buffer[p + 9] & 0xFF) << 16 | (buffer[p + 10] & 0xFF) << 24;
				}
			}
			// Only formats 0-2 set the flag; format 3 inherits it.
			streams.set(csid, extended);
		}

		final Object[] parsed = LAST_PARSED.get();
		parsed[0] = header;
		// Basic header (1 to 3 bytes) + message header + 4 when extended: csid 3, format 0,
		// extended gives 1 + 11 + 4 = 16.
		parsed[1] = p - position + MESSAGE_HEADER_SIZE[format] + (extended ? 4 : 0);
		// Also recorded for format 3 chunks, so the next header on this csid builds on this one.
		context.setLastHeader(header);
		return header;
	}

	/** Size in bytes of the chunk header just returned by {@link #readHeader}. */
	public static int headerSize(final Header header) {
		final Object[] parsed = LAST_PARSED.get();
		// Matched by identity, only for the last header parsed on this thread. Otherwise the size
		// is computed from the header's fields, counting it extended when the timestamp is
		// 0xFFFFFF or more.
		if (parsed[0] == header) {
			return (Integer) parsed[1];
		}
		final int csid = header.chunkStreamId;
		return (csid < 64 ? 1 : csid < 320 ? 2 : 3) + MESSAGE_HEADER_SIZE[header.format & 3]
				+ (isExtended(header.timestamp) ? 4 : 0);
	}

	// ---------------------------------------------------------------------------------------
	// decoding messages

	/**
	 * Decodes one whole message and reports it to {@code handler}.
	 *
	 * @return the decoded message (or Boolean.TRUE for abort), null for an unknown message type
	 */
	public static Object dispatch(final Frame message, final ClientHandler.ClientListener handler,
			final ReferenceTable refs, final IObjectCreator creator, final SwfVerification remote) throws IOException {
		final Header header = message.header;
		final ClientHandler.ClientListener listener = handler == null ? NO_LISTENER : handler;
		final int streamId = header.streamId;
		final int type = header.messageTypeId;
		// The whole body is copied before decoding, so each case reads from a byte-array stream
		// whose available() is exact.
		final byte[] body = readBody(message);
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));

		switch (type) {
		case 1: { // set chunk size
			// The top bit is cleared: 0x80001000 gives 4096.
			final int size = in.readInt() & 0x7FFFFFFF;
			listener.onChunkSize(streamId, size);
			return size;
		}
		case 2: // abort
			return Boolean.TRUE;
		case 3: { // acknowledgement
			// Unsigned, so it comes back as a Long.
			final long sequence = in.readInt() & 0xFFFFFFFFL;
			listener.onAcknowledgement(streamId, sequence);
			return sequence;
		}
		case 4: { // user control
			final UserControlMessage ucm = readUserControl(in, remote);
			listener.onNotify(streamId, ucm);
			return ucm;
		}
		case 5: { // window acknowledgement size
			final int size = in.readInt();
			listener.onWindowAckSize(streamId, size);
			return size;
		}
		case 6: { // set peer bandwidth (limit type byte ignored)
			final int bandwidth = in.readInt();
			listener.onPeerBandwidth(streamId, bandwidth);
			return bandwidth;
		}
		case 8: // audio
		case 9: // video
		case 22: { // aggregate
			// Wraps the fresh body array without another copy.
			final MediaData media = new MediaData(header.timestamp, header.timestamp, new ByteArray(body));
			listener.onMedia(streamId, type, media);
			return media;
		}
		case 15: // AMF3 data
		case 18: { // AMF0 data
			final InvokeMessage data;
			// refs is cleared and refilled under the same monitor the encoders use.
			synchronized (lock(refs)) {
				// Both kinds are read with Amf0Reader; AMF3 values arrive through the AVM+ marker.
				final List<Object> values = readValues(in, type == 15 ? body : null, refs, creator);
				// Data messages have no invoke id: the first value is the name and the rest are
				// arguments.
				data = new InvokeMessage(0, string(values.isEmpty() ? null : values.get(0)), null,
						values.size() > 1 ? values.subList(1, values.size()).toArray() : new Object[0]);
			}
			listener.onDataMessage(header.chunkStreamId, streamId, data);
			return data;
		}
		case 17: // AMF3 command
		case 20: { // AMF0 command
			final InvokeMessage command;
			synchronized (lock(refs)) {
				// Name, transaction id, command object, then arguments. For "connect", 1, {...}
				// this gives id 1 and no arguments. An id that isn't a number becomes 0.
				final List<Object> values = readValues(in, type == 17 ? body : null, refs, creator);
				final Object id = values.size() > 1 ? values.get(1) : null;
				command = new InvokeMessage(id instanceof Number ? ((Number) id).intValue() : 0,
						string(values.isEmpty() ? null : values.get(0)), values.size() > 2 ? values.get(2) : null,
						values.size() > 3 ? values.subList(3, values.size()).toArray() : new Object[0]);
			}
			listener.onCommand(streamId, command.invokeId, command);
			return command;
		}
		case 16: // AMF3 shared object
		case 19: { // AMF0 shared object
			final SharedObjectMessage so;
			synchronized (lock(refs)) {
				// An AMF3 body starts with a 0 format byte; without it the name length comes first.
				if (type == 16 && body.length > 1 && body[0] == 0 && body[1] == 0) {
					in.skipBytes(1);
				}
				// readSharedObject clears the table itself.
				so = readSharedObject(in, table(refs), creator);
			}
			listener.onSharedObject(streamId, so);
			return so;
		}
		default:
			// Unknown types reach no listener.
			return null;
		}
	}

	/** Copies the message body out of the frame. */
	private static byte[] readBody(final Frame message) throws IOException {
		final int length = message.getLength();
		final byte[] body = new byte[length];
		final InputStream in = message.openStream();
		if (in == null) {
			// The frame writes into body directly. If it writes more than length,
			// ByteArrayOutputStream throws.
			message.writeTo(new ByteArrayOutputStream(body), 0, length);
			return body;
		}
		int n = 0;
		while (n < length) {
			final int count = in.read(body, n, length - n);
			if (count > 0) {
				n += count;
			} else { // some frame streams return 0 instead of blocking; fall back to single bytes
				final int b = in.read();
				if (b < 0) {
					throw new EOFException("Message body ended after " + n + " of " + length + " bytes");
				}
				body[n++] = (byte) b;
			}
		}
		return body;
	}

	private static UserControlMessage readUserControl(final DataInputStream in, final SwfVerification remote)
			throws IOException {
		final int event = in.readUnsignedShort();
		final UserControlMessage ucm;
		if (event == UserControlMessage.SWF_VERIFY_REQUEST) {
			// The request may carry one byte; -1 when it is absent.
			ucm = new UserControlMessage(event, in.available() > 0 ? in.readUnsignedByte() : -1);
			ucm.data = remote == null ? null : remote.getBytes();
		} else if (event == UserControlMessage.SWF_VERIFY_RESPONSE) {
			ucm = new UserControlMessage(event, -1);
			// The rest of the body is the response data.
			final byte[] data = new byte[in.available()];
			in.readFully(data);
			ucm.data = data;
		} else {
			// Up to three 32-bit values, each -1 when missing, so a -1 that was actually sent
			// looks the same as an absent one. writeMessage uses -1 for "absent" too.
			final int v2 = in.available() >= 4 ? in.readInt() : -1;
			final int v3 = in.available() >= 4 ? in.readInt() : -1;
			final int v4 = in.available() >= 4 ? in.readInt() : -1;
			ucm = new UserControlMessage(event, v2, v3, v4);
		}
		return ucm;
	}

	/**
	 * Clears the references and reads AMF0 values to the end of the body, first skipping the 0
	 * format byte of an AMF3 body ({@code amf3Body} non-null).
	 */
	private static List<Object> readValues(final DataInputStream in, final byte[] amf3Body, final ReferenceTable refs,
			final IObjectCreator creator) throws IOException {
		final ReferenceTable table = table(refs);
		// Cleared for each message, so references never cross messages.
		table.clear();
		if (amf3Body != null && amf3Body.length > 0 && amf3Body[0] == 0) {
			in.skipBytes(1);
		}
		final List<Object> values = new ArrayList<Object>();
		// Reads until the body ends; a truncated value throws EOFException.
		while (in.available() > 0) {
			values.add(Amf0Reader.readValue(in, table, creator));
		}
		return values;
	}

	/** Shared object message: name, version, flags, then events of type, length and data. */
	private static SharedObjectMessage readSharedObject(final DataInputStream in, final ReferenceTable refs,
			final IObjectCreator creator) throws IOException {
		refs.clear();
		final String name = readName(in);
		final int version = in.readInt();
		// Any nonzero value counts as persistent; the encoder writes 2.
		final boolean persistent = in.readInt() != 0;
		in.readInt(); // reserved flags
		final List<SharedObjectEvent> events = new LinkedList<SharedObjectEvent>();
		while (in.available() > 0) {
			final int eventType = in.readUnsignedByte();
			final byte[] data = new byte[in.readInt()];
			in.readFully(data);
			// Each event is parsed from its own slice, so it can't read into the next one.
			final DataInputStream event = new DataInputStream(new ByteArrayInputStream(data));
			// Empty data gives an event with no payload, whatever its type.
			if (data.length == 0) {
				events.add(new SharedObjectEvent(eventType));
			} else if (eventType == 6) { // send message: handler name, then the arguments
				final List<Object> values = new ArrayList<Object>();
				while (event.available() > 0) {
					values.add(Amf0Reader.readValue(event, refs, creator));
				}
				events.add(new SharedObjectEvent(eventType, string(values.isEmpty() ? null : values.get(0)),
						values.size() > 1 ? values.subList(1, values.size()).toArray() : new Object[0]));
			} else if (eventType == 7) { // status: code and level
				events.add(new SharedObjectEvent(eventType, readName(event), readName(event)));
			} else { // property name, then its value when present
				final String property = readName(event);
				events.add(new SharedObjectEvent(eventType, property,
						event.available() > 0 ? Amf0Reader.readValue(event, refs, creator) : null));
			}
		}
		return new SharedObjectMessage(name, version, persistent, events);
	}

	// ---------------------------------------------------------------------------------------
	// encoding messages

	/** Command message (20, or 17 with a leading 0 byte): name, invoke id, source, arguments. */
	public static ByteArray encodeCommand(final ByteArray buffer, final InvokeMessage message,
			final ObjectEncoding encoding, final ReferenceTable refs, final IObjectCreator creator) throws IOException {
		return encodeInvoke(buffer, message, encoding == ObjectEncoding.AMF3, true, refs, creator);
	}

	/** AMF0 data message (18): name, then the arguments. */
	public static ByteArray encodeAmf0Data(final ByteArray buffer, final InvokeMessage message,
			final ReferenceTable refs, final IObjectCreator creator) throws IOException {
		return encodeInvoke(buffer, message, false, false, refs, creator);
	}

	/** AMF3 data message (15): a 0 byte, then the AMF0 data message encoding. */
	public static ByteArray encodeAmf3Data(final ByteArray buffer, final InvokeMessage message,
			final ReferenceTable refs, final IObjectCreator creator) throws IOException {
		return encodeInvoke(buffer, message, true, false, refs, creator);
	}

	private static ByteArray encodeInvoke(final ByteArray buffer, final InvokeMessage message, final boolean amf3,
			final boolean command, final ReferenceTable refs, final IObjectCreator creator) throws IOException {
		// Writing starts at index 0 of buffer.array, whatever buffer's offset. Overflow throws
		// IndexOutOfBoundsException, so the caller can retry with a larger buffer.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream(buffer.array);
		final DataOutputStream out = new DataOutputStream(bytes);
		synchronized (lock(refs)) {
			final ReferenceTable table = table(refs);
			// Cleared for each message, as on the decoding side.
			table.clear();
			if (amf3) {
				out.writeByte(0);
			}
			Amf0Writer.writeValue(out, message.methodName, table, creator);
			if (command) {
				Amf0Writer.writeValue(out, message.invokeId, table, creator);
				Amf0Writer.writeValue(out, message.source, table, creator);
			}
			writeArguments(out, message.arguments, table, creator);
		}
		// Copied so the shared buffer can be reused for the next message.
		return copy(bytes);
	}

	/** Shared object message (19, or 16 with a leading 0 byte). */
	public static ByteArray encodeSharedObject(final ByteArray buffer, final SharedObjectMessage message,
			final ObjectEncoding encoding, final ReferenceTable refs, final IObjectCreator creator) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream(buffer.array);
		final DataOutputStream out = new DataOutputStream(bytes);
		synchronized (lock(refs)) {
			final ReferenceTable table = table(refs);
			table.clear();
			if (encoding == ObjectEncoding.AMF3) {
				out.writeByte(0);
			}
			writeName(out, message.name);
			out.writeInt(message.version);
			out.writeInt(message.persistent ? 2 : 0);
			out.writeInt(0);
			if (message.events != null) {
				for (final SharedObjectEvent event : message.events) {
					out.writeByte(event.eventType);
					// The stream starts at index 0, so the written count is also the index into
					// buffer.array.
					final int lengthAt = bytes.getWritten();
					out.writeInt(0); // patched below
					writeEvent(out, event, table, creator);
					// The length excludes its own 4 bytes: lengthAt 20 and 34 bytes written give
					// 10.
					final int length = bytes.getWritten() - lengthAt - 4;
					final byte[] array = buffer.array;
					// Big-endian, like writeInt.
					array[lengthAt] = (byte) (length >>> 24);
					array[lengthAt + 1] = (byte) (length >>> 16);
					array[lengthAt + 2] = (byte) (length >>> 8);
					array[lengthAt + 3] = (byte) length;
				}
			}
		}
		return copy(bytes);
	}

	private static void writeEvent(final DataOutputStream out, final SharedObjectEvent event,
			final ReferenceTable refs, final IObjectCreator creator) throws IOException {
		switch (event.eventType) {
		case 6: // send message
			// A send event with neither name nor value has empty data, which readSharedObject
			// reads as an event with no payload.
			if (event.name != null || event.value != null) {
				Amf0Writer.writeValue(out, event.name, refs, creator);
				writeArguments(out, event.value, refs, creator);
			}
			break;
		case 7: // status
			writeName(out, event.name);
			// The value is written as a name, via toString; null is written as "".
			writeName(out, event.value == null ? "" : event.value.toString());
			break;
		case 3: // request change
		case 4: // change
			// The value is always written; null becomes the NULL marker.
			writeName(out, event.name);
			Amf0Writer.writeValue(out, event.value, refs, creator);
			break;
		default:
			// Writes nothing when both are null, and only the name when the value is null,
			// matching the reader's "value when present".
			if (event.name != null || event.value != null) {
				writeName(out, event.name);
				if (event.value != null) {
					Amf0Writer.writeValue(out, event.value, refs, creator);
				}
			}
			break;
		}
	}

	/** Arguments: each element of an Object[], nothing for null, else the single value. */
	private static void writeArguments(final DataOutputStream out, final Object arguments, final ReferenceTable refs,
			final IObjectCreator creator) throws IOException {
		// Only an Object[] is spread. A List or primitive array stays one value, written as a
		// strict array.
		if (arguments instanceof Object[]) {
			for (final Object argument : (Object[]) arguments) {
				Amf0Writer.writeValue(out, argument, refs, creator);
			}
		} else if (arguments != null) {
			Amf0Writer.writeValue(out, arguments, refs, creator);
		}
	}

	/** User control message body, sized as {@code UserControlChunk.getLength()} expects. */
	public static void writeMessage(final OutputStream out, final UserControlMessage message) throws IOException {
		out.write(message.eventType >> 8);
		out.write(message.eventType);
		switch (message.eventType) {
		case UserControlMessage.SWF_VERIFY_REQUEST:
			// This event always carries one byte; -1 (absent) is written as 0.
			out.write(message.value2 == -1 ? 0 : message.value2);
			return;
		case UserControlMessage.SWF_VERIFY_RESPONSE:
			if (message.data != null) {
				out.write((byte[]) message.data);
			}
			return;
		default:
			write32(out, message.value2);
			// value3 is written whenever value4 is, so value4 keeps its position. Trailing -1
			// values are left out: 5, -1, -1 gives a 6-byte body.
			if (message.value3 != -1 || message.value4 != -1) {
				write32(out, message.value3);
			}
			if (message.value4 != -1) {
				write32(out, message.value4);
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// helpers

	/** A fresh array of exactly the bytes written, never a view of the shared buffer. */
	private static ByteArray copy(final ByteArrayOutputStream bytes) {
		final ByteArray written = bytes.getArray();
		return new ByteArray(Arrays.copyOfRange(written.array, written.offset, written.offset + written.length));
	}

	/** The table to use: {@code refs}, or a fresh one when it is null (connection closed). */
	private static ReferenceTable table(final ReferenceTable refs) {
		// A fresh table holds no references from earlier values.
		return refs == null ? new AmfReferenceTable(false) : refs;
	}

	/**
	 * The monitor guarding {@code refs}: it is shared by the reading and the writing thread, so
	 * clearing and using it must not interleave.
	 */
	private static Object lock(final ReferenceTable refs) {
		// Every null refs shares the class monitor.
		return refs == null ? ChunkCodec.class : refs;
	}

	private static String string(final Object value) {
		return value == null ? null : value.toString();
	}

	/** UTF-8 string with a 16-bit length and no type marker. */
	private static String readName(final DataInputStream in) throws IOException {
		final byte[] bytes = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static void writeName(final DataOutputStream out, final String name) throws IOException {
		// A null name is written as an empty one.
		final byte[] bytes = (name == null ? "" : name).getBytes(StandardCharsets.UTF_8);
		if (bytes.length > 0xFFFF) {
			throw new IOException("Name longer than 65535 bytes");
		}
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	/** Whether the timestamp needs the 4-byte extended field (unsigned 0xFFFFFF or more). */
	private static boolean isExtended(final int timestamp) {
		// Unsigned, so negative ints count as extended: 0xFFFFFF and -1 are extended, 0xFFFFFE is
		// not.
		return (timestamp & 0xFFFFFFFFL) >= EXTENDED;
	}

	private static int read24(final byte[] b, final int p) {
		return (b[p] & 0xFF) << 16 | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF);
	}

	private static int read32(final byte[] b, final int p) {
		// The result is negative when the top bit is set.
		return (b[p] & 0xFF) << 24 | read24(b, p + 1);
	}

	private static void write24(final OutputStream out, final int value) throws IOException {
		// write(int) keeps only the low 8 bits, so the shifts need no masking.
		out.write(value >> 16);
		out.write(value >> 8);
		out.write(value);
	}

	private static void write32(final OutputStream out, final int value) throws IOException {
		out.write(value >> 24);
		write24(out, value);
	}
}
