/*
 * Performs the client side of a handshake over a stream pair and returns the resulting
 * EncryptionInfo. performHandshake sends a signed request, reads the server's response, and sends
 * a reply. detectScheme finds which of two digest layouts the response uses, and that scheme
 * locates both the server key and the digest the reply is keyed from. With encryption, a fresh key
 * pair's public key goes into the request, and the shared secret builds the ciphers.
 */
package com.quanoria.uv.protocol.chunk.handshake;

import com.quanoria.io.StreamUtil;
import com.quanoria.uv.frame.EncryptionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.util.Map;

/**
 * <p>
 * The class which performs handshake phase.                   </p>
 */
public final
class Handshake
{
    /**
     * Computed once from CLIENT_KEY when the class loads; it keys the HMAC that derives replyKey
     * in the signing branch of the reply step.
     */
    public static final byte[] key = HandshakeUtil.makeKey(HandshakeUtil.CLIENT_KEY);

    private
    Handshake()
    {
        super();
    }

    /**
     * Returns the first of schemes 1 and 2 whose digest, recomputed over buffer with DIGEST_KEY,
     * matches the bytes at that scheme's computed offset, or -1 if neither does; offset skips
     * leading bytes, and performHandshake passes 1.
     */
    public static int
    detectScheme(final byte[] buffer, final int offset)
    {
        for (int scheme = 1; scheme < 3; ++scheme) {
            final int digestOffset = HandshakeUtil.computeOffset(buffer, offset, scheme);

            final byte[] digest = HandshakeUtil.computeDigest(HandshakeUtil.DIGEST_KEY, buffer, offset, digestOffset);

            boolean valid = true;

            for (int i = 0; i < digest.length; ++i) {
                if (digest[i] != buffer[offset + digestOffset + i]) {
                    valid = false;
                }

                if (!valid) {
                    break;
                }
            }

            if (valid) {
                return scheme;
            }
        }

        return -1;
    }

    public static EncryptionInfo
    performHandshake(final boolean encrypted, final InputStream is, final OutputStream os, final int timeout, final Map<String, Object> parameters)
    throws IOException
    {
        final int[] version = HandshakeUtil.readVersion(parameters, new int[] { 10, 1, 53, 64 });
        final int clientScheme = HandshakeUtil.selectScheme(version);
        try {
            // Phase 1 - build and send client request
            KeyPair clientKeys = null;
            // The key pair exists only when encrypted; otherwise clientKeys stays null and both signing and
            // secret computation are skipped.
            if (encrypted) {
                clientKeys = HandshakeUtil.generateKeyPair();
            }

            final EncryptionInfo encryption = new EncryptionInfo(
                    System.currentTimeMillis(),
                    HandshakeUtil.createPacket(1537)
                );

            // The first byte is 3 unless encrypted, when it is 6; the 1536 bytes after it are filled
            // from version.
            encryption.request[0] = (byte)(!encrypted ? 3 : 0x06);

            HandshakeUtil.fillPacket(encryption.request, 1, version);

            // The public key is written before writeDigest changes the request.
            final byte[] clientKey = encrypted ? HandshakeUtil.writePublicKey(clientKeys, encryption.request, 1, HandshakeUtil.readOffset(encryption.request, 1, clientScheme)) : null;
            // The key was placed with readOffset and the digest uses computeOffset, both counted
            // from index 1, past the leading byte.
            HandshakeUtil.writeDigest(HandshakeUtil.CLIENT_KEY, encryption.request, 1, HandshakeUtil.computeOffset(encryption.request, 1, clientScheme));

            os.write(encryption.request); os.flush();

            encryption.response = StreamUtil.readBytes(is, 3073, timeout);
            // timestamp is reset to the moment the response arrived, replacing the send time given
            // to the constructor.
            encryption.timestamp = System.currentTimeMillis();

            int scheme = detectScheme(encryption.response, 1);
            // When neither scheme verifies, scheme 1 is assumed and the handshake goes on rather
            // than failing.
            if (scheme < 1) {
                scheme = 1;
            }

            // Phase 2 - process server response
            byte[] serverKey = null;

            if (encrypted) {
                serverKey = HandshakeUtil.extractServerKey(encryption.response, 1, HandshakeUtil.readOffset(encryption.response, 1, scheme));
                HandshakeUtil.createCiphers(encryption, HandshakeUtil.computeSharedSecret(clientKeys, serverKey), serverKey, clientKey);
            }

            encryption.swfVerification = HandshakeUtil.swfVerification(parameters, encryption.response);

            // Phase 3 - sign client response and send it
            encryption.reply = HandshakeUtil.newBuffer(HandshakeUtil.PACKET_SIZE, 0);
            encryption.replyTime = System.currentTimeMillis();

            // Byte 5 of the response picks the reply: 0 or 1 echoes the response from index 1
            // across the whole reply, and any other value signs the reply instead.
            switch (encryption.response[5]) {
                case 0:
                case 1:
                    System.arraycopy(encryption.response, 1, encryption.reply, 0, encryption.reply.length);
                    break;

                default:
                    // computeOffset counts from index 1, so the +1 makes it an index into
                    // response; the HMAC under key of the DIGEST_SIZE bytes there is replyKey, and
                    // the HMAC of the reply's first 1504 bytes under replyKey overwrites the
                    // reply's last DIGEST_SIZE bytes.
                    final byte[] replyKey = HandshakeUtil.hmac(key, encryption.response, HandshakeUtil.computeOffset(encryption.response, 1, scheme) + 1, HandshakeUtil.DIGEST_SIZE);
                    System.arraycopy(HandshakeUtil.hmac(replyKey, encryption.reply, 0, 1504), 0, encryption.reply, encryption.reply.length - HandshakeUtil.DIGEST_SIZE, HandshakeUtil.DIGEST_SIZE);
                    break;
            }

            os.write(encryption.reply, 0, encryption.reply.length); os.flush();

            return encryption;
        } catch (Exception e) {
            // Any failure, stream errors and timeouts included, leaves as an IOException carrying
            // the original message.
            throw new IOException("Handshake phase failure (" + e.getMessage() + ")");
        }
    }
}
