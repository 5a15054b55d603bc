package com.quanoria.uv;

/** The AMF version used to encode objects. */
public enum ObjectEncoding {
	/**
	 * With AMF3, ChunkCodec writes a leading 0 byte before an AMF0 body.
	 */
	AMF0, AMF3
}
