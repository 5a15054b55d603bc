package com.quanoria.uv.frame;

import com.quanoria.crypto.StreamCipher;

/**
 * The state produced by the RTMP handshake: the raw handshake packets, the times they were sent
 * and received, the SWF verification data and, for RTMPE, the RC4 ciphers of both directions.
 * <p>
 * All fields are public and mutable; the handshake fills them in as it goes.
 */
public final class EncryptionInfo
{
    /** C0 + C1 as sent: 1 version byte followed by the 1536-byte client packet. */
    public byte[] request;

    /** S0 + S1 + S2 as received: 1 version byte followed by two 1536-byte packets. */
    public byte[] response;

    /** C2 as sent (1536 bytes). */
    public byte[] reply;

    /**
     * The 42-byte SWF verification data, or {@code null} when no SWF hash was configured.
     */
    public byte[] swfVerification;

    /** Wall clock time in ms ({@link System#currentTimeMillis()}) when the handshake started. */
    public long startTime;

    /** Wall clock time in ms when the server's response was received. */
    public long timestamp;

    /** Wall clock time in ms when the reply (C2) was built. */
    public long replyTime;

    /** Decrypts data received from the server; {@code null} unless RTMPE is used. */
    public StreamCipher encryptionIn;

    /** Encrypts data sent to the server; {@code null} unless RTMPE is used. */
    public StreamCipher encryptionOut;

    /**
     * @param startTime wall clock time in ms when the handshake started.
     * @param request   the buffer for C0 + C1, stored as is (not copied).
     */
    public EncryptionInfo(final long startTime, final byte[] request)
    {
        this.startTime = startTime;
        this.request = request;
    }
}
