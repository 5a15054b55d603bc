package com.quanoria.uv.amf;

import java.io.Externalizable;

/**
 * Maps typed AMF objects to Java objects and back.
 */
public interface IObjectCreator {
	/** The AMF class name to send for the object. */
	String getClassName(Externalizable object);

	/** A new instance for the AMF class name, or null when there is none. */
	Externalizable getExternalizable(String className);

	/**
	 * Used by Amf0Writer for values it can't encode itself; returning null there fails the write.
	 */
	ClassObject toClassObject(Object object);

	/**
	 * The result replaces the ClassObject in the object reference table.
	 */
	Object toObject(ClassObject classObject);
}
