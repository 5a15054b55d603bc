package com.quanoria.uv.amf;

import java.io.IOException;

/** Thrown for a type marker the reader doesn't know. */
public final class UnknownType extends IOException {
	/**
	 * The marker that was not recognized.
	 */
	public final int type;

	public UnknownType(final int type) {
		super("Unknown AMF type " + type);
		this.type = type;
	}
}
