package com.quanoria.uv.amf;

import com.quanoria.uv.amf.support.AmfReferenceTable;
import com.quanoria.uv.amf3.Amf3DataReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes AMF0 values (AMF0 specification, section 2). Objects, ECMA arrays, strict arrays and
 * typed objects are added to {@link ReferenceTable#OBJECTS} in the order they start, so that
 * reference markers (0x07) can point back at them; an AVM+ marker (0x11) switches to AMF3 for
 * one value.
 */
public final class Amf0Reader {
	static final int NUMBER = 0x00, BOOLEAN = 0x01, STRING = 0x02, OBJECT = 0x03, NULL = 0x05,
			UNDEFINED = 0x06, REFERENCE = 0x07, ECMA_ARRAY = 0x08, OBJECT_END = 0x09, STRICT_ARRAY = 0x0A,
			DATE = 0x0B, LONG_STRING = 0x0C, UNSUPPORTED = 0x0D, XML_DOCUMENT = 0x0F, TYPED_OBJECT = 0x10,
			AVMPLUS = 0x11;

	private Amf0Reader() {
	}

	/** Reads one marked value from a plain stream. */
	public static Object read(final InputStream in, final ReferenceTable refs, final IObjectCreator creator)
			throws IOException {
		// Wraps only when needed. DataInputStream adds no buffering, so no bytes past the value
		// are consumed.
		return readValue(in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in), refs,
				creator);
	}

	/**
	 * Reads one marked AMF0 value. Whole numbers that fit in an int come back as {@link Integer},
	 * other numbers as {@link Double}; a null {@code refs} uses a fresh table.
	 *
	 * @throws UnknownType for a marker this reader doesn't know
	 */
	public static Object readValue(final DataInputStream in, final ReferenceTable refs, final IObjectCreator creator)
			throws IOException {
		// With a fresh table, references resolve only within this one value.
		final ReferenceTable table = refs == null ? new AmfReferenceTable(false) : refs;
		return readValue(in, in.readUnsignedByte(), table, creator);
	}

	private static Object readValue(final DataInputStream in, final int marker, final ReferenceTable refs,
			final IObjectCreator creator) throws IOException {
		switch (marker) {
		case NUMBER:
			return toNumber(in.readDouble());
		case BOOLEAN:
			return in.readUnsignedByte() != 0;
		case STRING:
			return readUtf8(in, in.readUnsignedShort());
		case OBJECT: {
			final Map<String, Object> map = new LinkedHashMap<String, Object>();
			// Added before its properties are read, so a nested reference can point back at the
			// object that contains it.
			refs.add(ReferenceTable.OBJECTS, map);
			return readProperties(in, map, refs, creator);
		}
		case NULL:
			return null;
		case UNDEFINED:
		case UNSUPPORTED:
			return Undefined.INSTANCE;
		case REFERENCE:
			return refs.get(ReferenceTable.OBJECTS, in.readUnsignedShort());
		case ECMA_ARRAY: {
			in.readInt(); // associative count, only a hint
			final Map<String, Object> map = new LinkedHashMap<String, Object>();
			refs.add(ReferenceTable.OBJECTS, map);
			return readProperties(in, map, refs, creator);
		}
		case STRICT_ARRAY: {
			// The count is unsigned. Capacity is capped at 1024 so a large declared count
			// allocates nothing up front; the list grows as elements actually arrive.
			final long count = in.readInt() & 0xFFFFFFFFL;
			final List<Object> list = new ArrayList<Object>((int) Math.min(count, 1024));
			refs.add(ReferenceTable.OBJECTS, list);
			for (long i = 0; i < count; i++) {
				list.add(readValue(in, refs, creator));
			}
			return list;
		}
		case DATE: {
			final double millis = in.readDouble();
			in.readShort(); // time zone, reserved
			// Fractional milliseconds are dropped.
			return new Date((long) millis);
		}
		case LONG_STRING:
			return readUtf8(in, in.readInt() & 0xFFFFFFFFL);
		case XML_DOCUMENT:
			return new XMLDocument(readUtf8(in, in.readInt() & 0xFFFFFFFFL));
		case TYPED_OBJECT: {
			final ClassObject object = new ClassObject(readUtf8(in, in.readUnsignedShort()));
			// A reference met while the properties are read gets the ClassObject. Once converted,
			// the entry at index is replaced, so later references get the converted object.
			final int index = refs.add(ReferenceTable.OBJECTS, object);
			readProperties(in, object.propertyValues, refs, creator);
			if (creator == null) {
				return object;
			}
			final Object converted = creator.toObject(object);
			refs.set(ReferenceTable.OBJECTS, index, converted);
			return converted;
		}
		case AVMPLUS: {
			final Object value = Amf3DataReader.readMarkedValue(in, refs, creator);
			// readMarkedValue can return UnknownType instead of throwing it; rethrowing makes both
			// paths fail the same way.
			if (value instanceof UnknownType) {
				throw (UnknownType) value;
			}
			return value;
		}
		default: // includes OBJECT_END out of place, movie clip and record set
			throw new UnknownType(marker);
		}
	}

	/** Reads name/value pairs up to the empty name followed by the object-end marker. */
	private static Map<String, Object> readProperties(final DataInputStream in, final Map<String, Object> map,
			final ReferenceTable refs, final IObjectCreator creator) throws IOException {
		while (true) {
			final String key = readUtf8(in, in.readUnsignedShort());
			final int marker = in.readUnsignedByte();
			// Only the empty name followed by OBJECT_END ends the object. An empty name with any
			// other marker is stored as the property "".
			if (key.isEmpty() && marker == OBJECT_END) {
				return map;
			}
			map.put(key, readValue(in, marker, refs, creator));
		}
	}

	/** Whole numbers within int range as Integer, everything else as Double. */
	private static Number toNumber(final double d) {
		// 3.0 gives Integer 3. 3.5 and 2147483648.0 give Double. NaN fails d == rint(d). -0.0
		// gives Integer 0, losing its sign.
		if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
			return Integer.valueOf((int) d);
		}
		return Double.valueOf(d);
	}

	private static String readUtf8(final DataInputStream in, final long length) throws IOException {
		// Long-string lengths are unsigned, up to 4294967295, but an array holds at most
		// Integer.MAX_VALUE bytes.
		if (length > Integer.MAX_VALUE) {
			throw new IOException("AMF0 string too long: " + length);
		}
		final byte[] bytes = new byte[(int) length];
		// Throws EOFException when the stream ends before the string does.
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
