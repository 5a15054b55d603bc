package com.quanoria.uv.protocol.chunk.impl;

import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.uv.frame.Frame;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** An audio, video or aggregate message whose body is the media payload. */
public final class MediaMessage extends Frame {
	/**
	 * Set once and never replaced, but media.data itself can still be changed after construction.
	 */
	public final MediaData media;

	public MediaMessage(final Header header, final MediaData media) {
		super(header);
		this.media = media;
		// Fixed from the payload length here; replacing media.data later does not update the
		// header.
		this.header.messageLength = getLength();
	}

	@Override
	public int getLength() {
		return media.data == null ? 0 : media.data.length;
	}

	@Override
	public int writeTo(final OutputStream o, final int filled, final int amount) throws IOException {
		// filled is what earlier calls wrote: with 1000 bytes, filled 900 and amount 128, this
		// writes 100.
		final int length = Math.min(getLength() - filled, amount);
		o.write(media.data.array, media.data.offset + filled, length);
		return length;
	}

	@Override
	public InputStream openStream() throws IOException {
		return new ByteArrayInputStream(media.data.array, media.data.offset, getLength());
	}
}
