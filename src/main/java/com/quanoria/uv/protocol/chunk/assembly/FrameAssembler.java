package com.quanoria.uv.protocol.chunk.assembly;

import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.frame.Frame;
import com.quanoria.uv.protocol.chunk.impl.ByteArrayChunk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * The class which implements chunk chain.                     </p>
 */
public final
class FrameAssembler extends Frame
{
    /**
     * Fixed at construction by capacity; append() past that many chunks throws
     * ArrayIndexOutOfBoundsException.
     */
    private Frame[] chunks = null;
    private int     count  = 0;
    private int     length = 0;

    public
    FrameAssembler(final Header header, final int capacity)
    {
        super(header);

        this.chunks = new Frame[capacity];
        this.length = 0;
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
        int written = 0;
        int offset  = 0;

        // Chunks are written in append() order, and the first empty slot ends the chain.
        for (Frame chunk : this.chunks) {
            if (chunk == null) {
                break;
            }

            // Writing starts filled bytes into the chain: chunks that end before it are passed
            // over, and each chunk is capped at what is left of amount. Example: filled 0, amount
            // 100 with chunks of 60 and 60 writes 60 then 40 bytes and returns 100; filled 70
            // writes 50 bytes from the second chunk's offset 10.
            final int start = Math.max(filled - offset, 0);
            offset += chunk.getLength();
            if (start >= chunk.getLength()) {
                continue;
            }
            final int length = Math.min(chunk.getLength() - start, amount - written);
            if (length <= 0) {
                break;
            }

            written += chunk.writeTo(o, start, length);
        }

        return written;
    }

    public void
    append(final Frame chunk)
    {
        // The chunk may be a view into a receive buffer that is reused, so its bytes are copied.
        final byte[] copy = new byte[chunk.getLength()];
        try {
            chunk.writeTo(new ByteArrayOutputStream(copy), 0, copy.length);
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
        this.chunks[this.count++] = new ByteArrayChunk(chunk.header, copy);
        // length is the running sum of all added chunk lengths and is what getLength() and
        // openStream() report.
        this.length              += chunk.getLength();
    }

    @Override
    public InputStream
    openStream()
    throws IOException
    {
        // The stream is bounded by the summed length, not by the bytes the chunks' own streams
        // might hold.
        return new ChainInputStream(this.getLength());
    }

    private final
    class ChainInputStream extends InputStream
    {
        private InputStream current   =  null;
        private int         index     =     0;
        private int         remaining =     0;

        public
        ChainInputStream(final int length)
        {
            this.remaining = length;
        }

        @Override
        public int
        available()
        throws IOException
        {
            return this.remaining;
        }

        @Override
        public int
        read()
        throws IOException
        {
            if (this.remaining == 0) {
                return -1;
            }

            // The next chunk is opened once the current one reports nothing available; the
            // recursive call then reads from it.
            if ( (this.current == null) || (this.current.available() == 0) ) {
                this.current = ( FrameAssembler.this.chunks[this.index++] ).openStream();
                return this.read();
            } else {
                final int b = this.current.read();
                --this.remaining;
                return b;
            }
        }

        @Override
        public int
        read(final byte[] buffer, int offset, final int length)
        throws IOException
        {
            if (this.remaining == 0) {
                return -1;
            }

            int count = 0;
            int l     = Math.min(this.remaining, length);

            do {
                if (l <= 0) {
                    break;
                }

                if ( (this.current == null) || (this.current.available() == 0) ) {
                    this.current = ( FrameAssembler.this.chunks[this.index++] ).openStream();
                }

                final int i;
                count            += (i = this.current.read(buffer, offset, l));
                offset           += i;
                this.remaining   -= i;
                l                -= i;

                // The loop also stops once the last slot has been opened, so a call can return
                // fewer bytes than requested.
                if (this.index >= FrameAssembler.this.chunks.length) {
                    break;
                }
            } while (true);

            return count;
        }

        @Override
        public long
        skip(final long n)
        throws IOException
        {
            long count = 0L;

            if (n <= 0L) {
                return 0L;
            }

            if (this.remaining == 0) {
                return 0L;
            }

            do {
                if (count >= Math.min(n, this.remaining)) {
                    break;
                }

                if ( (this.current == null) || (this.current.available() == 0) ) {
                    this.current = ( FrameAssembler.this.chunks[this.index++] ).openStream();
                }

                // Each skip is capped at both the bytes still wanted and the bytes left in the
                // chain.
                count          += this.current.skip(Math.min(this.remaining, n - count));
                if (this.index >= FrameAssembler.this.chunks.length) {
                    break;
                }
            } while (true);

            this.remaining -= count;
            return count;
        }
    }
}
