/*
 * Frames a user control message whose payload length follows from its event type, or from which
 * optional values are set; that length is stored in the header at construction, and ChunkCodec
 * writes the message.
 */
package com.quanoria.uv.protocol.chunk.impl;

import com.quanoria.uv.chunk.ChunkCodec;
import com.quanoria.uv.frame.Frame;
import com.quanoria.uv.message.UserControlMessage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * The class which represents a user control message chunk.         </p>
 */
public final
class UserControlChunk extends Frame
{
    public final UserControlMessage message;

    public
    UserControlChunk(final Header header, final UserControlMessage m)
    {
        super(header);

        this.message       = m;
        // The header length is fixed here, so later changes to the message are not reflected in
        // it.
        this.header.messageLength = this.getLength();
    }

    @Override
    public int
    getLength()
    {
        switch (this.message.eventType) {
            case UserControlMessage.SWF_VERIFY_REQUEST: return 3;
            case UserControlMessage.SWF_VERIFY_RESPONSE: {
                final Object data = this.message.data;
                return (data == null) ? 2 : 2 + ((byte[])data).length;
            }
        }

        // -1 marks an unset value, and value4 is tested first, so value4 set gives 14 whatever
        // value3 holds; value3 alone gives 10, and neither gives 6.
        if (this.message.value4 != -1) {
            return 14;
        }

        if (this.message.value3 != -1) {
            return 10;
        }

        return 6;
    }

    @Override
    public int
    writeTo(final OutputStream o, final int filled, final int amount)
    throws IOException
    {
        // filled and amount are ignored: each call writes the whole message and reports its full
        // length.
        ChunkCodec.writeMessage(o, this.message);
        return this.getLength();
    }
}
