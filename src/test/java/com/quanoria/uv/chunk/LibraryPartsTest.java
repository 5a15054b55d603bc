package com.quanoria.uv.chunk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quanoria.io.ByteArray;
import com.quanoria.io.StreamUtil;
import com.quanoria.logger.ILogger;
import com.quanoria.logger.support.PrintStreamLogger;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.ObjectEquality;
import com.quanoria.uv.amf.XMLDocument;
import com.quanoria.uv.amf.support.AmfReferenceTable;
import com.quanoria.uv.amf.support.ObjectCreator;
import com.quanoria.uv.amf3.Amf3DataReader;
import com.quanoria.uv.amf3.Amf3StreamReader;
import com.quanoria.uv.amf3.Array;
import com.quanoria.uv.amf3.ArrayCollection;
import com.quanoria.uv.amf3.ObjectProxy;
import com.quanoria.uv.connection.ClientHandler;
import com.quanoria.uv.frame.Frame;
import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.protocol.chunk.impl.ByteArrayChunk;
import com.quanoria.uv.protocol.command.Invocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Covers argument conversion, deep equality, both AMF3 readers on short reads, ObjectCreator and
 * PrintStreamLogger.
 */
public class LibraryPartsTest {

	/** The arguments of a command as the server would send it, after encoding and decoding. */
	private static Object[] decodedArguments(Object... args) throws IOException {
		AmfReferenceTable refs = new AmfReferenceTable(false);
		// Message type 20 is the RTMP AMF0 command. Its length is the encoded body's length.
		ByteArray body = ChunkCodec.encodeCommand(new ByteArray(4096), new InvokeMessage(0, "move", null, args), ObjectEncoding.AMF0, refs, null);
		final InvokeMessage[] received = new InvokeMessage[1];
		ChunkCodec.dispatch(new ByteArrayChunk(new Frame.Header(3, 0, body.length, 20, 0), body), new ClientHandler.ClientListenerAdapter() {
			@Override
			public void onCommand(int streamId, int trId, InvokeMessage message) {
				received[0] = message;
			}
		}, refs, null, null);
		return (Object[]) received[0].arguments;
	}

	@Test
	public void argumentsConvertDecodedValues() throws IOException {
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("code", "NetConnection.Call.Failed");
		Object[] args = decodedArguments(true, 7, "x at 1,1", info);
		assertEquals(Boolean.TRUE, Arguments.asBoolean(args));
		assertEquals(Integer.valueOf(7), Arguments.asInteger(Arguments.asArray(args[1])));
		assertEquals("x at 1,1", Arguments.asString(new Object[] { args[2] }));
		// The string comes from a one-element array; the four-element array gives null.
		assertNull(Arguments.asString(args));
		assertEquals(info, Arguments.asMap(args[3]));
		// A bare number is wrapped as {"result": 7}.
		assertEquals(Collections.singletonMap("result", 7), Arguments.asMap(args[1]));
		// A null becomes an empty array.
		assertArrayEquals(new Object[0], Arguments.asArray(null));
		assertArrayEquals(new Object[] { true, 7, "x at 1,1", info, "more" }, Arguments.concat(args, "more"));

		Invocation answered = new Invocation(2, "echo");
		answered.status = info;
		// With only a status set, that map is returned. Once a result is set, it appears under
		// "result".
		assertEquals(info, Arguments.asResultMap(answered));
		answered.result = "pong";
		assertEquals("pong", Arguments.asResultMap(answered).get("result"));
	}

	@Test
	public void deepEqualityOfAmfValues() {
		Map<String, Object> a = new HashMap<String, Object>();
		a.put("list", Arrays.asList(1, Arrays.asList("x", 2.0)));
		a.put("bytes", new byte[] { 1, 2 });
		Map<String, Object> b = new HashMap<String, Object>();
		b.put("list", new Object[] { 1.0, new Object[] { "x", 2 } });
		b.put("bytes", new ByteArray(new byte[] { 0, 1, 2 }, 1, 2));
		// Integer equals Double of the same value, a List equals an Object[], and a byte[] equals
		// a ByteArray view. The view at offset 1 with length 2 is {1, 2}.
		assertTrue(ObjectEquality.deepEquals(a, b));
		b.put("bytes", new byte[] { 1, 3 });
		assertFalse(ObjectEquality.deepEquals(a, b));

		List<Object> self = new ArrayList<Object>();
		self.add("me");
		// Lists that contain themselves must compare equal without endless recursion.
		self.add(self);
		List<Object> other = new ArrayList<Object>();
		other.add("me");
		other.add(other);
		assertTrue(ObjectEquality.deepEquals(self, other));
		List<Object> one = Arrays.<Object>asList(1);
		// The shared list matches [1] first; it must not then count as matched against [2].
		assertFalse(ObjectEquality.deepEquals(Arrays.asList(one, one), Arrays.asList(Arrays.asList(1), Arrays.asList(2))));
		ClassObject whole = new ClassObject("Move", Collections.<String, Object>singletonMap("cell", 1));
		ClassObject real = new ClassObject("Move", Collections.<String, Object>singletonMap("cell", 1.0));
		assertEquals(whole, real);
		// Equal objects that differ only in number type must also hash equally.
		assertEquals(whole.hashCode(), real.hashCode());

		assertTrue(new InvokeMessage(1, "echo", null, new Object[] { a }).equals(new InvokeMessage(1, "echo", null, new Object[] { new HashMap<String, Object>(a) })));
		assertFalse(new InvokeMessage(1, "echo", null, "x").equals(new InvokeMessage(2, "echo", null, "x")));
		assertEquals(new Array(a, Arrays.<Object>asList(1)), new Array(new HashMap<String, Object>(a), Arrays.<Object>asList(1.0)));
		assertEquals(new ArrayCollection(Arrays.<Object>asList("a", 1)), new ArrayCollection(Arrays.<Object>asList("a", 1.0)));
		assertFalse(new ObjectProxy(a).equals(new ObjectProxy(Collections.<String, Object>emptyMap())));
	}

	@Test
	public void streamReaderReadsWhatTheDataReaderReads() throws IOException {
		// An AMF3 array holding an integer, a double, a string, its reference, a date, an object, bytes and true.
		byte[] amf3 = { 0x09, 0x11, 0x01, 0x04, (byte) 0x82, 0x2C, 0x05, 0x40, 0x04, 0, 0, 0, 0, 0, 0, 0x06, 0x05, 'a', 'b', 0x06, 0x00,
				0x08, 0x01, 0x40, (byte) 0x8F, 0x40, 0, 0, 0, 0, 0, 0x0A, 0x0B, 0x01, 0x03, 'k', 0x06, 0x00, 0x01, 0x0C, 0x05, 7, 8, 0x03 };
		// 0x11 = (8 << 1) | 1: a dense array of eight elements.
		Object fromData = Amf3DataReader.readMarkedValue(new DataInputStream(new ByteArrayInputStream(amf3)), new AmfReferenceTable(true), null);
		Object fromStream = Amf3StreamReader.readMarkedValue(new ByteArrayInputStream(amf3), new AmfReferenceTable(true), null);
		assertEquals(8, ((List<?>) fromData).size());
		assertTrue(ObjectEquality.deepEquals(fromData, fromStream));
	}

	/** A stream that hands out at most one byte per bulk read, as a network stream may. */
	private static InputStream trickle(byte[] data) {
		return new FilterInputStream(new ByteArrayInputStream(data)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		};
	}

	@Test
	public void readersReadXmlExternalizableTraitsAndBytesInParts() throws IOException {
		// An array of an XML document, a string, the XML by reference, the string by reference, two
		// ArrayCollections (the second by traits reference) and two bytes.
		byte[] amf3 = { 0x09, 0x0F, 0x01, 0x07, 0x09, '<', 'a', '/', '>', 0x06, 0x03, 's', 0x0B, 0x02, 0x06, 0x00, 0x0A, 0x07, 0x43,
				'f', 'l', 'e', 'x', '.', 'm', 'e', 's', 's', 'a', 'g', 'i', 'n', 'g', '.', 'i', 'o', '.', 'A', 'r', 'r', 'a', 'y', 'C', 'o',
				'l', 'l', 'e', 'c', 't', 'i', 'o', 'n', 0x09, 0x03, 0x01, 0x04, 0x01, 0x0A, 0x01, 0x09, 0x03, 0x01, 0x04, 0x02, 0x0C, 0x05, 7, 8 };
		List<Object> expected = Arrays.<Object>asList(new XMLDocument("<a/>"), "s", new XMLDocument("<a/>"), "s",
				new ArrayCollection(Arrays.<Object>asList(1)), new ArrayCollection(Arrays.<Object>asList(2)), new byte[] { 7, 8 });
		// Both readers must keep reading when a bulk read returns fewer bytes than asked.
		assertTrue(ObjectEquality.deepEquals(expected, Amf3DataReader.readMarkedValue(new DataInputStream(trickle(amf3)), new AmfReferenceTable(true), null)));
		assertTrue(ObjectEquality.deepEquals(expected, Amf3StreamReader.readMarkedValue(trickle(amf3), new AmfReferenceTable(true), null)));

		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// Copies 3 bytes through an 8-byte buffer, a single byte per read.
		StreamUtil.copyStream(trickle(new byte[] { 1, 2, 3 }), copy, 3, new byte[8]);
		assertArrayEquals(new byte[] { 1, 2, 3 }, copy.toByteArray());
	}

	@Test(timeout = 5000, expected = EOFException.class)
	public void streamReaderStopsAtTheEndOfATruncatedString() throws IOException {
		// 0x07 announces three bytes but only 'a' follows. The reader must throw rather than wait
		// for more.
		Amf3StreamReader.readMarkedValue(new ByteArrayInputStream(new byte[] { 0x06, 0x07, 'a' }), new AmfReferenceTable(true), null);
	}

	/**
	 * Has a field for cell only, so the "player" property below is dropped.
	 */
	public static class Mark {
		public int cell;
	}

	/**
	 * An empty Externalizable, used only to check that the creator will instantiate it.
	 */
	public static class Token implements Externalizable {
		@Override
		public void writeExternal(ObjectOutput out) {
		}

		@Override
		public void readExternal(ObjectInput in) {
		}
	}

	@Test
	public void objectCreatorCreatesOnlyTheClassesItIsGiven() {
		// Only the two named classes are created; any other class name comes back as the
		// ClassObject unchanged.
		ObjectCreator creator = new ObjectCreator(Mark.class.getName(), Token.class.getName());
		ClassObject mark = new ClassObject(Mark.class.getName());
		mark.propertyValues.put("cell", 4);
		mark.propertyValues.put("player", "x");
		assertEquals(4, ((Mark) creator.toObject(mark)).cell);
		ClassObject list = new ClassObject("java.util.ArrayList");
		assertSame(list, creator.toObject(list));
		assertTrue(creator.getExternalizable(creator.getClassName(new Token())) instanceof Token);
	}

	@Test
	public void printStreamLoggerPrintsLevelMessageAndThrowable() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PrintStreamLogger(new PrintStream(out, true)).log(ILogger.ERROR, "write failed", new IOException("pipe"), "u1", 3);
		String printed = out.toString();
		// Format: level, message, then the extra arguments joined by ", ", followed by the stack
		// trace.
		assertTrue(printed, printed.startsWith("ERROR: write failed u1, 3\n"));
		assertTrue(printed, printed.contains("java.io.IOException: pipe\n\tat "));
	}
}
