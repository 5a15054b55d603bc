/*
 * Holds a class name with an insertion-ordered map of property values. equals compares both
 * structurally through ObjectEquality.deepEquals, so nested maps, arrays and lists count by
 * content. Each constructor copies the given map into a new LinkedHashMap, so later changes to the
 * caller's map do not reach propertyValues.
 */
package com.quanoria.uv.amf;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ClassObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public String className;
    public Map<String, Object> propertyValues;

    public ClassObject() {
        // With no name given, the placeholder "Unknown Class" is used, which keeps className
        // non-null as hashCode requires.
        this("Unknown Class");
    }

    public ClassObject(final String className) {
        this(className, new LinkedHashMap<String, Object>(16));
    }

    public ClassObject(final String className, final Map<String, Object> properties) {
        if (className == null) {
            throw new IllegalArgumentException("Parameter 'className' is null");
        }

        this.className = className;
        this.propertyValues = new LinkedHashMap<>(properties);
    }

    public ClassObject(final Map<String, Object> properties) {
        // This constructor skips the null check and uses an empty name; copying the map throws
        // NullPointerException if properties is null.
        this.className = "";
        this.propertyValues = new LinkedHashMap<>(properties);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj == null ? false : obj == this ? true : !(obj instanceof ClassObject) ? false : ObjectEquality.deepEquals(this, (ClassObject) obj);
    }

    @Override
    public int hashCode() {
        // The name and the property names feed the hash, as values equal by content may hash apart
        // (1 and 1.0, or two arrays); className must be non-null.
        return className.hashCode() + (propertyValues == null ? 0 : propertyValues.keySet().hashCode());
    }

    @Override
    public String toString() {
        return "ClassObject [" + className + "]";
    }

}
