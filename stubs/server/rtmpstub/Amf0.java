// Stand-in for the MessageBridge application of a Flash media server, used by the tests.
// This file: the AMF0 value codec (per the public AMF0 specification) the stand-in server speaks.
package rtmpstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AMF0 encoder/decoder. Decoding: number -> Double, boolean -> Boolean, string/long string/XML -> String,
 * object/ECMA array/typed object -> LinkedHashMap&lt;String,Object&gt;, strict array -> List, date -> Date,
 * null/undefined/reference/unsupported -> null. Encoding: null, Number (as double), Boolean, CharSequence
 * (long string when over 65535 bytes), Map (object), List/Object[] (strict array), Date; anything else as its
 * toString().
 */
public final class Amf0 {
    private Amf0() {}

    /** Decodes every value from {@code off} to the end; when {@code rawOut} is non-null, each value's bytes too. */
    public static List<Object> decodeAll(byte[] b, int off, List<byte[]> rawOut) throws IOException {
        Reader r = new Reader(b, off);
        List<Object> values = new ArrayList<>();
        while (r.pos < b.length) {
            int start = r.pos;
            values.add(r.value());
            if (rawOut != null) {
                byte[] raw = new byte[r.pos - start];
                System.arraycopy(b, start, raw, 0, raw.length);
                rawOut.add(raw);
            }
        }
        return values;
    }

    public static byte[] encode(Object... values) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (Object v : values) write(o, v);
        return o.toByteArray();
    }

    public static void write(ByteArrayOutputStream o, Object v) {
        if (v == null) {
            o.write(0x05);
        } else if (v instanceof Number) {
            o.write(0x00);
            long bits = Double.doubleToLongBits(((Number) v).doubleValue());
            for (int i = 7; i >= 0; i--) o.write((int) (bits >>> (8 * i)));
        } else if (v instanceof Boolean) {
            o.write(0x01);
            o.write((Boolean) v ? 1 : 0);
        } else if (v instanceof CharSequence) {
            byte[] s = v.toString().getBytes(StandardCharsets.UTF_8);
            if (s.length <= 0xFFFF) {
                o.write(0x02);
                u16(o, s.length);
            } else {
                o.write(0x0C);
                u32(o, s.length);
            }
            o.write(s, 0, s.length);
        } else if (v instanceof Map) {
            o.write(0x03);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                key(o, String.valueOf(e.getKey()));
                write(o, e.getValue());
            }
            o.write(0);
            o.write(0);
            o.write(0x09);
        } else if (v instanceof List || v instanceof Object[]) {
            List<?> l = v instanceof List ? (List<?>) v : List.of((Object[]) v);
            o.write(0x0A);
            u32(o, l.size());
            for (Object e : l) write(o, e);
        } else if (v instanceof Date) {
            o.write(0x0B);
            long bits = Double.doubleToLongBits((double) ((Date) v).getTime());
            for (int i = 7; i >= 0; i--) o.write((int) (bits >>> (8 * i)));
            u16(o, 0);
        } else {
            write(o, v.toString());
        }
    }

    private static void key(ByteArrayOutputStream o, String k) {
        byte[] s = k.getBytes(StandardCharsets.UTF_8);
        u16(o, s.length);
        o.write(s, 0, s.length);
    }

    private static void u16(ByteArrayOutputStream o, int v) {
        o.write(v >>> 8);
        o.write(v);
    }

    private static void u32(ByteArrayOutputStream o, long v) {
        for (int i = 3; i >= 0; i--) o.write((int) (v >>> (8 * i)));
    }

    private static final class Reader {
        final byte[] b;
        int pos;

        Reader(byte[] b, int pos) {
            this.b = b;
            this.pos = pos;
        }

        int u8() throws IOException {
            if (pos >= b.length) throw new IOException("AMF0: truncated");
            return b[pos++] & 0xFF;
        }

        int u16() throws IOException {
            return (u8() << 8) | u8();
        }

        long u32() throws IOException {
            return ((long) u16() << 16) | u16();
        }

        double f64() throws IOException {
            return Double.longBitsToDouble((u32() << 32) | u32());
        }

        String str(long len) throws IOException {
            if (len < 0 || pos + len > b.length) throw new IOException("AMF0: truncated string");
            String s = new String(b, pos, (int) len, StandardCharsets.UTF_8);
            pos += (int) len;
            return s;
        }

        Object value() throws IOException {
            int t = u8();
            switch (t) {
                case 0x00: return f64();
                case 0x01: return u8() != 0;
                case 0x02: return str(u16());
                case 0x03: return props();
                case 0x05: case 0x06: case 0x0D: return null; // null, undefined, unsupported
                case 0x07: u16(); return null;                // reference: not resolved
                case 0x08: u32(); return props();             // ECMA array: count is advisory
                case 0x0A: {
                    long n = u32();
                    List<Object> l = new ArrayList<>();
                    for (long i = 0; i < n; i++) l.add(value());
                    return l;
                }
                case 0x0B: {
                    double ms = f64();
                    u16(); // time zone, reserved
                    return new Date((long) ms);
                }
                case 0x0C: case 0x0F: return str(u32());     // long string, XML document
                case 0x10: str(u16()); return props();       // typed object: class name dropped
                // Marker 0x11, which the AMF0 specification uses to switch to AMF3, throws here
                // too.
                default: throw new IOException("AMF0: unsupported type marker 0x" + Integer.toHexString(t));
            }
        }

        Map<String, Object> props() throws IOException {
            Map<String, Object> m = new LinkedHashMap<>();
            // Input that ends without the object-end marker still yields the properties read so
            // far, whereas the specification requires the marker.
            while (pos < b.length) {
                String k = str(u16());
                if (k.isEmpty() && pos < b.length && (b[pos] & 0xFF) == 0x09) {
                    pos++;
                    break;
                }
                m.put(k, value());
            }
            return m;
        }
    }
}
