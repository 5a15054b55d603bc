/*
 * Converts between AMF ClassObject values and Java objects, limited to the class names given at
 * construction. toClassObject and toObject mirror each other. ArrayCollection and ObjectProxy map
 * by their own class names. Other classes are read from public fields that are not final, static
 * or transient, and are written back by public field name. Any instance created by class name
 * first passes the allowedClass check.
 */
package com.quanoria.uv.amf.support;

import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf3.ArrayCollection;
import com.quanoria.uv.amf3.ObjectProxy;

import java.io.Externalizable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ObjectCreator implements IObjectCreator {

    private final Set<String> classNames;

    /**
     * Creates only the named classes (names as Class.getName gives them); any other class name
     * stays a ClassObject.
     */
    public ObjectCreator(final String... classNames) {
        this.classNames = new HashSet<String>(Arrays.asList(classNames));
    }

    /**
     * The set check comes before Class.forName, so an unlisted name fails with
     * ClassNotFoundException without the class being looked up or initialised.
     */
    private Class<?> allowedClass(final String className) throws ClassNotFoundException {
        if (!classNames.contains(className)) {
            throw new ClassNotFoundException(className);
        }
        return Class.forName(className);
    }

    @Override
    public String getClassName(final Externalizable object) {
        return object.getClass().getName();
    }

    @Override
    public Externalizable getExternalizable(final String className) {
        // Any failure, such as an unlisted name or no public no-argument constructor, is swallowed
        // and yields null. An instance that is not Externalizable also yields null.
        try {
            final Object object = allowedClass(className).newInstance();
            if (object instanceof Externalizable) { return (Externalizable) object; }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Maps object to ClassObject by reflection.
     * 
     * @param object
     *            an object to map.
     * @return a ClassObject.
     */
    @Override
    public ClassObject toClassObject(final Object object) {
        final ClassObject c;

        if (object instanceof ArrayCollection) {
            c = new ClassObject(ArrayCollection.CLASS_NAME);
            // The list goes in under "source", the key toObject reads back.
            c.propertyValues.put("source", ((ArrayCollection) object).array);
        } else if (object instanceof ObjectProxy) {
            c = new ClassObject(ObjectProxy.CLASS_NAME, ((ObjectProxy) object).object);
        } else {
            final Class<? extends Object> oc = object.getClass();
            final String cn = oc.getName();
            final Map<String, Object> pv = new HashMap<String, Object>(16);

            // getFields yields only public fields, inherited ones included; a field whose get
            // throws is left out of the map.
            for (Field f : oc.getFields()) {
                final int m = f.getModifiers();
                if (Modifier.isFinal(m) || Modifier.isStatic(m) || Modifier.isTransient(m)) {
                    continue;
                }

                try {
                    pv.put(f.getName(), f.get(object));
                } catch (Exception e) {
                }
            }

            c = new ClassObject(cn, pv);
        }

        return c;
    }

    /**
     * Maps ClassObject to an object by reflection.
     * 
     * @param c
     *            ClassObject to map.
     * @return an object.
     */
    @Override
    public Object toObject(final ClassObject c) {
        Object r;

        try {
            if (ArrayCollection.CLASS_NAME.equals(c.className)) {
                // A missing "source" gives null here, which the ArrayCollection constructor turns
                // into an empty list.
                r = new ArrayCollection((List<Object>) c.propertyValues.get("source"));
            } else if (ObjectProxy.CLASS_NAME.equals(c.className)) {
                // The proxy keeps the ClassObject's own property map, because its constructor
                // stores a non-null map as given.
                r = new ObjectProxy(c.propertyValues);
            } else {
                final Class<?> oc = allowedClass(c.className);
                final Object o = oc.newInstance();

                // For example, properties {x=1, y=2} on a class with only public field x set x and
                // skip y.
                for (Map.Entry<String, Object> e : c.propertyValues.entrySet()) {
                    try {
                        final Field f = oc.getField(e.getKey());
                        if (f != null) {
                            f.set(o, e.getValue());
                        }
                    } catch (NoSuchFieldException ignored) { // a property with no public field is left out
                    }
                }

                r = o;
            }
        } catch (Exception e) {
            r = c;
        }

        return r;
    }
}
