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
		if (value == null) {
			out.writeByte(0x05);
		} else if (value instanceof Undefined) {
			out.writeByte(0x06);
		} else if (value instanceof Boolean) {
			out.writeByte(0x01);
			out.writeByte((Boolean) value ? 1 : 0);
		} else if (value instanceof Number) {
			out.writeByte(0x00);
			out.writeDouble(((Number) value).doubleValue());
		} else if (value instanceof CharSequence || value instanceof Character) {
			final byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
			if (bytes.length > 0xFFFF) {
				out.writeByte(0x0C);
				out.writeInt(bytes.length);
			} else {
				out.writeByte(0x02);
				out.writeShort(bytes.length);
			}
			out.write(bytes);
		} else if (value instanceof Date) {
			out.writeByte(0x0B);
			out.writeDouble(((Date) value).getTime());
			out.writeShort(0); // time zone, reserved
		} else if (value instanceof XMLDocument) {
			final byte[] bytes = ((XMLDocument) value).content.getBytes(StandardCharsets.UTF_8);
			out.writeByte(0x0F);
			out.writeInt(bytes.length);
			out.write(bytes);
		} else if (value instanceof Map) {
			out.writeByte(0x03);
			writeProperties(out, (Map<?, ?>) value, refs, creator);
		} else if (value instanceof ClassObject) {
			final ClassObject object = (ClassObject) value;
			if (object.className == null || object.className.isEmpty()) {
				out.writeByte(0x03);
			} else {
				out.writeByte(0x10);
				writeName(out, object.className);
			}
			writeProperties(out, object.propertyValues, refs, creator);
		} else if (value instanceof List) {
			final List<?> list = (List<?>) value;
			out.writeByte(0x0A);
			out.writeInt(list.size());
			for (final Object element : list) {
				writeValue(out, element, refs, creator);
			}
		} else if (value instanceof ByteArray) {
			final ByteArray bytes = (ByteArray) value;
			out.writeByte(0x0A);
			out.writeInt(bytes.length);
			for (int i = 0; i < bytes.length; i++) {
				out.writeByte(0x00);
				out.writeDouble(bytes.array[bytes.offset + i]);
			}
		} else if (value.getClass().isArray()) { // Object[] and primitive arrays
			final int length = Array.getLength(value);
			out.writeByte(0x0A);
			out.writeInt(length);
			for (int i = 0; i < length; i++) {
				writeValue(out, Array.get(value, i), refs, creator);
			}
		} else if (creator != null) {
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
				final String key = String.valueOf(entry.getKey());
				if (key.isEmpty()) {
					continue; // an empty name would end the object early
				}
				writeName(out, key);
				writeValue(out, entry.getValue(), refs, creator);
			}
		}
		out.writeShort(0);
		out.writeByte(0x09);
	}

	/** Unmarked UTF-8 string with a 16-bit length (property and class names). */
	private static void writeName(final DataOutputStream out, final String name) throws IOException {
		final byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > 0xFFFF) {
			throw new IOException("AMF0 name longer than 65535 bytes");
		}
		out.writeShort(bytes.length);
		out.write(bytes);
	}
}
