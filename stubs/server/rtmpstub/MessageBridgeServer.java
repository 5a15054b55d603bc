// Stand-in for the MessageBridge application of a Flash media server, used by the tests.
// It speaks enough RTMP (simple handshake, chunk streams, AMF0 commands) over plain TCP on 127.0.0.1
// to serve the game's relay client: rooms per application instance, player numbers, relaying calls
// to the other clients of a room, a per-client turn timer and disconnect notices.
package rtmpstub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The MessageBridge stand-in. Log entries (see {@link #log()}):
 * "connect &lt;room&gt; &lt;userId&gt;", "reject &lt;app&gt; &lt;token&gt; &lt;userId&gt;", "call &lt;method&gt; &lt;userId&gt;"
 * for every handled command, "relay &lt;method&gt; &lt;fromUser&gt; -&gt; &lt;n&gt;", "player &lt;userId&gt; &lt;n&gt;",
 * "timer start|end|expired &lt;userId&gt;", "pong &lt;userId&gt;", "unknown &lt;method&gt; &lt;userId&gt;",
 * "ignore &lt;method&gt; &lt;userId&gt;", "disconnect &lt;userId&gt;", "error ..." for protocol trouble.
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
        } catch (IOException ignored) {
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
            Conn c = new Conn(s);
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
        final Socket socket;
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

        Conn(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                socket.setTcpNoDelay(true);
                counter = new CountingInput(socket.getInputStream());
                in = new DataInputStream(counter);
                out = socket.getOutputStream();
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
            byte[] s0s1s2 = new byte[1 + 2 * HANDSHAKE_SIZE];
            s0s1s2[0] = 3;
            byte[] rnd = new byte[HANDSHAKE_SIZE - 8];
            new Random().nextBytes(rnd);
            int time = (int) (System.currentTimeMillis() - startedAt);
            for (int i = 0; i < 4; i++) s0s1s2[1 + i] = (byte) (time >>> (24 - 8 * i)); // bytes 5..8 stay zero
            System.arraycopy(rnd, 0, s0s1s2, 9, rnd.length);
            System.arraycopy(c1, 0, s0s1s2, 1 + HANDSHAKE_SIZE, HANDSHAKE_SIZE);       // S2 = C1
            synchronized (this) {
                out.write(s0s1s2);
                out.flush();
            }
            in.readFully(new byte[HANDSHAKE_SIZE]); // C2, contents not checked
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
                    double count = gameConnectedCount(room);
                    for (Conn o : members(room)) o.command("peerConnected", 0, null, count);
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
            int now = (int) (System.currentTimeMillis() - connectedAt);
            send(2, 4, 0, new byte[] {0, 6, (byte) (now >>> 24), (byte) (now >>> 16), (byte) (now >>> 8), (byte) now});
        }

        Map<String, Object> info(String level, String code, String description) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("level", level);
            m.put("code", code);
            m.put("description", description);
            return m;
        }
    }
}
