package com.quanoria.uv.amf;

import com.quanoria.io.ByteArray;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Encodes Java values as AMF0 (AMF0 specification, section 2). No references are emitted, so
 * {@code refs} is not used; shared structures are written out in full each time.
 */
public final class Amf0Writer {
	private Amf0Writer() {
	}

	/** Writes one marked value to a plain stream. */
	public static void write(final OutputStream out, final Object value, final ReferenceTable refs,
			final IObjectCreator creator) throws IOException {
		// Wraps only when needed, so bytes reach out in the order they are written.
		writeValue(out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out), value, refs,
				creator);
	}

	/**
	 * Writes one marked AMF0 value: null, {@link Undefined}, Boolean, Number, String/CharSequence,
	 * Character, Date, {@link XMLDocument}, Map (anonymous object), List, Object[], primitive
	 * arrays and {@link ByteArray} (strict arrays), {@link ClassObject} (typed object). Other
	 * objects are mapped with {@code creator.toClassObject}; without a creator they fail.
	 */
	public static void writeValue(final DataOutputStream out, final Object value, final ReferenceTable refs,
			final IObjectCreator creator) throws IOException {
		// The order of the checks decides the marker. A value that is both a Map and a List is
		// written as an object. Numbers are checked before strings.
		if (value == null) {
			out.writeByte(Amf0Reader.NULL);
		} else if (value instanceof Undefined) {
			out.writeByte(Amf0Reader.UNDEFINED);
		} else if (value instanceof Boolean) {
			out.writeByte(Amf0Reader.BOOLEAN);
			out.writeByte((Boolean) value ? 1 : 0);
		} else if (value instanceof Number) {
			out.writeByte(Amf0Reader.NUMBER);
			// Every Number is written as a double: Integer 7 becomes 7.0, which Amf0Reader reads
			// back as Integer 7. Longs above 2^53 lose precision.
			out.writeDouble(((Number) value).doubleValue());
		} else if (value instanceof CharSequence || value instanceof Character) {
			final byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
			// The limit counts UTF-8 bytes, not chars: 30000 three-byte chars make 90000 bytes and
			// switch to a long string.
			if (bytes.length > 0xFFFF) {
				out.writeByte(Amf0Reader.LONG_STRING);
				out.writeInt(bytes.length);
			} else {
				out.writeByte(Amf0Reader.STRING);
				out.writeShort(bytes.length);
			}
			out.write(bytes);
		} else if (value instanceof Date) {
			out.writeByte(Amf0Reader.DATE);
			out.writeDouble(((Date) value).getTime());
			// Amf0Reader skips this field.
			out.writeShort(0); // time zone, reserved
		} else if (value instanceof XMLDocument) {
			final byte[] bytes = ((XMLDocument) value).content.getBytes(StandardCharsets.UTF_8);
			out.writeByte(Amf0Reader.XML_DOCUMENT);
			out.writeInt(bytes.length);
			out.write(bytes);
		} else if (value instanceof Map) {
			out.writeByte(Amf0Reader.OBJECT);
			writeProperties(out, (Map<?, ?>) value, refs, creator);
		} else if (value instanceof ClassObject) {
			final ClassObject object = (ClassObject) value;
			// A class object without a name is sent as an anonymous object.
			if (object.className == null || object.className.isEmpty()) {
				out.writeByte(Amf0Reader.OBJECT);
			} else {
				out.writeByte(Amf0Reader.TYPED_OBJECT);
				writeName(out, object.className);
			}
			writeProperties(out, object.propertyValues, refs, creator);
		} else if (value instanceof List) {
			final List<?> list = (List<?>) value;
			out.writeByte(Amf0Reader.STRICT_ARRAY);
			out.writeInt(list.size());
			for (final Object element : list) {
				writeValue(out, element, refs, creator);
			}
		} else if (value instanceof ByteArray) {
			final ByteArray bytes = (ByteArray) value;
			out.writeByte(Amf0Reader.STRICT_ARRAY);
			// Each byte becomes a NUMBER of its signed value, so 0xFF is written as -1.0, and each
			// byte takes 9 bytes on the wire.
			out.writeInt(bytes.length);
			for (int i = 0; i < bytes.length; i++) {
				out.writeByte(Amf0Reader.NUMBER);
				out.writeDouble(bytes.array[bytes.offset + i]);
			}
		} else if (value.getClass().isArray()) { // Object[] and primitive arrays
			// Array.get boxes primitives, which then take the Number, Boolean or Character branch.
			// A char[] becomes an array of one-char strings.
			final int length = Array.getLength(value);
			out.writeByte(Amf0Reader.STRICT_ARRAY);
			out.writeInt(length);
			for (int i = 0; i < length; i++) {
				writeValue(out, Array.get(value, i), refs, creator);
			}
		} else if (creator != null) {
			// The result is then written by the ClassObject branch above. A null result fails the
			// write.
			final ClassObject object = creator.toClassObject(value);
			if (object == null) {
				throw new IOException("Cannot encode " + value.getClass().getName() + " as AMF0");
			}
			writeValue(out, object, refs, creator);
		} else {
			throw new IOException("Cannot encode " + value.getClass().getName() + " as AMF0");
		}
	}

	/** Writes name/value pairs and the closing empty name plus object-end marker. */
	private static void writeProperties(final DataOutputStream out, final Map<?, ?> map, final ReferenceTable refs,
			final IObjectCreator creator) throws IOException {
		if (map != null) {
			for (final Map.Entry<?, ?> entry : map.entrySet()) {
				// Keys go through String.valueOf, so a null key is written as "null".
				final String key = String.valueOf(entry.getKey());
				if (key.isEmpty()) {
					continue; // an empty name would end the object early
				}
				writeName(out, key);
				writeValue(out, entry.getValue(), refs, creator);
			}
		}
		// Terminator: a zero-length name, then OBJECT_END, giving the bytes 00 00 09.
		out.writeShort(0);
		out.writeByte(Amf0Reader.OBJECT_END);
	}

	/** Unmarked UTF-8 string with a 16-bit length (property and class names). */
	private static void writeName(final DataOutputStream out, final String name) throws IOException {
		final byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
		// Names have no long form, so anything over 65535 bytes fails.
		if (bytes.length > 0xFFFF) {
			throw new IOException("AMF0 name longer than 65535 bytes");
		}
		out.writeShort(bytes.length);
		out.write(bytes);
	}
}
