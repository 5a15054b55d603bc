// Stand-in for the MessageBridge application of a Flash media server, used by the tests.
// It speaks enough RTMP (simple handshake, chunk streams, AMF0 commands) over plain TCP on 127.0.0.1
// to serve the game's relay client: rooms per application instance, player numbers, relaying calls
// to the other clients of a room, a per-client turn timer and disconnect notices. Also, per the public
// protocol descriptions: RTMPT (RTMP tunnelled over HTTP, startTunnel), RTMPE (C0 = 6: the FP9 digest
// handshake with Diffie-Hellman and RC4) and SWF verification (expectSwf).
package rtmpstub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The MessageBridge stand-in. Log entries (see {@link #log()}):
 * "connect &lt;room&gt; &lt;userId&gt;", "reject &lt;app&gt; &lt;token&gt; &lt;userId&gt;", "call &lt;method&gt; &lt;userId&gt;"
 * for every handled command, "relay &lt;method&gt; &lt;fromUser&gt; -&gt; &lt;n&gt;", "player &lt;userId&gt; &lt;n&gt;",
 * "timer start|end|expired &lt;userId&gt;", "pong &lt;userId&gt;", "unknown &lt;method&gt; &lt;userId&gt;",
 * "ignore &lt;method&gt; &lt;userId&gt;", "disconnect &lt;userId&gt;", "error ..." for protocol trouble,
 * "tunnel open|close &lt;sessionId&gt;", "rtmpe handshake" (+ " (C2 digest mismatch)" when C2 is wrong),
 * "swf verified|rejected &lt;userId&gt;".
 */
public final class MessageBridgeServer {
    private static final Pattern APP = Pattern.compile("MessageBridge/(inst_\\d+)");
    private static final int HANDSHAKE_SIZE = 1536;

    private final int requestedPort;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Set<String> allowed = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, List<Conn>> rooms = new HashMap<>();           // guarded by this
    private final Set<Conn> conns = Collections.synchronizedSet(new HashSet<>());
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "MessageBridge-timers");
        t.setDaemon(true);
        return t;
    });
    private final long startedAt = System.currentTimeMillis();
    private volatile ServerSocket server;
    private volatile boolean stopped;
    private volatile Swf swf;

    public MessageBridgeServer(int port) {
        this.requestedPort = port;
    }

    public void start() throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort));
        server = s;
        Thread t = new Thread(this::acceptLoop, "MessageBridge-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server == null ? requestedPort : server.getLocalPort();
    }

    public void stop() {
        stopped = true;
        try {
            if (server != null) server.close();
            if (tunnelServer != null) tunnelServer.close();
        } catch (IOException ignored) {
        }
        for (Socket h : httpSockets) {
            try {
                h.close();
            } catch (IOException ignored) {
            }
        }
        List<Conn> all;
        synchronized (conns) {
            all = new ArrayList<>(conns);
        }
        for (Conn c : all) c.close();
        timers.shutdownNow();
    }

    /** Lets a connect carrying exactly this (token, userId) pair in. */
    public void allow(String token, String userId) {
        allowed.add(token + "\u0000" + userId);
    }

    /**
     * From now on every successful connect is followed by a SWF verification request (User Control event 26);
     * the client must answer with event 27 carrying 0x01 0x01, swfSize twice (big-endian) and
     * HMAC-SHA256(key = last 32 bytes of the S1 this server sent, swfHash) within 3 s, or it is disconnected.
     * A null hash turns the check off again.
     */
    public void expectSwf(byte[] swfHash, int swfSize) {
        swf = swfHash == null ? null : new Swf(swfHash.clone(), swfSize);
    }

    /** A snapshot of the event log. */
    public List<String> log() {
        return new ArrayList<>(log);
    }

    /** Waits until some log entry starts with {@code prefix}; true if one did within the time. */
    public boolean awaitLog(String prefix, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (String s : log) if (s.startsWith(prefix)) return true;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Number of connected clients in a room such as "inst_1". */
    public synchronized int roomSize(String room) {
        List<Conn> l = rooms.get(room);
        return l == null ? 0 : l.size();
    }

    /** The player number gameConnect gave this user in the room, or 0. */
    public synchronized int playerNumber(String room, String userId) {
        for (Conn c : members(room)) if (userId.equals(c.userId) && c.playerNum > 0) return c.playerNum;
        return 0;
    }

    private void note(String s) {
        log.add(s);
    }

    private void acceptLoop() {
        while (!stopped) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return;
            }
            Conn c = new Conn(s, null);
            conns.add(c);
            if (stopped) c.close();
            Thread t = new Thread(c, "MessageBridge-conn-" + s.getPort());
            t.setDaemon(true);
            t.start();
        }
    }

    // ---- rooms -----------------------------------------------------------------------------------------------

    private synchronized List<Conn> members(String room) {
        List<Conn> l = rooms.get(room);
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    private synchronized void join(Conn c) {
        rooms.computeIfAbsent(c.room, k -> new ArrayList<>()).add(c);
    }

    /** Removes c from its room; returns the remaining members, or null when c was not in one. */
    private synchronized List<Conn> leave(Conn c) {
        List<Conn> l = c.room == null ? null : rooms.get(c.room);
        if (l == null || !l.remove(c)) return null;
        if (l.isEmpty()) rooms.remove(c.room);
        return new ArrayList<>(l);
    }

    /** Gives c the lowest player number not held in its room (keeps one it already has). */
    private synchronized int assignPlayer(Conn c) {
        if (c.playerNum > 0) return c.playerNum;
        Set<Integer> used = new HashSet<>();
        for (Conn o : members(c.room)) used.add(o.playerNum);
        int n = 1;
        while (used.contains(n)) n++;
        c.playerNum = n;
        return n;
    }

    private synchronized int gameConnectedCount(String room) {
        int n = 0;
        for (Conn o : members(room)) if (o.playerNum > 0) n++;
        return n;
    }

    private void dropped(Conn c) {
        conns.remove(c);
        c.cancelTimer();
        c.takeSwf();
        List<Conn> rest = leave(c);
        if (rest == null) return;
        note("disconnect " + c.userId);
        for (Conn o : rest) {
            // The client's handlers: peerDisconnected(user, playerNum) and farUserDisconnect().
            o.command("peerDisconnected", 0, null, c.userId, String.valueOf(c.playerNum));
            o.command("farUserDisconnect", 0, null);
        }
    }

    // ---- one client connection -------------------------------------------------------------------------------

    private static final class ChunkState {
        long timestamp, delta;
        int length, type, streamId;
        boolean extended;
        byte[] buf;
        int filled;
    }

    private static final class Message {
        final int type, streamId;
        final byte[] payload;

        Message(int type, int streamId, byte[] payload) {
            this.type = type;
            this.streamId = streamId;
            this.payload = payload;
        }
    }

    /** Counts bytes read so the server can acknowledge per the client's window. */
    private static final class CountingInput extends FilterInputStream {
        long count;

        CountingInput(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) count++;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) count += n;
            return n;
        }
    }

    private final class Conn implements Runnable {
        final Socket socket;                     // null for an RTMPT session
        final Tunnel tunnel;                     // null for a TCP connection
        final long connectedAt = System.currentTimeMillis();
        final Map<Integer, ChunkState> chunkStates = new HashMap<>();
        CountingInput counter;
        DataInputStream in;
        OutputStream out;
        int inChunkSize = 128;
        int outChunkSize = 128;                  // guarded by the write lock (this)
        long ackWindow, lastAcked;
        volatile String room, userId;
        volatile int playerNum;
        ScheduledFuture<?> timer;                // guarded by timerLock
        final Object timerLock = new Object();
        byte[] s1;                               // the S1 sent; its last 32 bytes key the SWF verification
        byte[] swfWant;                          // the awaited event-27 data; guarded by timerLock
        ScheduledFuture<?> swfTimer;             // guarded by timerLock

        Conn(Socket socket, Tunnel tunnel) {
            this.socket = socket;
            this.tunnel = tunnel;
        }

        @Override
        public void run() {
            try {
                if (socket != null) socket.setTcpNoDelay(true);
                counter = new CountingInput(socket != null ? socket.getInputStream() : tunnel.in);
                in = new DataInputStream(counter);
                out = socket != null ? socket.getOutputStream() : tunnel.out;
                handshake();
                while (true) {
                    Message m = readChunk();
                    if (m != null) handle(m);
                    maybeAck();
                }
            } catch (EOFException | SocketException e) {
                // peer went away or the socket was closed
            } catch (IOException | RuntimeException e) {
                note("error " + userId + " " + e);
            } finally {
                close();
                dropped(this);
            }
        }

        void close() {
            if (tunnel != null) {
                tunnel.close();
                return;
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void cancelTimer() {
            synchronized (timerLock) {
                if (timer != null) timer.cancel(false);
                timer = null;
            }
        }

        // -- handshake and chunk layer --

        void handshake() throws IOException {
            int version = in.readUnsignedByte();
            if (version != 3 && version != 6) throw new IOException("RTMP version " + version);
            byte[] c1 = new byte[HANDSHAKE_SIZE];
            in.readFully(c1);
            if (version == 6) {
                encryptedHandshake(c1);
                return;
            }
            byte[] s0s1s2 = new byte[1 + 2 * HANDSHAKE_SIZE];
            s0s1s2[0] = 3;
            byte[] rnd = new byte[HANDSHAKE_SIZE - 8];
            new Random().nextBytes(rnd);
            int time = (int) (System.currentTimeMillis() - startedAt);
            for (int i = 0; i < 4; i++) s0s1s2[1 + i] = (byte) (time >>> (24 - 8 * i)); // bytes 5..8 stay zero
            System.arraycopy(rnd, 0, s0s1s2, 9, rnd.length);
            System.arraycopy(c1, 0, s0s1s2, 1 + HANDSHAKE_SIZE, HANDSHAKE_SIZE);       // S2 = C1
            s1 = Arrays.copyOfRange(s0s1s2, 1, 1 + HANDSHAKE_SIZE);
            synchronized (this) {
                out.write(s0s1s2);
                out.flush();
            }
            in.readFully(new byte[HANDSHAKE_SIZE]); // C2, contents not checked
        }

        /**
         * RTMPE: the FP9 digest handshake (digest scheme of C1 kept for S1) carrying Diffie-Hellman public keys,
         * then RC4 on every later byte both ways.
         */
        void encryptedHandshake(byte[] c1) throws IOException {
            int scheme = -1, cd = 0;
            for (int s = 0; s < 2 && scheme < 0; s++) {
                cd = digestOffset(c1, s);
                if (Arrays.equals(digest(c1, cd, FP_KEY, 30), Arrays.copyOfRange(c1, cd, cd + 32))) scheme = s;
            }
            if (scheme < 0) throw new IOException("RTMPE: C1 carries no valid digest");
            int ck = keyOffset(c1, scheme);
            byte[] clientPub = Arrays.copyOfRange(c1, ck, ck + 128);
            BigInteger y = new BigInteger(1, clientPub);
            if (y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(DH_P.subtract(BigInteger.ONE)) >= 0) {
                throw new IOException("RTMPE: invalid client public key");
            }
            BigInteger x = new BigInteger(1023, RANDOM).add(BigInteger.TWO);
            byte[] serverPub = fixed128(BigInteger.TWO.modPow(x, DH_P)), secret = fixed128(y.modPow(x, DH_P));
            byte[] s0s1s2 = new byte[1 + 2 * HANDSHAKE_SIZE];
            RANDOM.nextBytes(s0s1s2);
            s0s1s2[0] = 6;
            byte[] s1 = new byte[HANDSHAKE_SIZE];
            RANDOM.nextBytes(s1);
            System.arraycopy(be32((int) (System.currentTimeMillis() - startedAt)), 0, s1, 0, 4);
            System.arraycopy(new byte[] {3, 5, 1, 1}, 0, s1, 4, 4);
            System.arraycopy(serverPub, 0, s1, keyOffset(s1, scheme), 128);
            int sd = digestOffset(s1, scheme);
            System.arraycopy(digest(s1, sd, FMS_KEY, 36), 0, s1, sd, 32);
            System.arraycopy(s1, 0, s0s1s2, 1, HANDSHAKE_SIZE);
            byte[] s2key = hmac(FMS_KEY, Arrays.copyOfRange(c1, cd, cd + 32));  // S2: random, then its digest
            System.arraycopy(hmac(s2key, Arrays.copyOfRange(s0s1s2, 1 + HANDSHAKE_SIZE, 1 + 2 * HANDSHAKE_SIZE - 32)),
                    0, s0s1s2, 1 + 2 * HANDSHAKE_SIZE - 32, 32);
            this.s1 = s1;
            synchronized (this) {
                out.write(s0s1s2);
                out.flush();
            }
            byte[] c2 = new byte[HANDSHAKE_SIZE];
            in.readFully(c2);
            byte[] c2key = hmac(FP_KEY, Arrays.copyOfRange(s1, sd, sd + 32));
            boolean c2ok = Arrays.equals(hmac(c2key, Arrays.copyOf(c2, HANDSHAKE_SIZE - 32)),
                    Arrays.copyOfRange(c2, HANDSHAKE_SIZE - 32, HANDSHAKE_SIZE));
            in = new DataInputStream(new Rc4(hmac(secret, serverPub)).wrap(counter));
            synchronized (this) {
                out = new Rc4(hmac(secret, clientPub)).wrap(out);
            }
            note("rtmpe handshake" + (c2ok ? "" : " (C2 digest mismatch)"));
        }

        int u24() throws IOException {
            return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
        }

        /** Reads one chunk; returns the message it completes, or null. */
        Message readChunk() throws IOException {
            int b = in.readUnsignedByte();
            int fmt = b >>> 6;
            int csid = b & 0x3F;
            if (csid == 0) csid = 64 + in.readUnsignedByte();
            else if (csid == 1) csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
            ChunkState s = chunkStates.computeIfAbsent(csid, k -> new ChunkState());
            if (fmt <= 2) {
                long t = u24();
                if (fmt <= 1) {
                    s.length = u24();
                    s.type = in.readUnsignedByte();
                    if (fmt == 0) s.streamId = Integer.reverseBytes(in.readInt()); // little-endian
                }
                s.extended = t == 0xFFFFFF;
                if (s.extended) t = in.readInt() & 0xFFFFFFFFL;
                if (fmt == 0) {
                    s.timestamp = t;
                    s.delta = 0;
                } else {
                    s.delta = t;
                    s.timestamp += t;
                }
                s.buf = new byte[s.length];
                s.filled = 0;
            } else {
                if (s.type == 0) throw new IOException("type-3 chunk on unknown chunk stream " + csid);
                if (s.extended) in.readInt(); // the extended timestamp is repeated on type-3 chunks
                if (s.buf == null) {          // a new message reusing the previous header
                    s.timestamp += s.delta;
                    s.buf = new byte[s.length];
                    s.filled = 0;
                }
            }
            int n = Math.min(inChunkSize, s.length - s.filled);
            in.readFully(s.buf, s.filled, n);
            s.filled += n;
            if (s.filled < s.length) return null;
            Message m = new Message(s.type, s.streamId, s.buf);
            s.buf = null;
            return m;
        }

        void maybeAck() {
            if (ackWindow > 0 && counter.count - lastAcked >= ackWindow) {
                lastAcked = counter.count;
                send(2, 3, 0, be32((int) lastAcked));
            }
        }

        /** Writes one message: a type-0 header, then type-3 headers between chunks. Errors are swallowed. */
        synchronized void send(int csid, int type, int streamId, byte[] p) {
            ByteArrayOutputStream b = new ByteArrayOutputStream(p.length + 16 + p.length / 64);
            b.write(csid); // fmt 0, csid 2..63
            b.write(0);    // timestamp 0
            b.write(0);
            b.write(0);
            b.write(p.length >>> 16);
            b.write(p.length >>> 8);
            b.write(p.length);
            b.write(type);
            for (int i = 0; i < 4; i++) b.write(streamId >>> (8 * i)); // little-endian
            int off = 0;
            while (true) {
                int n = Math.min(outChunkSize, p.length - off);
                b.write(p, off, n);
                off += n;
                if (off >= p.length) break;
                b.write(0xC0 | csid);
            }
            try {
                out.write(b.toByteArray());
                out.flush();
            } catch (IOException | RuntimeException e) {
                close();
            }
        }

        /** Sends an AMF0 command (type 20) on chunk stream 3, message stream 0. */
        void command(String name, double tx, Object commandObject, Object... args) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            Amf0.write(b, name);
            Amf0.write(b, tx);
            Amf0.write(b, commandObject);
            for (Object a : args) Amf0.write(b, a);
            send(3, 20, 0, b.toByteArray());
        }

        byte[] be32(int v) {
            return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
        }

        int be32(byte[] p, int off) {
            return ((p[off] & 0xFF) << 24) | ((p[off + 1] & 0xFF) << 16) | ((p[off + 2] & 0xFF) << 8) | (p[off + 3] & 0xFF);
        }

        // -- messages --

        void handle(Message m) {
            byte[] p = m.payload;
            switch (m.type) {
                case 1: // Set Chunk Size
                    if (p.length >= 4) inChunkSize = Math.max(1, be32(p, 0) & 0x7FFFFFFF);
                    break;
                case 2: // Abort: drop the partial message on that chunk stream
                    if (p.length >= 4) {
                        ChunkState s = chunkStates.get(be32(p, 0));
                        if (s != null) s.buf = null;
                    }
                    break;
                case 4: // User Control
                    if (p.length >= 2) {
                        int event = ((p[0] & 0xFF) << 8) | (p[1] & 0xFF);
                        if (event == 7) {
                            note("pong " + userId);
                        } else if (event == 27) {
                            swfAnswer(Arrays.copyOfRange(p, 2, p.length));
                        } else if (event == 6 && p.length >= 6) { // ping request from the client: answer it
                            byte[] r = {0, 7, p[2], p[3], p[4], p[5]};
                            send(2, 4, 0, r);
                        }
                    }
                    break;
                case 5: // Window Acknowledgement Size
                    if (p.length >= 4) ackWindow = be32(p, 0) & 0xFFFFFFFFL;
                    break;
                case 20: // AMF0 command
                    command(p, 0);
                    break;
                case 17: // AMF3 command: a format byte, then AMF0 values
                    command(p, p.length > 0 && p[0] == 0 ? 1 : 0);
                    break;
                default: // 3 ack, 6 peer bandwidth, 8/9 media, 15/18 data, ...: ignored
                    break;
            }
        }

        void command(byte[] p, int off) {
            List<byte[]> raw = new ArrayList<>();
            List<Object> v;
            try {
                v = Amf0.decodeAll(p, off, raw);
            } catch (IOException e) {
                note("error undecodable command from " + userId + ": " + e.getMessage());
                return;
            }
            if (v.isEmpty() || !(v.get(0) instanceof String)) {
                note("error bad command from " + userId);
                return;
            }
            String name = (String) v.get(0);
            double tx = v.size() > 1 && v.get(1) instanceof Number ? ((Number) v.get(1)).doubleValue() : 0;
            List<Object> args = v.size() > 3 ? v.subList(3, v.size()) : List.of();
            List<byte[]> rawArgs = raw.size() > 3 ? raw.subList(3, raw.size()) : List.of();
            if (name.equals("connect")) {
                connect(tx, v.size() > 2 ? v.get(2) : null, args);
                return;
            }
            if (room == null) {
                note("ignore " + name + " (not connected)");
                return;
            }
            Object result = null;
            switch (name) {
                case "gameConnect": {
                    note("call gameConnect " + userId);
                    int n = assignPlayer(this);
                    note("player " + userId + " " + n);
                    Map<String, Object> inner = new LinkedHashMap<>();
                    inner.put("playerNum", (double) n);
                    Map<String, Object> outer = new LinkedHashMap<>();
                    outer.put("message", inner);
                    command("receiveMessage", 0, null, outer);
                    // Each player is told how many other players are in the game.
                    double others = gameConnectedCount(room) - 1;
                    for (Conn o : members(room)) o.command("peerConnected", 0, null, others);
                    result = (double) n;
                    break;
                }
                case "sendToOthers": {
                    note("call sendToOthers " + userId);
                    if (args.isEmpty() || !(args.get(0) instanceof String)) {
                        note("error sendToOthers without a method name from " + userId);
                        break;
                    }
                    String method = (String) args.get(0);
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    Amf0.write(b, method);
                    Amf0.write(b, 0.0);
                    Amf0.write(b, null);
                    for (byte[] r : rawArgs.subList(1, rawArgs.size())) b.write(r, 0, r.length); // args as they came
                    byte[] payload = b.toByteArray();
                    int n = 0;
                    for (Conn o : members(room)) {
                        if (o == this) continue;
                        o.send(3, 20, 0, payload);
                        n++;
                    }
                    note("relay " + method + " " + userId + " -> " + n);
                    break;
                }
                case "GameTimer_startTurn": {
                    note("call GameTimer_startTurn " + userId);
                    Object a = args.isEmpty() ? null : args.get(0);
                    if (a instanceof Map) a = ((Map<?, ?>) a).get("message");
                    double seconds = a instanceof Number ? ((Number) a).doubleValue()
                            : a instanceof String ? Double.parseDouble((String) a) : 0;
                    startTimer(Math.max(0, Math.round(seconds * 1000)));
                    break;
                }
                case "GameTimer_endTurn":
                    note("call GameTimer_endTurn " + userId);
                    cancelTimer();
                    note("timer end " + userId);
                    break;
                case "echo":
                    note("call echo " + userId);
                    result = args.isEmpty() ? null : args.get(0);
                    break;
                case "createStream":
                    note("call createStream " + userId);
                    result = 1.0;
                    break;
                default:
                    if (tx > 0) {
                        note("unknown " + name + " " + userId);
                        command("_error", tx, null, info("error", "NetConnection.Call.Failed",
                                "Method not found (" + name + ")."));
                    } else {
                        note("ignore " + name + " " + userId);
                    }
                    return;
            }
            if (tx > 0) command("_result", tx, null, result);
        }

        void startTimer(long millis) {
            synchronized (timerLock) {
                if (timer != null) timer.cancel(false);
                note("timer start " + userId + " " + millis);
                try {
                    timer = timers.schedule(() -> {
                        synchronized (timerLock) {
                            timer = null;
                        }
                        note("timer expired " + userId);
                        command("GameTimer_turnExpired", 0, null, new java.util.LinkedHashMap<String, Object>());
                    }, millis, TimeUnit.MILLISECONDS);
                } catch (RuntimeException stoppedServer) {
                    timer = null;
                }
            }
        }

        void connect(double tx, Object commandObject, List<Object> args) {
            // what a real server sends as a connect arrives: window, peer bandwidth, then a larger chunk size
            send(2, 5, 0, be32(2500000));
            send(2, 6, 0, new byte[] {0x00, 0x26, 0x25, (byte) 0xA0, 2}); // 2500000, dynamic
            send(2, 1, 0, be32(4096));
            synchronized (this) {
                outChunkSize = 4096;
            }
            Object app = commandObject instanceof Map ? ((Map<?, ?>) commandObject).get("app") : null;
            Object token = args.size() > 0 ? args.get(0) : null;
            Object user = args.size() > 1 ? args.get(1) : null;
            Matcher am = APP.matcher(app instanceof String ? (String) app : "");
            String why = null;
            if (room != null) why = "already connected";
            else if (!am.matches()) why = "unknown application " + app;
            else if (!(token instanceof String) || !(user instanceof String)
                    || !allowed.contains(token + "\u0000" + user)) why = "invalid credentials";
            if (why != null) {
                note("reject " + app + " " + token + " " + user + " (" + why + ")");
                command("_error", tx, null, info("error", "NetConnection.Connect.Rejected", "Connection rejected: " + why + "."));
                try {
                    timers.schedule(this::close, 200, TimeUnit.MILLISECONDS);
                } catch (RuntimeException stoppedServer) {
                    close();
                }
                return;
            }
            userId = (String) user;
            room = am.group(1);
            Map<String, Object> props = new LinkedHashMap<>();
            props.put("fmsVer", "FMS/3,5,0,0");
            props.put("capabilities", 31.0);
            props.put("mode", 1.0);
            Map<String, Object> info = info("status", "NetConnection.Connect.Success", "Connection succeeded.");
            info.put("objectEncoding", 0.0);
            join(this);
            note("connect " + room + " " + userId);
            command("_result", tx, props, info);
            Swf w = swf;
            if (w != null) askSwf(w);
            int now = (int) (System.currentTimeMillis() - connectedAt);
            send(2, 4, 0, new byte[] {0, 6, (byte) (now >>> 24), (byte) (now >>> 16), (byte) (now >>> 8), (byte) now});
        }

        /** Sends the SWF verification request and awaits the answer (3 s). */
        void askSwf(Swf w) {
            byte[] want = new byte[42];
            want[0] = 1;
            want[1] = 1;
            System.arraycopy(be32(w.size), 0, want, 2, 4);
            System.arraycopy(be32(w.size), 0, want, 6, 4);
            System.arraycopy(hmac(Arrays.copyOfRange(s1, HANDSHAKE_SIZE - 32, HANDSHAKE_SIZE), w.hash), 0, want, 10, 32);
            synchronized (timerLock) {
                swfWant = want;
                try {
                    swfTimer = timers.schedule(() -> swfAnswer(null), 3, TimeUnit.SECONDS);
                } catch (RuntimeException stoppedServer) {
                    swfTimer = null;
                }
            }
            send(2, 4, 0, new byte[] {0, 26, 0});
        }

        /** Takes (and stops waiting for) the awaited SWF answer, or null when none is awaited. */
        byte[] takeSwf() {
            synchronized (timerLock) {
                byte[] want = swfWant;
                swfWant = null;
                if (swfTimer != null) swfTimer.cancel(false);
                swfTimer = null;
                return want;
            }
        }

        /** The client's event-27 data, or null when none came in time: a wrong or missing answer disconnects. */
        void swfAnswer(byte[] data) {
            byte[] want = takeSwf();
            if (want == null) return;
            if (Arrays.equals(want, data)) {
                note("swf verified " + userId);
            } else {
                note("swf rejected " + userId);
                close();
            }
        }

        Map<String, Object> info(String level, String code, String description) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("level", level);
            m.put("code", code);
            m.put("description", description);
            return m;
        }
    }

    // ---- RTMPT: RTMP tunnelled over HTTP ---------------------------------------------------------------------

    private static final Pattern TUNNEL_PATH = Pattern.compile("/(send|idle|close)/([^/]+)/\\d+");
    private final Map<String, Tunnel> tunnels = new ConcurrentHashMap<>();
    private final Set<Socket> httpSockets = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket tunnelServer;

    /**
     * Starts the RTMPT endpoint on 127.0.0.1 (a free port, returned). POST /fcs/ident2 gets 404; /open/1 gets
     * "&lt;sessionId&gt;\n"; /send/&lt;id&gt;/&lt;seq&gt; feeds the body to the session, and it and /idle/... answer
     * 0x01 (poll interval) plus the RTMP bytes queued for the client; /close/... ends the session (0x00). Unknown
     * sessions get 404. Responses carry Content-Type application/x-fcs, Cache-Control no-cache, Connection
     * Keep-Alive and Content-Length, with exactly that spelling.
     */
    public int startTunnel() throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        tunnelServer = s;
        daemon(() -> {
            while (!stopped) {
                try {
                    Socket h = s.accept();
                    httpSockets.add(h);
                    daemon(() -> http(h), "MessageBridge-http-" + h.getPort());
                } catch (IOException e) {
                    return;
                }
            }
        }, "MessageBridge-http-accept");
        return s.getLocalPort();
    }

    /** The RTMPT port, or -1 before startTunnel. */
    public int getTunnelPort() {
        ServerSocket s = tunnelServer;
        return s == null ? -1 : s.getLocalPort();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** One keep-alive HTTP connection: requests with Content-Length bodies, answered in order. */
    private void http(Socket h) {
        try (h) {
            InputStream in = new BufferedInputStream(h.getInputStream());
            OutputStream out = new BufferedOutputStream(h.getOutputStream());
            for (String line; (line = line(in)) != null; ) {
                if (line.isEmpty()) continue;
                String[] req = line.split(" ");
                int length = 0;
                boolean close = false;
                while (true) {
                    String hd = line(in);
                    if (hd == null) return;
                    if (hd.isEmpty()) break;
                    int c = hd.indexOf(':');
                    String name = c < 0 ? hd : hd.substring(0, c).trim(), value = c < 0 ? "" : hd.substring(c + 1).trim();
                    if (name.equalsIgnoreCase("Content-Length")) length = Integer.parseInt(value);
                    if (name.equalsIgnoreCase("Connection")) close = value.equalsIgnoreCase("close");
                }
                byte[] body = in.readNBytes(length);
                if (body.length < length) return;
                String path = req.length < 2 ? "" : req[1].replaceFirst("^[A-Za-z]+://[^/]*", "").replaceFirst("\\?.*", "");
                byte[] answer = req[0].equals("POST") ? tunnelRequest(path, body) : null;
                String head = (answer == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
                        + "\r\nContent-Type: application/x-fcs\r\nCache-Control: no-cache\r\nConnection: Keep-Alive"
                        + "\r\nContent-Length: " + (answer == null ? 0 : answer.length) + "\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.US_ASCII));
                if (answer != null) out.write(answer);
                out.flush();
                if (close) return;
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            // client went away, or the server stopped
        } finally {
            httpSockets.remove(h);
        }
    }

    /** One header line without its CR LF; null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                if (b.size() == 0) return null;
                throw new EOFException("HTTP request ended inside a line");
            }
            if (b.size() > 8192) throw new IOException("HTTP line too long");
            b.write(c);
        }
        return b.toString(StandardCharsets.ISO_8859_1).replaceFirst("\r$", "");
    }

    /** The body of the 200 answer to an RTMPT request, or null for 404. */
    private byte[] tunnelRequest(String path, byte[] body) throws InterruptedException {
        if (path.equals("/open/1")) {
            Tunnel t;
            do {
                t = new Tunnel(String.valueOf(1 + RANDOM.nextInt(Integer.MAX_VALUE - 1)));
            } while (tunnels.putIfAbsent(t.id, t) != null);
            conns.add(t.conn);
            note("tunnel open " + t.id);
            if (stopped) t.close();
            t.thread = daemon(t.conn, "MessageBridge-tunnel-" + t.id);
            return (t.id + "\n").getBytes(StandardCharsets.US_ASCII);
        }
        Matcher m = TUNNEL_PATH.matcher(path);                 // /fcs/ident2 and anything else: 404
        Tunnel t = m.matches() ? tunnels.get(m.group(2)) : null;
        if (t == null) return null;
        if (m.group(1).equals("close")) {
            t.close();
            t.thread.join(1000);                               // the disconnect has been handled when this answers
            tunnels.remove(t.id);
            return new byte[] {0};
        }
        if (m.group(1).equals("send")) t.feed(body);
        byte[] queued = t.drain();
        if (queued == null || t.isClosed()) tunnels.remove(t.id); // closed by the server: gone once drained
        if (queued == null) return null;
        byte[] answer = new byte[1 + queued.length];
        answer[0] = 1;                                         // poll interval
        System.arraycopy(queued, 0, answer, 1, queued.length);
        return answer;
    }

    /** One RTMPT session: send bodies feed {@link #in}; {@link #out} collects what the next send or idle returns. */
    private final class Tunnel {
        final String id;
        final Conn conn = new Conn(null, this);
        Thread thread;
        private byte[] inBuf = new byte[0];                    // guarded by this, like the rest
        private int inPos;
        private boolean closed, reading;
        private final ByteArrayOutputStream outBuf = new ByteArrayOutputStream();

        Tunnel(String id) {
            this.id = id;
        }

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (Tunnel.this) {
                    try {
                        while (inPos == inBuf.length && !closed) {
                            reading = true;                    // all fed bytes handled: feed() may answer now
                            Tunnel.this.notifyAll();
                            Tunnel.this.wait();
                        }
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    } finally {
                        reading = false;
                    }
                    if (inPos == inBuf.length) return -1;
                    int n = Math.min(len, inBuf.length - inPos);
                    System.arraycopy(inBuf, inPos, b, off, n);
                    inPos += n;
                    return n;
                }
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                synchronized (Tunnel.this) {
                    if (!closed) outBuf.write(b, off, len);
                }
            }
        };

        /** Hands the bytes to the session, then waits (up to 1 s) until it has handled them and wants more. */
        synchronized void feed(byte[] b) throws InterruptedException {
            if (closed) return;
            byte[] rest = Arrays.copyOfRange(inBuf, inPos, inBuf.length + b.length);
            System.arraycopy(b, 0, rest, inBuf.length - inPos, b.length);
            inBuf = rest;
            inPos = 0;
            notifyAll();
            long end = System.currentTimeMillis() + 1000;
            for (long left = 1000; !closed && left > 0 && !(reading && inPos == inBuf.length);
                    left = end - System.currentTimeMillis()) {
                wait(left);
            }
        }

        /** What the client is owed; null when the session is closed and nothing is left. */
        synchronized byte[] drain() {
            if (closed && outBuf.size() == 0) return null;
            byte[] b = outBuf.toByteArray();
            outBuf.reset();
            return b;
        }

        synchronized boolean isClosed() {
            return closed;
        }

        synchronized void close() {
            if (closed) return;
            closed = true;
            notifyAll();
            note("tunnel close " + id);
        }
    }

    // ---- RTMPE and SWF verification crypto ---------------------------------------------------------------------

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] KEY_TAIL = new BigInteger(
            "F0EEC24A8068BEE82E00D0D1029E7E576EEC5D2D29806FAB93B8E636CFEB31AE", 16).toByteArray();
    /** "Genuine Adobe Flash Player 001" + 32 fixed bytes; C1 digests use its first 30 bytes. */
    private static final byte[] FP_KEY = concat("Genuine Adobe Flash Player 001".getBytes(StandardCharsets.US_ASCII));
    /** "Genuine Adobe Flash Media Server 001" + 32 fixed bytes; S1 digests use its first 36 bytes. */
    private static final byte[] FMS_KEY = concat("Genuine Adobe Flash Media Server 001".getBytes(StandardCharsets.US_ASCII));
    /** RFC 2409 group 2 (1024-bit MODP); the generator is 2. */
    private static final BigInteger DH_P = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1"
            + "29024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
            + "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381"
            + "FFFFFFFFFFFFFFFF", 16);

    private record Swf(byte[] hash, int size) {}

    private static byte[] concat(byte[] head) {
        byte[] k = Arrays.copyOf(head, head.length + 32);
        System.arraycopy(KEY_TAIL, KEY_TAIL.length - 32, k, head.length, 32); // toByteArray may lead with a 0
        return k;
    }

    private static int sum4(byte[] p, int i) {
        return (p[i] & 0xFF) + (p[i + 1] & 0xFF) + (p[i + 2] & 0xFF) + (p[i + 3] & 0xFF);
    }

    /** Digest offset in a 1536-byte packet; public scheme 0 (offset bytes 8..11) or 1 (772..775). */
    private static int digestOffset(byte[] p, int scheme) {
        return scheme == 0 ? sum4(p, 8) % 728 + 12 : sum4(p, 772) % 728 + 776;
    }

    /** Diffie-Hellman public key offset; scheme 0 (offset bytes 1532..1535) or 1 (768..771). */
    private static int keyOffset(byte[] p, int scheme) {
        return scheme == 0 ? sum4(p, 1532) % 632 + 772 : sum4(p, 768) % 632 + 8;
    }

    private static Mac mac(byte[] key, int keyLength) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(key, 0, keyLength, "HmacSHA256"));
            return m;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        return mac(key, key.length).doFinal(data);
    }

    /** HMAC-SHA256 (first keyLength bytes of key) of the packet without the 32 bytes at digestOffset. */
    private static byte[] digest(byte[] p, int digestOffset, byte[] key, int keyLength) {
        Mac m = mac(key, keyLength);
        m.update(p, 0, digestOffset);
        m.update(p, digestOffset + 32, HANDSHAKE_SIZE - digestOffset - 32);
        return m.doFinal();
    }

    private static byte[] fixed128(BigInteger v) {
        byte[] b = v.toByteArray(), r = new byte[128];
        int n = Math.min(b.length, 128);
        System.arraycopy(b, b.length - n, r, 128 - n, n);
        return r;
    }

    /** RC4 keyed with the first 16 bytes of {@code key}, its first 1536 key stream bytes discarded. */
    private static final class Rc4 {
        private final int[] s = new int[256];
        private int i, j;

        Rc4(byte[] key) {
            for (int k = 0; k < 256; k++) s[k] = k;
            for (int k = 0, m = 0; k < 256; k++) {
                m = (m + s[k] + (key[k % 16] & 0xFF)) & 0xFF;
                int t = s[k];
                s[k] = s[m];
                s[m] = t;
            }
            crypt(new byte[HANDSHAKE_SIZE], 0, HANDSHAKE_SIZE);
        }

        synchronized void crypt(byte[] b, int off, int len) {
            for (int k = off; k < off + len; k++) {
                i = (i + 1) & 0xFF;
                j = (j + s[i]) & 0xFF;
                int t = s[i];
                s[i] = s[j];
                s[j] = t;
                b[k] ^= s[(s[i] + s[j]) & 0xFF];
            }
        }

        InputStream wrap(InputStream source) {
            return new FilterInputStream(source) {
                @Override
                public int read() throws IOException {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    if (n > 0) crypt(b, off, n);
                    return n;
                }
            };
        }

        OutputStream wrap(OutputStream sink) {
            return new FilterOutputStream(sink) {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    byte[] c = Arrays.copyOfRange(b, off, off + len);
                    crypt(c, 0, len);
                    out.write(c);
                }
            };
        }
    }
}
