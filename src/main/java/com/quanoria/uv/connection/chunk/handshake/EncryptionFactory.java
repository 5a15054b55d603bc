package com.quanoria.uv.connection.chunk.handshake;

import com.quanoria.uv.frame.EncryptionInfo;
import com.quanoria.uv.protocol.chunk.handshake.Handshake;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Entry point for the RTMP / RTMPE client handshake.
 */
public final class EncryptionFactory
{
    private EncryptionFactory()
    {
    }

    /**
     * Performs the client handshake on the given streams.
     *
     * @param encrypted        {@code true} for RTMPE (C0 = 6, Diffie-Hellman key exchange and RC4
     *                         ciphers in the result), {@code false} for plain RTMP (C0 = 3).
     * @param alreadyEncrypted whether the transport already carries ciphers from an earlier
     *                         handshake. It does not change the exchange: the streams passed in are
     *                         used as they are, and the caller decides what to do with the ciphers
     *                         of the new result.
     * @param in               stream from the server.
     * @param out              stream to the server.
     * @param timeoutSeconds   how long to wait for the server's response, in seconds.
     * @param parameters       connection parameters ("swfHash", "swfSize", "flashVer"); may be
     *                         {@code null}.
     * @return the handshake result; {@code encryptionIn}/{@code encryptionOut} are set only when
     *         {@code encrypted} is {@code true}.
     * @throws IOException if the exchange fails or times out.
     */
    public static EncryptionInfo handshake(final boolean encrypted, final boolean alreadyEncrypted,
            final InputStream in, final OutputStream out, final int timeoutSeconds,
            final Map<String, Object> parameters) throws IOException
    {
        return Handshake.performHandshake(encrypted, in, out, timeoutSeconds, parameters);
    }
}
