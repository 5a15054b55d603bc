package com.quanoria.uv.chunk;

import com.quanoria.uv.frame.Frame;

import java.util.ArrayList;

/** A reusable list of frames waiting to be sent. */
public final class ChunkBufferPool extends ArrayList<Frame> {
	/**
	 * ArrayList is Serializable, so the id is fixed.
	 */
	private static final long serialVersionUID = 1L;
}
