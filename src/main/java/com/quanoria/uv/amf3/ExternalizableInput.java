package com.quanoria.uv.amf3;

import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.ReferenceTable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;

/**
 * The input an Externalizable AMF3 object reads its fields from: primitives as in a
 * DataInputStream, objects as AMF3 values sharing the message's reference tables.
 */
public final class ExternalizableInput extends DataInputStream implements ObjectInput {
	/**
	 * Shares the message's tables, so references in the object's fields resolve against values
	 * read before it.
	 */
	private final ReferenceTable refs;
	private final IObjectCreator objectCreator;

	public ExternalizableInput(final InputStream in, final ReferenceTable refs, final IObjectCreator objectCreator) {
		super(in);
		this.refs = refs;
		this.objectCreator = objectCreator;
	}

	@Override
	public Object readObject() throws IOException {
		// Reads one marked AMF3 value; primitives use DataInputStream's big-endian methods.
		return Amf3DataReader.readMarkedValue(this, refs, objectCreator);
	}
}
