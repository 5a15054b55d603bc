/*
 * Wraps a slice of a byte array as a frame whose payload is written or read straight from that
 * slice. The slice can be given as a ByteArray, as a whole array, or as an array with offset and
 * length. Every constructor ends in the slice constructor, which keeps the array reference, so
 * later changes to the array show in the payload.
 */
package com.quanoria.uv.protocol.chunk.impl;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.uv.frame.Frame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * The class which represents one portion of <tt>byte[]</tt> payload.
 * </p>
 */
public final
class ByteArrayChunk extends Frame
{
    public final byte[] data;
    public final int    offset;
    public final int    length;

    public
    ByteArrayChunk(final Header header, final ByteArray buffer)
    {
        this(header, buffer.array, buffer.offset, buffer.length);
    }

    public
    ByteArrayChunk(final Header header, final byte[] buffer)
    {
        this(header, buffer, 0, buffer.length);
    }

    public
    ByteArrayChunk(final Header header, final byte[] buffer, final int offset, final int length)
    {
        super(header);

        this.data   = buffer;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public int
    getLength()
    {
        return this.length;
    }

    @Override
    public int
    writeTo(final OutputStream o, final int filled, final int amount)
    throws IOException
    {
        // Writing resumes filled bytes past this chunk's start. Example: offset 10, length 30,
        // filled 5 and amount 100 write 25 bytes from index 15.
        final int from = this.offset + filled;
        // The count written is returned so the caller can add it to filled for the next call; once
        // filled reaches length it is 0.
        final int l    = Math.min(this.length - filled, amount);
        o.write(this.data, from, l);

        return l;
    }

    @Override
    public InputStream
    openStream()
    throws IOException
    {
        return new ByteArrayInputStream(this.data, this.offset, this.length);
    }
}
