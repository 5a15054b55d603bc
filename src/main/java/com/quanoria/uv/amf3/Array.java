package com.quanoria.uv.amf3;

import com.quanoria.uv.amf.ObjectEquality;

import java.util.List;
import java.util.Map;

/**
 * The Array data type contains the sub-data types Associative-array and
 * Strict-array. The array type is a complex type, similar to a class, and has
 * an optional name and optional dynamic members.
 * 
 */
public final class Array {
    /**
     * map holds the associative part and list the dense elements, in wire order.
     */
    public final Map<String, Object> map;
    public final List<Object>        list;

    /**
     * Constructs associative array.
     * 
     * @param map
     *            map that holds "fields".
     * @param list
     *            list that holds items.
     */
    public Array(final Map<String, Object> map, final List<Object> list) {
        this.map = map;
        this.list = list;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == null) { return false; }
        if (object == this) { return true; }
        if (!(object instanceof Array)) { return false; }

        // Equal only when both the map and the list are deeply equal.
        if (!ObjectEquality.deepEquals(this.map, ((Array) object).map)) { return false; }
        if (!ObjectEquality.deepEquals(this.list, ((Array) object).list)) { return false; }

        return true;
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with equals, which compares contents that may change
        // after the object is stored.
        return 0;
    }
}
