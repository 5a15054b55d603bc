package com.quanoria.uv.chunk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.amf.Amf0Reader;
import com.quanoria.uv.amf.Undefined;
import com.quanoria.uv.amf.support.AmfReferenceTable;
import com.quanoria.uv.amf3.Amf3DataReader;
import com.quanoria.uv.connection.ClientHandler;
import com.quanoria.uv.connection.Connection;
import com.quanoria.uv.frame.Frame.Header;
import com.quanoria.uv.message.UserControlMessage;
import com.quanoria.uv.protocol.chunk.assembly.FrameAssembler;
import com.quanoria.uv.protocol.chunk.impl.ByteArrayChunk;
import com.quanoria.uv.stats.ConnectionStats;
import com.quanoria.uv.stream.MediaData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Decoding against byte sequences written out from the AMF0, AMF3 and RTMP chunk specifications. */
public class CodecTest {

	/** Bytes from ints (0..255) and strings, which are written as their ASCII bytes. */
	private static byte[] bytes(Object... parts) throws IOException {
		// Strings go through writeBytes, which keeps the low byte of each char. A Double becomes
		// eight big-endian IEEE bytes. Anything else must be an Integer and is written as one
		// byte.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		for (Object p : parts) {
			if (p instanceof String) {
				data.writeBytes((String) p);
			} else if (p instanceof Double) {
				data.writeDouble((Double) p);
			} else {
				data.writeByte((Integer) p);
			}
		}
		return out.toByteArray();
	}

	private static Object amf0(byte[] b) throws IOException {
		// Reference tables are built in AMF0 mode here and in AMF3 mode for amf3().
		return Amf0Reader.read(new ByteArrayInputStream(b), new AmfReferenceTable(false), null);
	}

	private static Object amf3(byte[] b) throws IOException {
		return Amf3DataReader.readMarkedValue(new DataInputStream(new ByteArrayInputStream(b)), new AmfReferenceTable(true), null);
	}

	@Test
	public void amf0Values() throws IOException {
		assertEquals(1.5, amf0(bytes(0x00, 1.5)));
		// A whole-number double decodes as the Integer 3.
		assertEquals(3, amf0(bytes(0x00, 3.0)));
		assertEquals(Boolean.TRUE, amf0(bytes(0x01, 0x01)));
		assertEquals("hi", amf0(bytes(0x02, 0, 2, "hi")));
		assertNull(amf0(bytes(0x05)));
		assertSame(Undefined.INSTANCE, amf0(bytes(0x06)));
		// Date marker, milliseconds as a double, then a two-byte time zone of 0.
		assertEquals(new Date(1000), amf0(bytes(0x0B, 1000.0, 0, 0)));
		// A long string has a four-byte length.
		assertEquals("long", amf0(bytes(0x0C, 0, 0, 0, 4, "long")));

		Map<String, Object> object = new LinkedHashMap<String, Object>();
		object.put("a", 1);
		object.put("b", "x");
		// Name/value pairs end with an empty name (0, 0) and the 0x09 end marker. The ECMA array
		// below adds a four-byte count of 2 first.
		assertEquals(object, amf0(bytes(0x03, 0, 1, "a", 0x00, 1.0, 0, 1, "b", 0x02, 0, 1, "x", 0, 0, 0x09)));
		assertEquals(object, amf0(bytes(0x08, 0, 0, 0, 2, 0, 1, "a", 0x00, 1.0, 0, 1, "b", 0x02, 0, 1, "x", 0, 0, 0x09)));
		assertEquals(Arrays.asList(7, "y"), amf0(bytes(0x0A, 0, 0, 0, 2, 0x00, 7.0, 0x02, 0, 1, "y")));

		// A strict array (reference 0) whose second element refers back to its first, the object (reference 1).
		List<?> withReference = (List<?>) amf0(bytes(0x0A, 0, 0, 0, 2, 0x03, 0, 1, "a", 0x00, 1.0, 0, 0, 0x09, 0x07, 0, 1));
		// The 0x07 reference yields the same instance, not an equal copy.
		assertSame(withReference.get(0), withReference.get(1));
		// An AMF3 value inside AMF0: the 0x11 marker, then AMF3 integer 5.
		assertEquals(5, amf0(bytes(0x11, 0x04, 0x05)));
	}

	@Test
	public void amf3Values() throws IOException {
		assertSame(Undefined.INSTANCE, amf3(bytes(0x00)));
		assertNull(amf3(bytes(0x01)));
		assertEquals(Boolean.FALSE, amf3(bytes(0x02)));
		assertEquals(Boolean.TRUE, amf3(bytes(0x03)));
		// U29 integer: 0x82 has its high bit set, so 2 << 7 = 256, plus 0x2C = 44, gives 300.
		assertEquals(300, amf3(bytes(0x04, 0x82, 0x2C)));
		assertEquals(2.5, amf3(bytes(0x05, 2.5)));
		// 0x07 = (3 << 1) | 1: an inline string of length 3.
		assertEquals("abc", amf3(bytes(0x06, 0x07, "abc")));
		assertEquals(new Date(2000), amf3(bytes(0x08, 0x01, 2000.0)));
		// 0x05 is an inline dense array of length 2; 0x01 is its empty associative part.
		assertEquals(Arrays.asList(1, 2), amf3(bytes(0x09, 0x05, 0x01, 0x04, 0x01, 0x04, 0x02)));
		// The second string is a reference (index 0) to the first.
		assertEquals(Arrays.asList("ab", "ab"), amf3(bytes(0x09, 0x05, 0x01, 0x06, 0x05, "ab", 0x06, 0x00)));
		// 0x0B is inline dynamic traits with no sealed members. 0x01 is the empty class name, 0x03
		// "k" a key of length 1, and the final 0x01 ends the keys.
		assertEquals(Collections.singletonMap("k", 1), amf3(bytes(0x0A, 0x0B, 0x01, 0x03, "k", 0x04, 0x01, 0x01)));
		// 0x05 is an inline byte array of length 2.
		assertArrayEquals(new byte[] { 9, 8 }, ((ByteArray) amf3(bytes(0x0C, 0x05, 9, 8))).toByteArray());
	}

	private static Header read(ChunkStreamManager context, byte[] b) {
		Header h = ChunkCodec.readHeader(b, 0, b.length, context);
		// The decoder must consume the whole array, no more and no fewer bytes.
		assertEquals(b.length, ChunkCodec.headerSize(h));
		return h;
	}

	private static void assertHeader(Header h, int format, int chunkStreamId, int timestamp, int length, int type, int streamId) {
		assertEquals(Arrays.asList(format, chunkStreamId, timestamp, length, type, streamId),
				Arrays.asList(h.format, h.chunkStreamId, h.timestamp, h.messageLength, h.messageTypeId, h.streamId));
	}

	@Test
	public void chunkHeadersOfEveryType() {
		// In the first byte, the top two bits are the format and the low six the chunk stream id.
		// Ids 0 and 1 select the two- and three-byte forms. The manager keeps the last header of
		// each chunk stream, so each line depends on the ones above.
		ChunkStreamManager context = new ChunkStreamManager();
		// Type 0 on chunk stream 3: timestamp 100, length 200, type 20, message stream 1 (little-endian).
		assertHeader(read(context, new byte[] { 0x03, 0, 0, 100, 0, 0, (byte) 200, 20, 1, 0, 0, 0 }), 0, 3, 100, 200, 20, 1);
		// Type 1: a 10 ms delta, length 50, type 18; the message stream carries over.
		assertHeader(read(context, new byte[] { 0x43, 0, 0, 10, 0, 0, 50, 18 }), 1, 3, 110, 50, 18, 1);
		// Type 2: only a 5 ms delta.
		assertHeader(read(context, new byte[] { (byte) 0x83, 0, 0, 5 }), 2, 3, 115, 50, 18, 1);
		// Type 3: everything carries over.
		assertHeader(read(context, new byte[] { (byte) 0xC3 }), 3, 3, 115, 50, 18, 1);
		// Two-byte id: 64 + 10 = 74; three-byte id: 64 + 1 + 256 * 1 = 321.
		assertHeader(read(context, new byte[] { 0x00, 10, 0, 0, 1, 0, 0, 4, 8, 0, 0, 0, 0 }), 0, 74, 1, 4, 8, 0);
		assertHeader(read(context, new byte[] { 0x01, 1, 1, 0, 0, 1, 0, 0, 4, 9, 0, 0, 0, 0 }), 0, 321, 1, 4, 9, 0);
		// An extended timestamp: 0xFFFFFF in the header, then the real value in four bytes.
		assertHeader(read(context, new byte[] { 0x04, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 4, 9, 0, 0, 0, 0, 0x01, 0, 0, 0 }),
				0, 4, 0x01000000, 4, 9, 0);
		// Too few bytes for a whole header.
		assertNull(ChunkCodec.readHeader(new byte[] { 0x03, 0, 0 }, 0, 3, context));
	}

	@Test
	public void chunksAndChainsKeepToTheirBytes() throws IOException {
		ChunkStreamManager context = new ChunkStreamManager();
		Header sent = new Header(3, 0, 5, 20, 0);
		context.setLastSentHeader(sent);
		Header received = new Header(3, 0, 3, 20, 0);
		// Offset 1 and length 3 select only bytes 1, 2 and 3.
		context.assemble(new ByteArrayChunk(received, new byte[] { 9, 1, 2, 3, 9 }, 1, 3));
		// Received headers are tracked apart from sent ones, so assembling leaves the sent header
		// in place.
		assertSame(sent, context.getLastSentHeader(3));
		assertSame(received, context.getLastHeader(3));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only the chunk's 3 bytes are written, although 100 are allowed.
		assertEquals(3, new ByteArrayChunk(received, new byte[] { 9, 1, 2, 3, 9 }, 1, 3).writeTo(out, 0, 100));
		assertArrayEquals(new byte[] { 1, 2, 3 }, out.toByteArray());

		FrameAssembler chain = new FrameAssembler(sent, 4);
		chain.append(new ByteArrayChunk(sent, new byte[] { 1, 2, 3 }));
		chain.append(new ByteArrayChunk(sent, new byte[] { 4, 5 }));
		out.reset();
		// Offset 2 and length 2 span the chain: the last byte of the first chunk and the first of
		// the second.
		assertEquals(2, chain.writeTo(out, 2, 2));
		assertArrayEquals(new byte[] { 3, 4 }, out.toByteArray());
		InputStream in = chain.openStream();
		assertEquals(5, in.read(new byte[8], 0, 8));
		assertEquals(-1, in.read(new byte[8], 0, 8));
		// skip stops at the chain's 5 bytes.
		assertEquals(5, chain.openStream().skip(10));
	}

	@Test
	public void controlMessagesWithAndWithoutPayloadDiffer() {
		UserControlMessage plain = new UserControlMessage(UserControlMessage.SWF_VERIFY_RESPONSE, 0);
		UserControlMessage signed = new UserControlMessage(UserControlMessage.SWF_VERIFY_RESPONSE, 0);
		signed.data = new byte[] { 1 };
		// Inequality must hold in both directions.
		assertFalse(plain.equals(signed));
		assertFalse(signed.equals(plain));
	}

	/** Attaches the encoder to a transport with these parameters and no traffic; returns the encoder's listener on it. */
	private static Connection.ConnectionListener attach(RtmpEncoder encoder, Map<String, Object> parameters) throws IOException {
		// A proxy serves as both Connection and ConnectionStats, with getSession returning the
		// proxy itself. Output is discarded and the encoder's ConnectionListener is captured. A
		// method returning primitive long gets 0L, since null cannot be unboxed to it.
		Connection.ConnectionListener[] attached = new Connection.ConnectionListener[1];
		encoder.setConnection((Connection) Proxy.newProxyInstance(CodecTest.class.getClassLoader(),
				new Class<?>[] { Connection.class, ConnectionStats.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getParameters": return parameters;
					case "getSession": return proxy;
					case "getOutputStream": return new ByteArrayOutputStream();
					case "addListener":
						if (args[0] instanceof Connection.ConnectionListener) {
							attached[0] = (Connection.ConnectionListener) args[0];
						}
						return null;
					default: return method.getReturnType() == long.class ? 0L : null;
					}
				}));
		return attached[0];
	}

	@Test(timeout = 5000)
	public void endOfInputIsReported() throws IOException {
		RtmpEncoder encoder = new RtmpEncoder();
		List<Exception> errors = new ArrayList<Exception>();
		encoder.addListener(new ClientHandler.ClientListenerAdapter() {
			@Override public void onException(String functionName, Exception ex) { errors.add(ex); }
		});
		// Five bytes are announced but none are present; this must surface as an EOFException
		// rather than a hang.
		attach(encoder, new HashMap<String, Object>()).onData(new ByteArrayInputStream(new byte[0]), 5);
		assertTrue(errors.get(0) instanceof EOFException);
	}

	@Test
	public void clearedMediaLeavesTheQueue() throws IOException {
		RtmpEncoder encoder = new RtmpEncoder();
		Map<String, Object> parameters = new HashMap<String, Object>();
		// With tunnelling and an upload bandwidth of 1, the 300-byte video is still queued after a
		// transport poll.
		parameters.put("useTunneling", Boolean.TRUE);
		parameters.put("maxUploadBandwidth", 1);
		Connection.ConnectionListener transport = attach(encoder, parameters);
		encoder.writeVideo(0, 1, new MediaData(40, 40, new ByteArray(new byte[300])));
		transport.onData(null, 0);
		assertEquals(300, encoder.getQueuedSize());
		encoder.clearQueue(1);
		assertEquals(0, encoder.getQueuedSize());
	}

	@Test
	public void sentMediaLeavesTheReceivedHeadersAlone() throws IOException {
		RtmpEncoder encoder = new RtmpEncoder();
		List<Integer> acks = new ArrayList<Integer>();
		encoder.addListener(new ClientHandler.ClientListenerAdapter() {
			@Override public void onWindowAckSize(int streamId, int size) { acks.add(size); }
		});
		Connection.ConnectionListener transport = attach(encoder, new HashMap<String, Object>());
		// A window acknowledgement size of 7 on chunk stream 4, then video sent on chunk stream 4, then
		// a size of 9 in a type 3 header.
		transport.onData(new ByteArrayInputStream(new byte[] { 0x04, 0, 0, 0, 0, 0, 4, 5, 0, 0, 0, 0, 0, 0, 0, 7 }), 16);
		encoder.writeVideo(0, 1, new MediaData(40, 40, new ByteArray(new byte[300])));
		transport.onData(new ByteArrayInputStream(new byte[] { (byte) 0xC4, 0, 0, 0, 9 }), 5);
		// The 9 is read only if the type 3 header still takes its length and type from the
		// received header, not from the video just sent.
		assertEquals(Arrays.asList(7, 9), acks);
	}
}
