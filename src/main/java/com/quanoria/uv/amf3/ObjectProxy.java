/*
 * Wraps a string-keyed map under the Flex class name CLASS_NAME, which ObjectCreator and the AMF3
 * readers test for; equality compares the maps deeply.
 */
package com.quanoria.uv.amf3;

import com.quanoria.uv.amf.ObjectEquality;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simulates the ObjectProxy class used in Flex.
 * 
 */
public final class ObjectProxy {
    public static final String  CLASS_NAME = "flex.messaging.io.ObjectProxy";
    public final Map<String, Object> object;

    /**
     * Constructs ObjectProxy.
     */
    public ObjectProxy() {
        this(null);
    }

    /**
     * Constructs ObjectProxy.
     * 
     * @param object
     *            underlying object.
     */
    public ObjectProxy(final Map<String, Object> object) {
        // A null argument gets a fresh insertion-ordered map, so object is never null; a non-null
        // map is kept as given.
        this.object = (object == null) ? new LinkedHashMap<String, Object>() : object;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == null) { return false; }
        if (object == this) { return true; }
        if (!(object instanceof ObjectProxy)) { return false; }

        if (!ObjectEquality.deepEquals(this.object, ((ObjectProxy) object).object)) { return false; }

        return true;
    }

    @Override
    public int hashCode() {
        // A constant gives equal hashes to any two instances that equals accepts.
        return 0;
    }
}
