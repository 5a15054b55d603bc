package com.quanoria.uv.protocol.chunk.handshake;

import com.quanoria.crypto.StreamCipher;
import com.quanoria.uv.frame.EncryptionInfo;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers for the RTMP client handshake (see {@link Handshake}): the digest ("FP9") handshake,
 * the RTMPE Diffie-Hellman exchange with its RC4 ciphers, and SWF verification.
 * <p>
 * Layout conventions. A handshake packet is 1536 bytes; the methods take the array holding it
 * and the index where it starts ({@code offset}, 1 for a packet preceded by its C0/S0 byte). The
 * offsets they return or take are relative to that start. Digest schemes are numbered as in
 * {@link Handshake#detectScheme}:
 * <ul>
 * <li>scheme 1: digest offset from the bytes at 8..11, (sum % 728) + 12; Diffie-Hellman key offset
 * from the bytes at 1532..1535, (sum % 632) + 772;</li>
 * <li>scheme 2: digest offset from the bytes at 772..775, (sum % 728) + 776; Diffie-Hellman key
 * offset from the bytes at 768..771, (sum % 632) + 8.</li>
 * </ul>
 */
public final class HandshakeUtil
{
    /** Size of one handshake packet (C1, C2, S1, S2). */
    public static final int PACKET_SIZE = 1536;

    /** Size of an HMAC-SHA256 digest. */
    public static final int DIGEST_SIZE = 32;

    /** Size of an RTMPE Diffie-Hellman public key and of the shared secret. */
    public static final int DH_KEY_SIZE = 128;

    /** The 32 bytes that end both the Flash Player and the Flash Media Server key. */
    private static final byte[] KEY_SUFFIX = {
        (byte) 0xF0, (byte) 0xEE, (byte) 0xC2, (byte) 0x4A, (byte) 0x80, (byte) 0x68, (byte) 0xBE, (byte) 0xE8,
        (byte) 0x2E, (byte) 0x00, (byte) 0xD0, (byte) 0xD1, (byte) 0x02, (byte) 0x9E, (byte) 0x7E, (byte) 0x57,
        (byte) 0x6E, (byte) 0xEC, (byte) 0x5D, (byte) 0x2D, (byte) 0x29, (byte) 0x80, (byte) 0x6F, (byte) 0xAB,
        (byte) 0x93, (byte) 0xB8, (byte) 0xE6, (byte) 0x36, (byte) 0xCF, (byte) 0xEB, (byte) 0x31, (byte) 0xAE
    };

    /**
     * The full 62-byte client key: "Genuine Adobe Flash Player 001" followed by the 32 fixed
     * bytes. The C1 digest is keyed with its first 30 bytes (see {@link #writeDigest}), the C2
     * digest key is derived with all 62 (see {@link #makeKey}).
     */
    static final byte[] CLIENT_KEY = concat("Genuine Adobe Flash Player 001".getBytes(StandardCharsets.US_ASCII), KEY_SUFFIX);

    /**
     * The key of the server's S1 digest: the 36 bytes "Genuine Adobe Flash Media Server 001".
     */
    static final byte[] DIGEST_KEY = "Genuine Adobe Flash Media Server 001".getBytes(StandardCharsets.US_ASCII);

    /**
     * The full 68-byte server key (DIGEST_KEY followed by the 32 fixed bytes), which a server
     * uses to derive its S2 digest key. The client does not need it.
     */
    static final byte[] SERVER_KEY = concat(DIGEST_KEY, KEY_SUFFIX);

    /** RFC 2409 Oakley group 2: the 1024-bit MODP prime. */
    public static final BigInteger DH_PRIME = new BigInteger(
              "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1"
            + "29024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
            + "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381"
            + "FFFFFFFFFFFFFFFF", 16);

    /** The generator of the RTMPE Diffie-Hellman group. */
    public static final BigInteger DH_GENERATOR = BigInteger.valueOf(2);

    /** How far each RC4 cipher is advanced after creation (the size of one handshake packet). */
    private static final int RC4_SKIP = PACKET_SIZE;

    private static final SecureRandom RANDOM = new SecureRandom();

    private HandshakeUtil()
    {
    }

    // ------------------------------------------------------------------------------------------
    // Keys and digests

    /**
     * Returns a fresh copy of the full form of {@code key}: the key itself if it already ends
     * with the 32 fixed bytes, otherwise the key with those bytes appended. So
     * {@code makeKey(CLIENT_KEY)} is the 62-byte Flash Player key used to derive the C2 digest
     * key, and {@code makeKey(DIGEST_KEY)} the 68-byte server key.
     */
    public static byte[] makeKey(final byte[] key)
    {
        return endsWithSuffix(key) ? key.clone() : concat(key, KEY_SUFFIX);
    }

    /**
     * Returns the digest offset of the packet starting at {@code buffer[offset]} for the given
     * scheme (1 or 2), relative to {@code offset}.
     */
    public static int computeOffset(final byte[] buffer, final int offset, final int scheme)
    {
        switch (scheme) {
            case 1:
                return sum4(buffer, offset + 8) % 728 + 12;
            case 2:
                return sum4(buffer, offset + 772) % 728 + 776;
            default:
                throw new IllegalArgumentException("unknown handshake scheme " + scheme);
        }
    }

    /**
     * Returns the Diffie-Hellman public key offset of the packet starting at
     * {@code buffer[offset]} for the given scheme (1 or 2), relative to {@code offset}.
     */
    public static int readOffset(final byte[] buffer, final int offset, final int scheme)
    {
        switch (scheme) {
            case 1:
                return sum4(buffer, offset + 1532) % 632 + 772;
            case 2:
                return sum4(buffer, offset + 768) % 632 + 8;
            default:
                throw new IllegalArgumentException("unknown handshake scheme " + scheme);
        }
    }

    /**
     * Computes the HMAC-SHA256 digest of the 1536-byte packet starting at {@code buffer[offset]},
     * leaving out the 32 digest bytes at {@code digestOffset} (relative to {@code offset}).
     * <p>
     * The HMAC key is {@code key} without its 32 fixed trailing bytes if it has them (so a full
     * 62-byte client key yields the 30-byte "Genuine Adobe Flash Player 001" key), otherwise
     * {@code key} as is.
     *
     * @return the 32-byte digest.
     */
    public static byte[] computeDigest(final byte[] key, final byte[] buffer, final int offset, final int digestOffset)
    {
        checkPacket(buffer, offset);

        if (digestOffset < 0 || digestOffset > PACKET_SIZE - DIGEST_SIZE) {
            throw new IllegalArgumentException("digest offset out of range: " + digestOffset);
        }

        final Mac mac = newMac(packetKey(key));
        mac.update(buffer, offset, digestOffset);
        mac.update(buffer, offset + digestOffset + DIGEST_SIZE, PACKET_SIZE - digestOffset - DIGEST_SIZE);

        return mac.doFinal();
    }

    /**
     * Computes the digest of the packet starting at {@code buffer[offset]} as
     * {@link #computeDigest} does and stores it at {@code digestOffset} (relative to
     * {@code offset}).
     */
    public static void writeDigest(final byte[] key, final byte[] buffer, final int offset, final int digestOffset)
    {
        final byte[] digest = computeDigest(key, buffer, offset, digestOffset);
        System.arraycopy(digest, 0, buffer, offset + digestOffset, DIGEST_SIZE);
    }

    /**
     * Returns HMAC-SHA256 of {@code data[off .. off + len)} with the whole of {@code key}.
     */
    public static byte[] hmac(final byte[] key, final byte[] data, final int off, final int len)
    {
        final Mac mac = newMac(key);
        mac.update(data, off, len);
        return mac.doFinal();
    }

    // ------------------------------------------------------------------------------------------
    // Packets

    /**
     * Reads the version placed in bytes 4..7 of C1 from the "flashVer" parameter (for example
     * "WIN 10,1,53,64" or "10.1.53.64": the last four numbers). An {@code int[]} or
     * {@code byte[]} of four values is also accepted. Returns a copy of {@code defaults} when the
     * parameter is missing or is not a version; every value is kept within 0..255.
     */
    public static int[] readVersion(final Map<String, Object> parameters, final int[] defaults)
    {
        final Object value = parameters == null ? null : parameters.get("flashVer");
        int[] version = null;

        if (value instanceof int[] && ((int[]) value).length == 4) {
            version = ((int[]) value).clone();
        } else if (value instanceof byte[] && ((byte[]) value).length == 4) {
            version = new int[4];
            for (int i = 0; i < 4; ++i) {
                version[i] = ((byte[]) value)[i] & 0xFF;
            }
        } else if (value instanceof String) {
            version = parseVersion((String) value);
        }

        if (version == null) {
            version = defaults.clone();
        }

        for (int i = 0; i < version.length; ++i) {
            version[i] = Math.max(0, Math.min(255, version[i]));
        }

        return version;
    }

    /**
     * Chooses the digest scheme of C1. Servers check both schemes, so scheme 1 is used whatever
     * the version.
     */
    public static int selectScheme(final int[] version)
    {
        return 1;
    }

    /** Returns a zeroed buffer of {@code size} bytes. */
    public static byte[] createPacket(final int size)
    {
        return new byte[size];
    }

    /**
     * Fills the 1536-byte packet starting at {@code packet[offset]} as a C1: time 0 in bytes
     * 0..3, the version {@code version[0..3]} in bytes 4..7 and random bytes after them.
     */
    public static void fillPacket(final byte[] packet, final int offset, final int[] version)
    {
        checkPacket(packet, offset);

        final byte[] random = new byte[PACKET_SIZE - 8];
        RANDOM.nextBytes(random);

        for (int i = 0; i < 4; ++i) {
            packet[offset + i] = 0;
            packet[offset + 4 + i] = (byte) (version != null && i < version.length ? version[i] : 0);
        }

        System.arraycopy(random, 0, packet, offset + 8, random.length);
    }

    /**
     * Returns a buffer of {@code size} bytes whose bytes from {@code randomFrom} on are random
     * and whose bytes before it are zero.
     */
    public static byte[] newBuffer(final int size, final int randomFrom)
    {
        final byte[] buffer = new byte[size];
        final int from = Math.max(0, Math.min(size, randomFrom));

        if (from < size) {
            final byte[] random = new byte[size - from];
            RANDOM.nextBytes(random);
            System.arraycopy(random, 0, buffer, from, random.length);
        }

        return buffer;
    }

    // ------------------------------------------------------------------------------------------
    // RTMPE

    /**
     * Generates a Diffie-Hellman key pair in the 1024-bit MODP group with generator 2.
     */
    public static KeyPair generateKeyPair()
    {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
            generator.initialize(new DHParameterSpec(DH_PRIME, DH_GENERATOR), RANDOM);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Diffie-Hellman is not available: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the 128-byte public key of {@code keys} (big-endian, left-padded with zeros).
     */
    public static byte[] publicKey(final KeyPair keys)
    {
        return toFixed(((DHPublicKey) keys.getPublic()).getY(), DH_KEY_SIZE);
    }

    /**
     * Stores the 128-byte public key of {@code keys} at {@code keyOffset} in the packet starting
     * at {@code packet[offset]} and returns a copy of it.
     */
    public static byte[] writePublicKey(final KeyPair keys, final byte[] packet, final int offset, final int keyOffset)
    {
        checkPacket(packet, offset);

        final byte[] key = publicKey(keys);
        System.arraycopy(key, 0, packet, offset + keyOffset, DH_KEY_SIZE);

        return key;
    }

    /**
     * Returns a copy of the 128-byte public key at {@code keyOffset} in the packet starting at
     * {@code packet[offset]}.
     */
    public static byte[] extractServerKey(final byte[] packet, final int offset, final int keyOffset)
    {
        checkPacket(packet, offset);

        final byte[] key = new byte[DH_KEY_SIZE];
        System.arraycopy(packet, offset + keyOffset, key, 0, DH_KEY_SIZE);

        return key;
    }

    /**
     * Returns the 128-byte Diffie-Hellman shared secret of the private key in {@code keys} and
     * the peer's 128-byte public key.
     *
     * @throws IllegalArgumentException if the peer's key is not within 2 .. p - 2.
     */
    public static byte[] computeSharedSecret(final KeyPair keys, final byte[] otherPublicKey)
    {
        final BigInteger y = new BigInteger(1, otherPublicKey);

        if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(DH_PRIME.subtract(BigInteger.ONE)) >= 0) {
            throw new IllegalArgumentException("invalid Diffie-Hellman public key");
        }

        final BigInteger x = ((DHPrivateKey) keys.getPrivate()).getX();

        return toFixed(y.modPow(x, DH_PRIME), DH_KEY_SIZE);
    }

    /**
     * Creates the client's RC4 ciphers: the output key is HMAC-SHA256(secret, serverKey) and the
     * input key HMAC-SHA256(secret, clientKey), both cut to 16 bytes, and both ciphers are
     * advanced by 1536 bytes.
     *
     * @param encryption receives the ciphers in {@code encryptionIn} and {@code encryptionOut}.
     * @param secret     the shared secret.
     * @param serverKey  the server's public key.
     * @param clientKey  the client's public key.
     */
    public static void createCiphers(final EncryptionInfo encryption, final byte[] secret, final byte[] serverKey, final byte[] clientKey)
    {
        encryption.encryptionOut = newCipher(secret, serverKey);
        encryption.encryptionIn = newCipher(secret, clientKey);
    }

    /**
     * Returns the RC4 cipher keyed with the first 16 bytes of HMAC-SHA256(secret, publicKey)
     * and advanced by 1536 bytes. A client uses the server's key for its output cipher and its
     * own key for its input cipher; a server does the opposite.
     */
    public static Rc4 newCipher(final byte[] secret, final byte[] publicKey)
    {
        final byte[] digest = hmac(secret, publicKey, 0, publicKey.length);
        final byte[] key = new byte[16];
        System.arraycopy(digest, 0, key, 0, key.length);

        final Rc4 cipher = new Rc4(key);
        cipher.skip(RC4_SKIP);

        return cipher;
    }

    // ------------------------------------------------------------------------------------------
    // SWF verification

    /**
     * Builds the 42-byte SWF verification data: 0x01, 0x01, the SWF size (4 bytes big-endian)
     * twice, and HMAC-SHA256 of the SWF hash keyed with the last 32 bytes of the server's S1.
     *
     * @param parameters "swfHash" (32 bytes as {@code byte[]} or a 64-digit hex string) and
     *                   "swfSize" (a {@link Number} or a decimal string).
     * @param response   the server's response: S0 + S1 (+ S2), or S1 (+ S2) without S0.
     * @return the data, or {@code null} if there is no SWF hash or size, or no complete S1.
     * @throws IllegalArgumentException if the hash or size is malformed.
     */
    public static byte[] swfVerification(final Map<String, Object> parameters, final byte[] response)
    {
        if (parameters == null || response == null) {
            return null;
        }

        final byte[] hash = toHash(parameters.get("swfHash"));
        final Object sizeValue = parameters.get("swfSize");

        if (hash == null || sizeValue == null) {
            return null;
        }

        final int size;
        if (sizeValue instanceof Number) {
            size = ((Number) sizeValue).intValue();
        } else {
            try {
                size = Integer.parseInt(sizeValue.toString().trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("swfSize is not a number: " + sizeValue);
            }
        }

        // A response with the version byte has a length of 1 modulo 1536.
        final int s1 = response.length % PACKET_SIZE == 1 ? 1 : 0;
        if (response.length < s1 + PACKET_SIZE) {
            return null;
        }

        final byte[] key = new byte[DIGEST_SIZE];
        System.arraycopy(response, s1 + PACKET_SIZE - DIGEST_SIZE, key, 0, DIGEST_SIZE);

        final byte[] result = new byte[42];
        result[0] = 0x01;
        result[1] = 0x01;
        writeInt32(result, 2, size);
        writeInt32(result, 6, size);
        System.arraycopy(hmac(key, hash, 0, hash.length), 0, result, 10, DIGEST_SIZE);

        return result;
    }

    // ------------------------------------------------------------------------------------------
    // RC4

    /**
     * RC4 as a {@link StreamCipher}. Input and output may be the same array.
     */
    public static final class Rc4 implements StreamCipher
    {
        private final int[] s = new int[256];
        private int i;
        private int j;

        /**
         * @param key 1 to 256 key bytes.
         */
        public Rc4(final byte[] key)
        {
            if (key == null || key.length == 0 || key.length > 256) {
                throw new IllegalArgumentException("RC4 key must have 1 to 256 bytes");
            }

            for (int k = 0; k < 256; ++k) {
                s[k] = k;
            }

            for (int k = 0, m = 0; k < 256; ++k) {
                m = (m + s[k] + (key[k % key.length] & 0xFF)) & 0xFF;
                final int t = s[k];
                s[k] = s[m];
                s[m] = t;
            }
        }

        /** Discards the next {@code count} key stream bytes. */
        public void skip(final int count)
        {
            for (int k = 0; k < count; ++k) {
                next();
            }
        }

        private int next()
        {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            final int t = s[i];
            s[i] = s[j];
            s[j] = t;
            return s[(s[i] + s[j]) & 0xFF];
        }

        @Override
        public synchronized byte processByte(final byte in)
        {
            return (byte) (in ^ next());
        }

        @Override
        public synchronized void processBytes(final byte[] in, final int inOff, final byte[] out, final int outOff, final int len)
        {
            for (int k = 0; k < len; ++k) {
                out[outOff + k] = (byte) (in[inOff + k] ^ next());
            }
        }

        @Override
        public void process(final byte[] in, final int inOff, final byte[] out, final int outOff, final int len)
        {
            processBytes(in, inOff, out, outOff, len);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Internals

    private static byte[] concat(final byte[] a, final byte[] b)
    {
        final byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static boolean endsWithSuffix(final byte[] key)
    {
        if (key.length <= KEY_SUFFIX.length) {
            return false;
        }

        for (int k = 0; k < KEY_SUFFIX.length; ++k) {
            if (key[key.length - KEY_SUFFIX.length + k] != KEY_SUFFIX[k]) {
                return false;
            }
        }

        return true;
    }

    /** The key of a packet digest: {@code key} without the 32 fixed trailing bytes, if present. */
    private static byte[] packetKey(final byte[] key)
    {
        if (!endsWithSuffix(key)) {
            return key;
        }

        final byte[] result = new byte[key.length - KEY_SUFFIX.length];
        System.arraycopy(key, 0, result, 0, result.length);
        return result;
    }

    private static Mac newMac(final byte[] key)
    {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 is not available: " + e.getMessage(), e);
        }
    }

    private static int sum4(final byte[] buffer, final int index)
    {
        return (buffer[index] & 0xFF) + (buffer[index + 1] & 0xFF) + (buffer[index + 2] & 0xFF) + (buffer[index + 3] & 0xFF);
    }

    private static void checkPacket(final byte[] buffer, final int offset)
    {
        if (offset < 0 || buffer.length - offset < PACKET_SIZE) {
            throw new IllegalArgumentException("a handshake packet needs " + PACKET_SIZE + " bytes from index " + offset);
        }
    }

    private static void writeInt32(final byte[] buffer, final int index, final int value)
    {
        buffer[index] = (byte) (value >>> 24);
        buffer[index + 1] = (byte) (value >>> 16);
        buffer[index + 2] = (byte) (value >>> 8);
        buffer[index + 3] = (byte) value;
    }

    private static byte[] toFixed(final BigInteger value, final int size)
    {
        final byte[] bytes = value.toByteArray();
        final byte[] result = new byte[size];

        if (bytes.length >= size) {
            System.arraycopy(bytes, bytes.length - size, result, 0, size);
        } else {
            System.arraycopy(bytes, 0, result, size - bytes.length, bytes.length);
        }

        return result;
    }

    private static int[] parseVersion(final String text)
    {
        final String[] parts = text.trim().replaceFirst("^[^0-9]*", "").split("[,.]");

        if (parts.length != 4) {
            return null;
        }

        final int[] version = new int[4];
        try {
            for (int k = 0; k < 4; ++k) {
                version[k] = Integer.parseInt(parts[k].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }

        return version;
    }

    private static byte[] toHash(final Object value)
    {
        if (value == null) {
            return null;
        }

        final byte[] hash;

        if (value instanceof byte[]) {
            hash = ((byte[]) value).clone();
        } else {
            final String hex = value.toString().replaceAll("\\s", "");

            if (hex.isEmpty()) {
                return null;
            }

            if (hex.length() % 2 != 0) {
                throw new IllegalArgumentException("swfHash is not a hex string");
            }

            hash = new byte[hex.length() / 2];
            for (int k = 0; k < hash.length; ++k) {
                final int hi = Character.digit(hex.charAt(2 * k), 16);
                final int lo = Character.digit(hex.charAt(2 * k + 1), 16);

                if (hi < 0 || lo < 0) {
                    throw new IllegalArgumentException("swfHash is not a hex string");
                }

                hash[k] = (byte) (hi << 4 | lo);
            }
        }

        if (hash.length != DIGEST_SIZE) {
            throw new IllegalArgumentException("swfHash must have " + DIGEST_SIZE + " bytes, not " + hash.length);
        }

        return hash;
    }
}
