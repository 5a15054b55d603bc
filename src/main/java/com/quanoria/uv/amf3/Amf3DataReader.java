package com.quanoria.uv.amf3;

import com.quanoria.io.ByteArray;
import com.quanoria.io.StreamUtil;
import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.ReferenceTable;
import com.quanoria.uv.amf.Undefined;
import com.quanoria.uv.amf.UnknownType;
import com.quanoria.uv.amf.XMLDocument;

import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes AMF3-encoded data.
 * <p>
 * Reference table types: 1 - objects, 2 - strings, 3 - class traits.
 * 
 */
public final class Amf3DataReader {
    // //////////////////////////////////////////////////////////////////////////
    // constants

    private static final String DYNAMIC_KEY = "__dynamic__";
    private static final String EXTERNALIZABLE_KEY = "__externalizable__";

    // //////////////////////////////////////////////////////////////////////////
    // constructors

    private Amf3DataReader() {
    }

    // //////////////////////////////////////////////////////////////////////////
    // methods

    public static Number readNumber(final DataInput input) throws IOException {
        // Whole values come back as Long, so 3.0 gives 3L while 2.5 stays Double. NaN and
        // infinities stay Double, and -0.0 becomes 0L, losing its sign.
        double d = input.readDouble();
        /* whole values are returned as Long */
        return (d == Math.round(d)) ? (Number) Long.valueOf((long) d) : Double.valueOf(d);
    }

    /**
     * Reads value from an AMF-encoded stream depending on the data type.
     * 
     * @param input
     *            an input stream.
     * @param typeMarker
     *            type of value following in the stream.
     * @param refs
     *            reference tables.
     * @param objectCreator
     *            custom object creator if necessary.
     * @return the value read from the stream.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public static Object readValue(final DataInput input, final int typeMarker, final ReferenceTable refs,
            final IObjectCreator objectCreator) throws IOException {
        final Object v;

        // Unknown markers become UnknownType and read no further bytes.
        switch (typeMarker) {
            default:
                v = new UnknownType(typeMarker);
                break;

            case 0: /* undefined */
                v = Undefined.INSTANCE;
                break;

            case 1: /* null */
                v = null;
                break;

            case 2: /* false */
                v = Boolean.FALSE;
                break;

            case 3: /* true */
                v = Boolean.TRUE;
                break;

            case 4: /* integer */
                v = readU29(input);
                break;

            case 5: /* number */
                v = readNumber(input);
                break;

            case 6: /* string */
                v = readString(input, refs);
                break;

            case 8: /* date */
                v = readDate(input, refs);
                break;

            case 9: /* array */
                v = readArray(input, refs, objectCreator);
                break;

            case 10: /* object */
                v = readObject(input, refs, objectCreator);
                break;

            case 7: /* xml document */
            case 11: /* xml */
                v = readXml(input, refs);
                break;

            case 12: /* byte array */
                v = readByteArray(input, refs);
                break;
        }

        return v;
    }

    public static Object readDynamicObject(final DataInput input, final ClassObject classObject, final ReferenceTable refs,
            final IObjectCreator objectCreator) throws IOException {
        final ClassObject c = new ClassObject(classObject.className);
        // The placeholder takes its object-table slot before any member is read, so later indices
        // stay aligned. A nested reference back to this object gets the placeholder, not the final
        // value.
        final int index = refs.add(ReferenceTable.OBJECTS, c);
        final boolean dynamic = classObject.propertyValues.containsKey(DYNAMIC_KEY);
        final Map<String, Object> pairs = new LinkedHashMap<String, Object>();
        final Object object;

        // Sealed values arrive in the order of the traits' member names, which the LinkedHashMap
        // keeps.
        for (String k : classObject.propertyValues.keySet()) {
            if (DYNAMIC_KEY.equals(k)) {
                continue;
            }
            pairs.put(k, readMarkedValue(input, refs, objectCreator));
        }

        if (dynamic) {
            String key;

            // Dynamic members run until an empty name. A repeated name overwrites the earlier
            // value.
            while (true) {
                key = readString(input, refs);
                if ("".equals(key)) {
                    break;
                }
                pairs.put(key, readMarkedValue(input, refs, objectCreator));
            }
        }

        // An object with an empty class name stays a plain map, and the object creator is not
        // consulted.
        if (c.className.length() == 0) { /* anonymous object */
            refs.set(ReferenceTable.OBJECTS, index, pairs);
            object = pairs;
        } else { /* public object */
            c.propertyValues = pairs;
            object = (objectCreator == null) ? c : objectCreator.toObject(c);
            refs.set(ReferenceTable.OBJECTS, index, object);
        }

        return object;
    }

    public static Object readMarkedValue(final DataInput input, final ReferenceTable refs, final IObjectCreator objectCreator)
            throws IOException {
        // readByte is signed, so markers above 127 arrive negative and end up as UnknownType.
        int typeMarker = input.readByte();

        if (typeMarker == 17) { /* AVM+ object marker */
            typeMarker = input.readByte();
        }

        return readValue(input, typeMarker, refs, objectCreator);
    }

    /**
     * Reads AMF-encoded string.
     * 
     * <pre>
     *   String  ::= U29 UTF-8-vr |
     *               StringType StringValue
     *   String  ::= U29 UTF-8-vr
     *   U29     ::= (uint29)
     *   UTF-8-vr::= UTF-8-empty |
     *               ~UByte (UTF-8-char)* (UTF-8-char)
     * 
     *   U29     = U-08 | U-16 | U-24 | U-32
     *   U8      = %x00-7F                   ; 0xxx xxxx
     *   U16     = %x80-3FFF                 ; 1xxx xxxx 0xxx xxxx
     *   U24     = %x4000-1FFFFF             ; 1xxx xxxx 1xxx xxxx 0xxx xxxx
     *   U32     = %x200000-3FFFFFFF         ; 1xxx xxxx 1xxx xxxx 1xxx xxxx xxxx xxxx
     * </pre>
     * 
     * @param input
     *            an input stream.
     * @param refs
     *            reference tables.
     * @return decoded string or a null value.
     * @exception IOException
     *                if an I/O error occurs, for example stream is closed.
     */
    public static String readString(final DataInput input, final ReferenceTable refs) throws IOException {
        final String s;
        final int u29 = readU29(input);

        // The value 1 is an inline string of length zero. It is never added to the string table,
        // so it takes no index.
        if (u29 == 1) { /* empty string */
            s = "";
        } else { /* string described by U29 or string reference table index */
            // For example, 4 refers to string index 2, while 7 is an inline string of 3 bytes that
            // then takes the next string index.
            if ((u29 & 0x01) == 0) { /* has reference table index */
                s = (String) refs.get(ReferenceTable.STRINGS, u29 >> 1);
            } else { /* has actual string */
                s = StreamUtil.readUtf8(input, u29 >> 1);
                refs.add(ReferenceTable.STRINGS, s);
            }
        }

        return s;
    }

    public static List<Object> readArrayElements(final List<Object> array, final int size, final DataInput input,
            final ReferenceTable refs, final IObjectCreator objectCreator) throws IOException {

        for (int i = 0; i < size; ++i) {
            array.add(readMarkedValue(input, refs, objectCreator));
        }

        return array;
    }

    /**
     * The caller has already read the first key, which must be non-empty. The loop stores its
     * value, then reads the next key and stops at an empty one.
     */
    public static Map<String, Object> readMapEntries(final Map<String, Object> map, String key, final DataInput input,
            final ReferenceTable refs, final IObjectCreator objectCreator) throws IOException {

        while (true) {
            map.put(key, readMarkedValue(input, refs, objectCreator));
            key = readString(input, refs);
            if ("".equals(key)) {
                break;
            }
        }

        return map;
    }

    public static XMLDocument readXml(final DataInput input, final ReferenceTable refs) throws IOException {
        final XMLDocument document;
        final int u29 = readU29(input);

        // Unlike the empty string, empty XML still takes an object-table slot.
        if (u29 == 1) { /* empty XML */
            document = new XMLDocument("");
            refs.add(ReferenceTable.OBJECTS, document);
        } else { /* XML described by U29 or XML reference table index */
            if ((u29 & 0x01) == 0) { /* has reference table index */
                document = (XMLDocument) refs.get(ReferenceTable.OBJECTS, u29 >> 1);
            } else { /* has actual document */
                document = new XMLDocument(StreamUtil.readUtf8(input, u29 >> 1));
                refs.add(ReferenceTable.OBJECTS, document);
            }
        }

        return document;
    }

    /**
     * Reads U29-encoded unsigned integer.
     * 
     * <pre>
     *   U29     = U-08 | U-16 | U-24 | U-32
     *   U8      = %x00-7F                   ; 0xxx xxxx
     *   U16     = %x80-3FFF                 ; 1xxx xxxx 0xxx xxxx
     *   U24     = %x4000-1FFFFF             ; 1xxx xxxx 1xxx xxxx 0xxx xxxx
     *   U32     = %x200000-3FFFFFFF         ; 1xxx xxxx 1xxx xxxx 1xxx xxxx xxxx xxxx
     * </pre>
     * 
     * @param is
     *            an input stream.
     * @return U29-encoded value of up to 29 bits (4 byte max).
     * @exception IOException
     *                if an I/O error occurs.
     */
    public static Integer readU29(final DataInput is) throws IOException {
        // The first three bytes give 7 bits each and a fourth gives all 8, 29 bits in all. For
        // example, 0x81 0x00 gives 128.
        int rv = 0;
        int b = is.readByte() & 0xFF;

        /* start reading 8 bit bytes: max 3 x 8 bit */
        int bc = 0;
        while ((b & 0x80) != 0 && bc < 3) {
            rv <<= 7;
            rv |= b & 0x7F;
            b = is.readByte() & 0xFF;
            bc++;
        }

        if (bc < 3) {
            rv <<= 7;
            rv |= b;
        } else {
            /*
             * use all 8 bits from the 4th byte
             */
            rv <<= 8;
            // With four bytes the value is read as a signed 29-bit number: 0xFF 0xFF 0xFF 0xFF
            // gives 0x1FFFFFFF, which extends to -1.
            rv |= b;
            /* check if signed bit is set */
            if ((rv & 0x10000000) != 0) {
                /* signed bit is set, so extend the sign */
                rv |= 0xe0000000;
            }
        }

        return rv;
    }

    /**
     * Reads an array from the input: a strict array as a list, an associative
     * array as a map, or both parts as an {@link Array}.
     * 
     * @param input
     *            an input stream.
     * @param refs
     *            reference tables.
     * @param objectCreator
     *            custom object creator if necessary.
     * @return the pulled array or null value.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public static Object readArray(final DataInput input, final ReferenceTable refs, final IObjectCreator objectCreator)
            throws IOException {
        final Object array;
        final int u29a = readU29(input);

        if ((u29a & 0x01) == 0) { /* has reference table index */
            array = refs.get(ReferenceTable.OBJECTS, u29a >> 1);
        } else { /* has actual U29-value */
            // With the low bit set, the rest is the dense element count, and the first associative
            // key follows.
            final int size = u29a >> 1;
            String key = readString(input, refs);

            if ("".equals(key)) { /* strict array */
                final List<Object> list = new ArrayList<Object>(size + 8);
                // Each container is registered before its contents are read, so an element that
                // refers back to it resolves to the same instance.
                refs.add(ReferenceTable.OBJECTS, list);
                array = readArrayElements(list, size, input, refs, objectCreator);
            } else if (size == 0) { /* associative array with size omitted */
                final Map<String, Object> map = new LinkedHashMap<String, Object>();
                refs.add(ReferenceTable.OBJECTS, map);
                array = readMapEntries(map, key, input, refs, objectCreator);
            } else { /* associative array with size specified */
                // With both parts present, the associative entries come first on the wire, then
                // the dense elements.
                final Array pair = new Array(new LinkedHashMap<String, Object>(), new ArrayList<Object>(size + 8));
                refs.add(ReferenceTable.OBJECTS, pair);
                readMapEntries(pair.map, key, input, refs, objectCreator);
                readArrayElements(pair.list, size, input, refs, objectCreator);
                array = pair;
            }
        }

        return array;
    }

    /**
     * Decodes an object from the input stream based on U29 value.
     * 
     * @param input
     *            an input stream.
     * @param refs
     *            reference tables.
     * @param objectCreator
     *            custom object creator if necessary.
     * @return a decoded object or a null value if no externalizable instance
     *         could be created.
     * 
     * @exception IOException
     *                if an I/O error occurs.
     */
    public static Object readObject(final DataInput input, final ReferenceTable refs, final IObjectCreator objectCreator)
            throws IOException {
        final Object object;
        final int u29o = readU29(input);

        // For example, 0x0B gives ref 5. Its low bit marks inline traits, and traitsInfo 2 means
        // dynamic, not externalizable, with no sealed members.
        if ((u29o & 0x01) == 0) { /* has reference table index */
            object = refs.get(ReferenceTable.OBJECTS, u29o >> 1);
        } else {
            final int ref = u29o >> 1;
            // A ref with low bit 0 is a traits-table index (ref >> 1). Otherwise the traits follow
            // inline.
            ClassObject c = ((ref & 0x01) == 0) ? (ClassObject) refs.get(ReferenceTable.TRAITS, ref >> 1) : null;

            if (c != null && !c.propertyValues.containsKey(EXTERNALIZABLE_KEY)) { /* has class reference table index */
                object = readDynamicObject(input, c, refs, objectCreator);
            } else { /* inline traits, or a reference to externalizable traits */
                // A reference to externalizable traits is forced to 0x01, so it takes the
                // externalizable branch with no members. Only inline traits carry a class name,
                // read before any member names.
                final int traitsInfo = (c == null) ? ref >> 1 : 0x01; // externalizable flag, dynamic flag and member count
                final boolean dynamic = ((traitsInfo & 0x02) != 0);
                final int size = traitsInfo >> 2;
                final String className = (c == null) ? readString(input, refs) : c.className;

                if ((traitsInfo & 0x01) == 0) { /* inline traits with sealed member names */
                    final Map<String, Object> pairs = new LinkedHashMap<String, Object>();
                    for (int i = 0; i < size; ++i) {
                        // Only the keys are used here. readDynamicObject reads the actual values
                        // into a new map.
                        pairs.put(readString(input, refs), "<>");
                    }
                    if (dynamic) {
                        pairs.put(DYNAMIC_KEY, "<>");
                    }

                    c = new ClassObject(className, pairs);
                    // The traits are registered before the body is read, so nested objects of the
                    // same class can refer to them.
                    refs.add(ReferenceTable.TRAITS, c);

                    object = readDynamicObject(input, c, refs, objectCreator);
                } else {
                    if (c == null) { /* marked, so that a reference to these traits reads the object the same way */
                        refs.add(ReferenceTable.TRAITS, new ClassObject(className, Collections.<String, Object>singletonMap(EXTERNALIZABLE_KEY, "<>")));
                    }

                    if (ArrayCollection.CLASS_NAME.equals(className)) {
                        object = new ArrayCollection();
                        // The object is registered before its body, so inner references resolve to
                        // it. The body must be one marked value holding a Collection, or the cast
                        // throws.
                        refs.add(ReferenceTable.OBJECTS, object);
                        ((ArrayCollection) object).array.addAll((Collection<Object>) readMarkedValue(input, refs, objectCreator));
                    } else if (ObjectProxy.CLASS_NAME.equals(className)) {
                        object = new ObjectProxy();
                        refs.add(ReferenceTable.OBJECTS, object);
                        ((ObjectProxy) object).object.putAll((Map<String, Object>) readMarkedValue(input, refs, objectCreator));
                    } else { /* custom-serialized object */
                        // With no creator, or a class the creator cannot build, this returns null
                        // and registers no object.
                        object = (objectCreator == null) ? null : objectCreator.getExternalizable(className);
                        if (object != null) {
                            refs.add(ReferenceTable.OBJECTS, object);
                            // The body reads through the same reference tables. The input must
                            // also be an InputStream, or the cast fails.
                            try {
                                ((Externalizable) object).readExternal(new ExternalizableInput((InputStream) input, refs, objectCreator));
                            } catch (ClassNotFoundException e) {
                                // Only the message of the ClassNotFoundException is kept.
                                throw new IOException(e.getMessage());
                            }
                        }
                    }
                }
            }
        }

        return object;
    }

    public static Date readDate(final DataInput input, final ReferenceTable refs) throws IOException {
        final Date date;
        final int u29d = readU29(input);

        if ((u29d & 0x01) == 0) { /* has reference table index */
            date = (Date) refs.get(ReferenceTable.OBJECTS, u29d >> 1);
        } else { /* has actual U29 */
            // The low bit of the U29 is only a flag. The date is a double of milliseconds cut
            // toward zero, so 1.5 becomes 1.
            date = new Date((long) input.readDouble());
            refs.add(ReferenceTable.OBJECTS, date);
        }

        return date;
    }

    /**
     * Pulls raw data from the input stream.
     * 
     * @param input
     *            an input stream.
     * @param refs
     *            reference tables.
     * @return byte array object.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public static ByteArray readByteArray(final DataInput input, final ReferenceTable refs) throws IOException {
        final ByteArray ba;
        final int u29a = readU29(input);

        if ((u29a & 0x01) == 0) { /* has reference table index */
            ba = (ByteArray) refs.get(ReferenceTable.OBJECTS, u29a >> 1);
        } else { /* has actual U29 */
            // The length is u29a >> 1, and readFully throws EOFException if the input ends first.
            final byte[] data = new byte[u29a >> 1];
            input.readFully(data);

            ba = new ByteArray(data);
            refs.add(ReferenceTable.OBJECTS, ba);
        }

        return ba;
    }
}
