package com.quanoria.uv.fformat;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the FLV file format: a 9 byte header ("FLV", version, flags, header size), then tags,
 * each preceded by the size of the previous one (0 before the first).
 */
public final class Flv {

	/**
	 * Receives the tags of an FLV file.
	 */
	public interface TagProcessor {
		/**
		 * @param type TagType byte without its reserved bits: 8 audio, 9 video, 18 script data; the
		 *            filter bit (0x20) stays set for encrypted tags
		 * @param size size of the body
		 * @param timestamp milliseconds, extended to 32 bits
		 * @param body the tag's body, <tt>size</tt> bytes
		 */
		void onTag(int type, int size, long timestamp, InputStream body) throws IOException;
	}

	/**
	 * A {@link TagProcessor} that ignores tags.
	 */
	public static class TagProcessorAdapter implements TagProcessor {
		public void onTag(final int type, final int size, final long timestamp, final InputStream body)
				throws IOException {
		}
	}

	private Flv() {
	}

	/**
	 * Reads the header and the first PreviousTagSize, leaving the input at the first tag.
	 *
	 * @throws IOException if the input is not FLV or ends early
	 */
	public static void readHeader(final InputStream input) throws IOException {
		final DataInputStream in = new DataInputStream(input);
		final byte[] header = new byte[9];
		in.readFully(header);
		if (header[0] != 'F' || header[1] != 'L' || header[2] != 'V') {
			throw new IOException("Not an FLV file");
		}
		final long dataOffset = ((header[5] & 0xFFL) << 24) | ((header[6] & 0xFF) << 16)
				| ((header[7] & 0xFF) << 8) | (header[8] & 0xFF);
		if (dataOffset < 9) {
			throw new IOException("Bad FLV header size: " + dataOffset);
		}
		for (long n = dataOffset - 9; n > 0; n--) {
			in.readUnsignedByte();
		}
		in.readInt(); // PreviousTagSize0
	}

	/**
	 * Reads one tag with the PreviousTagSize after it and hands it to the processor. The whole tag
	 * is read first, so a truncated one never reaches the processor.
	 *
	 * @return <tt>true</tt> if a tag was read, <tt>false</tt> if the input ended before a tag
	 * @throws IOException if the input ends inside a tag
	 */
	public static boolean readTag(final InputStream input, final TagProcessor processor) throws IOException {
		final int type = input.read();
		if (type < 0) {
			return false;
		}
		final DataInputStream in = new DataInputStream(input);
		final byte[] header = new byte[10];
		in.readFully(header);
		final int size = ((header[0] & 0xFF) << 16) | ((header[1] & 0xFF) << 8) | (header[2] & 0xFF);
		final long timestamp = ((header[6] & 0xFFL) << 24) | ((header[3] & 0xFF) << 16)
				| ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
		// header[7..9] is the stream id, always 0
		final byte[] body = new byte[size];
		in.readFully(body);
		in.readInt(); // PreviousTagSize
		processor.onTag(type & 0x3F, size, timestamp, new ByteArrayInputStream(body));
		return true;
	}
}
