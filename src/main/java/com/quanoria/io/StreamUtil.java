package com.quanoria.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public final class StreamUtil {

	public final static int LF = '\n';
	public final static int CR = '\r';

	public final static byte[] CRLF = { (byte) CR, (byte) LF };

	private StreamUtil() {
	}

	/**
	 * Read next line of text, possibly up to {@link #CR}, into byte array and skip
	 * end-of-line marker.
	 *
	 * @param is
	 *          input stream to read into byte array
	 * @param buffer
	 *          byte array to receive read text
	 *
	 * @return length of next line of text
	 *
	 * @throws IOException
	 */
	public static int readLine(final InputStream is, final byte[] buffer) throws IOException {
		int i = 0;

		for (int b;; buffer[i++] = (byte) b) {
			b = is.read();

			if (b == -1) {
				return i;
			} else if (b == CR) {
				break;
			} else if (i >= buffer.length) {
				throw new IOException("Line exceeds buffer size: " + buffer.length);
			}
		}

		// Skips the byte following CR (the LF of a \r\n sequence):
		is.read();

		return i;
	}

	public static final int readUInt16BE(final InputStream is) throws IOException {
		return (is.read() << 8) + (is.read() << 0);
	}

	public static final int readUInt16(final InputStream is, final boolean isBigEndian)
			throws IOException {
		return isBigEndian ? ((is.read() << 8) + (is.read() << 0)) : ((is.read() << 0) + (is.read() << 8));
	}

	public static final int readUInt32(final InputStream is, final boolean isBigEndian)
			throws IOException {
		return isBigEndian ? ((is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0))
				: ((is.read() << 0) + (is.read() << 8) + (is.read() << 16) + (is.read() << 24));
	}

	public static byte[] readBytes(final InputStream is, final int size, final int timeout)
			throws IOException {
		return readBytesWithTimeout(is, new byte[size], 0, size, timeout);
	}

	// timeout is given in seconds
	public static byte[] readBytesWithTimeout(final InputStream is, final byte[] data, int offset,
			int length, final int timeout) throws IOException {
		final long start = System.currentTimeMillis();

		while (length > 0) {
			final int n = Math.min(length, is.available());

			if (0 < n) {
				final int r = is.read(data, offset, n);
				offset += r;
				length -= r;
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new InterruptedIOException("Interrupted while waiting for data");
				}
			}

			if (System.currentTimeMillis() - start >= timeout * 1000) {
				throw new IOException("Timeout expired!");
			}
		}

		return data;
	}

	public static final int readUInt24BE(final InputStream is) throws IOException {
		return (is.read() << 16) + (is.read() << 8) + (is.read() << 0);
	}

	public static final int readInt32BE(final InputStream is) throws IOException {
		return (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0);
	}

	public static final long readInt64(final InputStream is, final boolean isBigEndian) throws IOException {
		return isBigEndian ? (((long) is.read() << 56) + ((long) is.read() << 48) + ((long) is.read() << 40)
				+ ((long) is.read() << 32) + ((long) is.read() << 24) + ((long) is.read() << 16)
				+ ((long) is.read() << 8) + ((long) is.read() << 0))
				: (((long) is.read() << 0) + ((long) is.read() << 8) + ((long) is.read() << 16)
						+ ((long) is.read() << 24) + ((long) is.read() << 32) + ((long) is.read() << 40)
						+ ((long) is.read() << 48) + ((long) is.read() << 56));
	}

	public static final long readInt64BE(final InputStream is) throws IOException {
		return ((long) is.read() << 56) + ((long) is.read() << 48) + ((long) is.read() << 40)
				+ ((long) is.read() << 32) + ((long) is.read() << 24) + ((long) is.read() << 16)
				+ ((long) is.read() << 8) + ((long) is.read() << 0);
	}

	public static final void writeUInt16(
			final OutputStream os,
			final int s,
			final boolean isBigEndian)
			throws IOException {
		if (isBigEndian) {
			os.write((s >> 8) & 0xFF);
			os.write((s >> 0) & 0xFF);
		} else {
			os.write((s >> 0) & 0xFF);
			os.write((s >> 8) & 0xFF);
		}
	}

	public static final void writeUInt32(
			final OutputStream os,
			final int n,
			final boolean isBigEndian)
			throws IOException {
		if (isBigEndian) {
			os.write((n >> 24) & 0xFF);
			os.write((n >> 16) & 0xFF);
			os.write((n >> 8) & 0xFF);
			os.write((n >> 0) & 0xFF);
		} else {
			os.write((n >> 0) & 0xFF);
			os.write((n >> 8) & 0xFF);
			os.write((n >> 16) & 0xFF);
			os.write((n >> 24) & 0xFF);
		}
	}

	public static final void writeInt32BE(final OutputStream os, final int n) throws IOException {
		os.write((n >> 24) & 0xFF);
		os.write((n >> 16) & 0xFF);
		os.write((n >> 8) & 0xFF);
		os.write((n >> 0) & 0xFF);
	}

	public static final void writeInt32BE(final byte[] data, final int offset, final int n) {
		data[offset + 0] = (byte) (n >> 24);
		data[offset + 1] = (byte) (n >> 16);
		data[offset + 2] = (byte) (n >> 8);
		data[offset + 3] = (byte) (n >> 0);
	}

	public static final void writeUInt16BE(final OutputStream os, final int s) throws IOException {
		os.write((s >> 8) & 0xFF);
		os.write((s >> 0) & 0xFF);
	}

	public static final void writeUInt24BE(final OutputStream os, final int q) throws IOException {
		os.write((q >> 16) & 0xFF);
		os.write((q >> 8) & 0xFF);
		os.write((q >> 0) & 0xFF);
	}

	public static void copyStream(
			final InputStream is,
			final OutputStream os,
			int length,
			final byte[] buffer)
			throws IOException {
		do {
			final int count = is.read(buffer, 0, Math.min(buffer.length, length));
			if (count < 0) {
				throw new EOFException();
			}
			os.write(buffer, 0, count);
			length -= count;
		} while (length > 0);
	}

	public static void writeUtf8(final OutputStream os, final String s) throws IOException {
		final int len = s.length();

		for (int i = 0; i < len; ++i) {
			final char c = s.charAt(i);

			if ('\u0000' <= c && c <= '\u007F') {
				os.write((byte) c);
			} else if (c > '\u07FF') {
				os.write((byte) (((c >> 12) & 0x0F) | 0xE0));
				os.write((byte) (((c >> 6) & 0x3F) | 0x80));
				os.write((byte) (((c >> 0) & 0x3F) | 0x80));
			} else {
				os.write((byte) (((c >> 6) & 0x1F) | 0xC0));
				os.write((byte) (((c >> 0) & 0x3F) | 0x80));
			}
		}
	}

	public static void writeUtf8(final byte[] data, int d, final String s) {
		final int len = s.length();

		for (int i = 0; i < len; ++i) {
			final char c = s.charAt(i);

			if ('\u0000' <= c && c <= '\u007F') {
				data[d++] = (byte) c;
			} else if (c > '\u07FF') {
				data[d++] = (byte) (((c >> 12) & 0x0F) | 0xE0);
				data[d++] = (byte) (((c >> 6) & 0x3F) | 0x80);
				data[d++] = (byte) (((c >> 0) & 0x3F) | 0x80);
			} else {
				data[d++] = (byte) (((c >> 6) & 0x1F) | 0xC0);
				data[d++] = (byte) (((c >> 0) & 0x3F) | 0x80);
			}
		}
	}

	public static void writeUtf8(final DataOutput dataOutput, final String s) throws IOException {
		final int len = s.length();

		for (int i = 0; i < len; ++i) {
			final char c = s.charAt(i);

			if ('\u0000' <= c && c <= '\u007F') {
				dataOutput.writeByte((byte) c);
			} else if (c > '\u07FF') {
				dataOutput.writeByte((byte) (((c >> 12) & 0x0F) | 0xE0));
				dataOutput.writeByte((byte) (((c >> 6) & 0x3F) | 0x80));
				dataOutput.writeByte((byte) (((c >> 0) & 0x3F) | 0x80));
			} else {
				dataOutput.writeByte((byte) (((c >> 6) & 0x1F) | 0xC0));
				dataOutput.writeByte((byte) (((c >> 0) & 0x3F) | 0x80));
			}
		}
	}

	public static int utf8Length(final String s) {
		final int len = s.length();
		int length = 0;

		for (int i = 0; i < len; ++i) {
			final char c = s.charAt(i);

			if (0x0000 <= c && c <= 0x007F) {
				++length;
			} else if (c > 0x07FF) {
				length += 3;
			} else {
				length += 2;
			}
		}

		return length;
	}

	public static String readUtf8(final byte[] buffer, final int offset, final int bytes) {
		final char[] chars = new char[bytes];
		int count;
		int offs;

		for (count = 0, offs = 0; count < bytes;) {
			final int b = buffer[offset + count++] & 0xFF;

			if (0x00 <= b && b <= 0x7F) {
				chars[offs++] = (char) b;
			} else if (0xC0 <= b && b <= 0xDF) {
				// 2-byte encoding
				chars[offs++] = (char) (((b & 0x1F) << 6) | (buffer[offset + count++] & 0xFF & 0x3F));
			} else if (0xE0 <= b && b <= 0xEF) {
				// 3-byte encoding
				chars[offs++] = (char) (((b & 0x0F) << 12) | ((buffer[offset + count++] & 0xFF & 0x3F) << 6)
						| ((buffer[offset + count++] & 0xFF & 0x3F) << 0));
			}
		}

		return new String(chars, 0, offs);
	}

	public static String readUtf8(final DataInput dataInput, final int bytes) throws IOException {
		final char[] chars = new char[bytes];
		int count;
		int offs;

		for (count = 0, offs = 0; count < bytes;) {
			int b = dataInput.readByte() & 0xFF;

			if (0x00 <= b && b <= 0x7F) {
				chars[offs++] = (char) b;
				++count;
			} else if (0xC0 <= b && b <= 0xDF) {
				// 2-byte encoding
				chars[offs++] = (char) (((b & 0x1F) << 6) | (dataInput.readByte() & 0xFF & 0x3F));
				count += 2;
			} else if (0xE0 <= b && b <= 0xEF) {
				// 3-byte encoding
				chars[offs++] = (char) (((b & 0x0F) << 12) | ((dataInput.readByte() & 0xFF & 0x3F) << 6)
						| ((dataInput.readByte() & 0xFF & 0x3F) << 0));
				count += 3;
			}
		}

		return new String(chars, 0, offs);
	}

	public static String readUtf8(final InputStream is, final int bytes) throws IOException {
		final char[] chars = new char[bytes];
		int count;
		int offs;

		for (count = 0, offs = 0; count < bytes;) {
			int b = is.read();

			if (b < 0) {
				throw new EOFException();
			} else if (0x00 <= b && b <= 0x7F) {
				chars[offs++] = (char) b;
				++count;
			} else if (0xC0 <= b && b <= 0xDF) {
				// 2-byte encoding
				chars[offs++] = (char) (((b & 0x1F) << 6) | (is.read() & 0x3F));
				count += 2;
			} else if (0xE0 <= b && b <= 0xEF) {
				// 3-byte encoding
				chars[offs++] = (char) (((b & 0x0F) << 12) | ((is.read() & 0x3F) << 6)
						| ((is.read() & 0x3F) << 0));
				count += 3;
			}
		}

		return new String(chars, 0, offs);
	}
}
