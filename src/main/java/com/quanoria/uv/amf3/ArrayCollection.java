/*
 * Wraps a list under the Flex class name CLASS_NAME, which ObjectCreator and the AMF3 readers test
 * for; equality compares the lists deeply.
 */
package com.quanoria.uv.amf3;

import com.quanoria.uv.amf.ObjectEquality;

import java.util.ArrayList;
import java.util.List;

/**
 * Simulates the ArrayCollection class used in Flex.
 * 
 */
public final class ArrayCollection {
    public static final String CLASS_NAME = "flex.messaging.io.ArrayCollection";
    public final List<Object>  array;

    /**
     * Constructs ArrayCollection.
     */
    public ArrayCollection() {
        this(null);
    }

    /**
     * Constructs ArrayCollection.
     * 
     * @param array
     *            underlying array.
     */
    public ArrayCollection(final List<Object> array) {
        // A null argument gets a fresh empty list, so array is never null; a non-null list is kept
        // as given.
        this.array = (array == null) ? new ArrayList<Object>() : array;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == null) { return false; }
        if (object == this) { return true; }
        if (!(object instanceof ArrayCollection)) { return false; }

        if (!ObjectEquality.deepEquals(this.array, ((ArrayCollection) object).array)) { return false; }

        return true;
    }

    @Override
    public int hashCode() {
        // A constant gives equal hashes to any two instances that equals accepts.
        return 0;
    }
}
