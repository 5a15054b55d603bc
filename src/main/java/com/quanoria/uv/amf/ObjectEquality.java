/*
 * Compares two object graphs by content rather than identity. Numbers of different boxed types are
 * equal by double value, and Object arrays, Lists and primitive arrays can stand in for one
 * another when their elements match. deepEquals starts a fresh identity list of pairs under
 * comparison, and deepEqualsTracked walks the graph. It records each container pair before
 * descending, so a cycle that meets the same pair again counts as equal instead of recursing
 * forever. Primitive arrays are boxed and compared as Object arrays, while byte arrays go through
 * ByteArray for a byte-by-byte check.
 */
package com.quanoria.uv.amf;

import com.quanoria.io.ByteArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ObjectEquality {

    private ObjectEquality() {}

    /**
     * List of the pairs already being compared, each added as expected then actual; containsPair()
     * compares by reference identity.
     */
    private static final class IdentityList<T> extends ArrayList<T> {

        private static final long serialVersionUID = 1L;

        public IdentityList(final int initialCapacity) {
            super(initialCapacity);
        }

        public boolean containsPair(final Object expected, final Object actual) {
            // Walks only even indices, stepping by two; n = size() - 1 stops before an odd
            // trailing element so get(i + 1) stays in range, e.g. with 4 entries n is 3 and i
            // takes 0 and 2.
            for (int i = 0, n = size() - 1; i < n; i += 2) {
                if (get(i) == expected && get(i + 1) == actual) {
                    return true;
                }
            }

            return false;
        }
    }

    public static boolean deepEquals(final Object expected, final Object actual) {
        // Same-reference inputs, including two nulls, return true at once, and a null expected
        // with a non-null actual yields false; only then is a tracking list allocated.
        return expected == actual ? true : expected == null ? expected == actual : deepEqualsTracked(expected, actual, new IdentityList<>(16));
    }

    private static boolean deepEqualsTracked(final Object expected, final Object actual, final IdentityList<Object> tracked) {
        if (expected == actual) {
            return true;
        } else if (expected == null) {
            return expected == actual;
        } else if (tracked.containsPair(expected, actual)) {
            return true;
        }

        if (expected instanceof Number) {
            if (!(actual instanceof Number)) {
                return false;
            } else if (Double.compare(((Number) expected).doubleValue(), ((Number) actual).doubleValue()) != 0) {
                return false;
            } else {
                return true;
            }
        } else if (expected instanceof Object[]) {
            final Object[] objs1 = (Object[]) expected;

            Object[] objs2 = null;
            if (actual instanceof Object[]) {
                objs2 = (Object[]) actual;
            } else if (actual instanceof List<?>) {
                // A List actual is copied to an array so both sides are indexed the same way.
                objs2 = ((List<?>) actual).toArray();
            } else {
                return false;
            }

            if (objs1.length != objs2.length) {
                return false;
            }

            // The pair is recorded before the elements are visited, so an element pointing back at
            // either container finds it in containsPair.
            tracked.add(expected);
            tracked.add(actual);

            for (int i = 0, n = objs1.length; i < n; i++) {
                if (!deepEqualsTracked(objs1[i], objs2[i], tracked)) {
                    return false;
                }
            }

            return true;
        } else if (expected instanceof List<?>) {
            final List<?> list1 = ((List<?>) expected);

            List<?> list2 = null;

            if (actual instanceof Object[]) {
                // An Object array actual is handled by swapping the arguments into the Object
                // array branch, which starts fresh tracking through deepEquals.
                return deepEquals(actual, expected);
            } else if (actual instanceof List<?>) {
                list2 = ((List<?>) actual);
            } else {
                return false;
            }

            if (list1.size() != list2.size()) {
                return false;
            }

            tracked.add(expected);
            tracked.add(actual);

            for (int i = 0, n = list1.size(); i < n; i++) {
                if (!deepEqualsTracked(list1.get(i), list2.get(i), tracked)) {
                    return false;
                }
            }

            return true;
        } else if (expected instanceof Map<?, ?>) {
            final Map<?, ?> map1 = ((Map<?, ?>) expected);

            Map<?, ?> map2 = null;
            if (actual instanceof Map<?, ?>) {
                map2 = ((Map<?, ?>) actual);
            } else {
                return false;
            }

            if (map1.size() != map2.size()) {
                return false;
            }

            tracked.add(expected);
            tracked.add(actual);

            // Sizes are already equal, so finding every key of map1 in map2 means both key sets
            // match before any value is compared.
            for (final Object key : map1.keySet()) {
                if (!map2.containsKey(key)) {
                    return false;
                }
            }

            for (final Map.Entry<?, ?> me : map1.entrySet()) {
                // Keys are cast to String, so maps reaching here must have String keys; any other
                // key type throws ClassCastException.
                final String key = (String) me.getKey();
                if (!deepEqualsTracked(me.getValue(), ((Map<?, ?>) actual).get(key), tracked)) {
                    return false;
                }
            }

            return true;
        } else if (expected instanceof ClassObject) {
            if (!(actual instanceof ClassObject)) {
                return false;
            }

            // Names must match exactly before properties are compared; the property maps then go
            // through the Map branch with this ClassObject pair already tracked.
            if (!(((ClassObject) expected).className).equals(((ClassObject) actual).className)) {
                return false;
            }

            tracked.add(expected);
            tracked.add(actual);

            return deepEqualsTracked(((ClassObject) expected).propertyValues, ((ClassObject) actual).propertyValues, tracked);
        } else if (expected instanceof ByteArray) {
            // A ByteArray matches a byte array or another ByteArray byte for byte. Against an
            // Object array or List it is boxed to Byte objects so each element goes through the
            // Number branch, e.g. byte 5 matches Integer 5.
            if (!(actual instanceof byte[]) && !(actual instanceof ByteArray)) {
                if (actual instanceof Object[] || actual instanceof List<?>) {
                    return deepEqualsTracked(box((ByteArray) expected), actual, tracked);
                }

                return false;
            }

            final ByteArray ba1 = ((ByteArray) expected);
            ByteArray ba2 = null;

            if (actual instanceof byte[]) {
                // A plain byte array is wrapped so both sides can be read through array, offset
                // and length.
                ba2 = new ByteArray((byte[]) actual);
            } else {
                ba2 = ((ByteArray) actual);
            }

            if (ba1.length != ba2.length) {
                return false;
            }

            for (int i = 0, n = ba1.length; i < n; i++) {
                // Each side is read from its own offset, so two views into different backing
                // arrays compare equal when their windows hold the same bytes.
                if (ba1.array[ba1.offset + i] != ba2.array[ba2.offset + i]) {
                    return false;
                }
            }

            tracked.add(expected);
            tracked.add(actual);

            return true;
        } else if (expected instanceof boolean[]) {
            if (!(actual instanceof boolean[])) {
                if (actual instanceof Object[] || actual instanceof List<?>) {
                    // Boxed to Boolean objects, the values compare against an Object array or List
                    // element by element; two boolean arrays are both boxed and compared the same
                    // way.
                    return deepEquals(box((boolean[]) expected), actual);
                }

                return false;
            } else {
                return deepEquals(box((boolean[]) expected), box((boolean[]) actual));
            }
        } else if (expected instanceof byte[]) {
            // A byte array expected is wrapped and sent back through the ByteArray branch, which
            // already handles byte array, ByteArray, Object array and List actuals.
            return deepEqualsTracked(new ByteArray((byte[]) expected), actual, tracked);
        } else if (expected instanceof double[]) {
            if (!(actual instanceof double[])) {
                if (actual instanceof Object[] || actual instanceof List<?>) {
                    // The boxed Double values meet an Object array or List through the Number
                    // branch, so double 2.0 matches Integer 2.
                    return deepEquals(box((double[]) expected), actual);
                }

                return false;
            } else {
                return deepEquals(box((double[]) expected), box((double[]) actual));
            }
        } else if (expected instanceof float[]) {
            if (!(actual instanceof float[])) {
                if (actual instanceof Object[] || actual instanceof List<?>) {
                    return deepEquals(box((float[]) expected), actual);
                }

                return false;
            } else {
                return deepEquals(box((float[]) expected), box((float[]) actual));
            }
        } else if (expected instanceof int[]) {
            if (!(actual instanceof int[])) {
                if (actual instanceof Object[] || actual instanceof List<?>) {
                    return deepEquals(box((int[]) expected), actual);
                }

                return false;
            } else {
                return deepEquals(box((int[]) expected), box((int[]) actual));
            }
        } else if (expected instanceof short[]) {
            if (!(actual instanceof short[])) {
                if (actual instanceof Object[] || actual instanceof List<?>) {
                    return deepEquals(box((short[]) expected), actual);
                }

                return false;
            } else {
                return deepEquals(box((short[]) expected), box((short[]) actual));
            }
        } else if (expected instanceof long[]) {
            // Mismatched primitive array types, such as long[] against int[], return false here
            // rather than being boxed, even when the values agree.
            if (!(actual instanceof long[])) {
                if (actual instanceof Object[] || actual instanceof List<?>) {
                    return deepEquals(box((long[]) expected), actual);
                }

                return false;
            } else {
                return deepEquals(box((long[]) expected), box((long[]) actual));
            }
        } else {
            // Any other type, such as String or XMLDocument, falls back to its own equals.
            return expected.equals(actual);
        }

    }

    /** Converts any boolean primitive array to Boolean Objects array */
    public static Boolean[] box(final boolean[] array) {
        final Boolean[] result = new Boolean[array.length];

        for (int i = 0; i < result.length; i++) {
            result[i] = array[i] ? Boolean.TRUE : Boolean.FALSE;
        }

        return result;
    }

    /** Converts any ByteArray to Byte Objects array */
    public static Byte[] box(final ByteArray ba) {
        // Copies only length bytes starting at offset, so the result covers the ByteArray's
        // window, not its whole backing array.
        final Byte[] result = new Byte[ba.length];

        for (int i = 0; i < result.length; i++) {
            result[i] = ba.array[ba.offset + i];
        }

        return result;
    }

    /** Converts any byte primitive array to Byte Objects array */
    public static Byte[] box(final byte[] array) {
        final Byte[] result = new Byte[array.length];

        for (int i = 0; i < result.length; i++) {
            result[i] = array[i];
        }

        return result;
    }

    /** Converts any double primitive array to Double Objects array */
    public static Double[] box(final double[] array) {
        final Double[] result = new Double[array.length];

        for (int i = 0; i < array.length; i++) {
            result[i] = array[i];
        }

        return result;
    }

    /** Converts any float primitive array to Float Objects array */
    public static Float[] box(final float[] array) {
        final Float[] result = new Float[array.length];

        for (int i = 0; i < array.length; i++) {
            result[i] = array[i];
        }

        return result;
    }

    /** Converts any int primitive array to Integer Objects array */
    public static Integer[] box(final int[] array) {
        final Integer[] result = new Integer[array.length];

        for (int i = 0; i < array.length; i++) {
            result[i] = array[i];
        }

        return result;
    }

    /** Converts any long primitive array to Long Objects array */
    public static Long[] box(final long[] array) {
        final Long[] result = new Long[array.length];

        for (int i = 0; i < array.length; i++) {
            result[i] = array[i];
        }

        return result;
    }

    /** Converts any short primitive array to Short Objects array */
    public static Short[] box(final short[] array) {
        final Short[] result = new Short[array.length];

        for (int i = 0; i < array.length; i++) {
            result[i] = array[i];
        }

        return result;
    }
}
