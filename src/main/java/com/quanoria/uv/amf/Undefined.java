package com.quanoria.uv.amf;

/** The AMF undefined value. */
public final class Undefined {
	/**
	 * The only instance. Readers return it for undefined and unsupported markers, so compare by
	 * identity or with instanceof.
	 */
	public static final Undefined INSTANCE = new Undefined();

	private Undefined() {
	}

	@Override
	public String toString() {
		return "undefined";
	}
}
