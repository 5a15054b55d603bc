/*
 * Handles the HTTP framing of RTMPT. readContentLength scans a response head for its
 * Content-Length value. writeRequest emits a POST head whose header block, built by buildHeaders,
 * ends in an open Content-Length field that writeRequest completes with the payload length.
 */
package com.quanoria.uv.rtmpt;

import com.quanoria.io.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * Utility methods which work with HTTP entities.              </p>
 */
public final
class HttpUtil
{
    private
    HttpUtil()
    {
        super();
    }

    public static int
    readContentLength(final InputStream is, final byte[] buffer)
    throws IOException
    {
        // The first line, the status line, is skipped; lines are then read until an empty one or
        // the end of input ends the head, and 0 is returned if no Content-Length was seen.
        StreamUtil.readLine(is, buffer);

        int count = 0;

        do {
            final int length = StreamUtil.readLine(is, buffer);
            if (length <= 0) {
                break;
            }

            // A line counts as Content-Length when index 0 is 'C', index 8 is 'L' and index 9 is
            // 'e', which rules out Content-Type.
            if ( (buffer[0] != (byte)'C') || (buffer[8] != (byte)'L') || (buffer[9] != (byte)'e') ) {
                continue;
            }

            // Digits are taken from index 15 on, past the name and colon, and any other character
            // is skipped; for example "Content-Length: 42" gives 4, then 42.
            for (int i = "Content-Length".length(); ++i < length; ) {
                final int digit = buffer[i] - (byte)'0';
                if ( (digit < 0) || (digit > 9) ) {
                    continue;
                }

                // Rejects a value that would pass Integer.MAX_VALUE before the multiply-add can
                // wrap around.
                if (count > (Integer.MAX_VALUE - digit) / 10) {
                    throw new IOException("Invalid Content-Length value");
                }

                count = 10 * count + digit;
            }
        } while (true);

        return count;
    }

    public static void
    writeRequest(final OutputStream os, final String operation, final byte[] headers, final int length)
    throws IOException
    {
        os.write(RtmptUtil.POST_BYTES);
        os.write((byte)' ');
        os.write(operation.getBytes());
        os.write((byte)' ');
        os.write(RtmptUtil.HTTP11_BYTES);

        os.write(RtmptUtil.CRLF);

        // headers must end with "Content-Length: " so the length written next completes that header.
        // Two payload blocks follow, and the caller writes the body after them.
        os.write(headers);

        // The length is written in decimal, right after the open field at the end of headers.
        os.write((length + "").getBytes());

        os.write(RtmptUtil.CRLF);
        os.write(RtmptUtil.CRLF);
    }

    public static byte[]
    buildFcsHeaders(final String host, final int port, final String agent)
    {
        return buildHeaders(host, port, "application/x-fcs", agent);
    }

    public static byte[]
    buildHeaders(final String host, final int port, final String type, final String agent)
    {
        // The text ends with an unfinished Content-Length field and is encoded with the platform
        // default charset.
        final StringBuffer s = new StringBuffer(8 * 32);

        s.
        append("Content-Type").append(": ").append(type).append("\r\n").
        append("User-Agent").append(": ").append(agent).append("\r\n").
        append("Host").append(": ").append(host).append(":").append(port).append("\r\n").
        append("Connection").append(": ").append("Keep-Alive").append("\r\n").
        append("Cache-Control").append(": ").append("no-cache").append("\r\n").
        append("Content-Length").append(": ");

        return s.toString().getBytes();
    }
}
