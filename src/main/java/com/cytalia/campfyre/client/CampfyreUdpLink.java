package com.cytalia.campfyre.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Reliable, ordered byte streams over one UDP socket, and the hole punching that opens them. Each
 * stream to a peer is a {@link Session}. The DHT rides the same socket, so the port it announces is
 * the mesh's: the link sends its datagrams with {@link #sendRaw} and hands it every datagram that is
 * not the link's own.
 *
 * <p>The link's own packets start with {@link #MARKER}, which no bencoded DHT packet (always starting
 * with {@code d}) has. Then come the type and, for a stream, whether the opener sent it, the stream
 * id (picked by the opener, so both ends may pick the same one) and the body: a sequence number and
 * up to {@link #MAX_PAYLOAD} bytes for DATA, a sequence number for FIN, the next expected sequence
 * number and a mask of the 64 packets after it already held for ACK, a UTF-8 reason for ABORT.
 *
 * <p>A sender keeps each packet until it is acknowledged and resends it on a timer that backs off;
 * one that later-sent packets overtook is resent at once. A receiver acknowledges every packet,
 * holds the out-of-order ones and buffers data for its reader, so the socket thread never waits on
 * a reader and two ends that both write before reading never stall each other.
 */
@Environment(EnvType.CLIENT)
final class CampfyreUdpLink implements Closeable {

    /** Leads every packet of the link; a bencoded DHT packet starts with 'd'. */
    static final byte MARKER = (byte) 0xC7;
    private static final byte PUNCH = 1, PUNCH_REPLY = 2, OPEN = 3, OPEN_OK = 4, DATA = 5, FIN = 6,
            ACK = 7, ABORT = 8;
    /** Marker, type, from-opener flag and stream id. */
    private static final int HEADER = 7;
    /** The most data one packet carries. */
    static final int MAX_PAYLOAD = 1200;
    /** Packets a session keeps in flight; a background one keeps fewer, so game traffic goes first. */
    static final int WINDOW = 128;
    static final int BACKGROUND_WINDOW = 32;
    /** Punches and stream opens are repeated this often. */
    static final long RETRY_MS = 250;
    /** A session whose data goes unacknowledged this long fails. */
    static final long STALL_MS = 10_000;
    private static final long FIRST_RTO_MS = 300;
    private static final long MIN_RTO_MS = 50;
    private static final long MAX_RTO_MS = 2_000;
    /** A packet is taken for lost once a packet sent this many sends after it has arrived. */
    private static final int REORDER_SLACK = 3;
    /** What a session buffers for its reader; data past it is dropped unacknowledged and comes again. */
    private static final int MAX_BUFFERED = 8 << 20;
    /** How long an ended session stays to answer the peer's late packets. */
    private static final long LINGER_MS = 30_000;
    private static final long TICK_MS = 10;
    /** Stands in the receive queue for the peer's FIN; compared by identity. */
    private static final byte[] FIN_MARK = new byte[0];

    /** Takes the datagrams that are not the link's own; the bytes are only valid during the call. */
    @Environment(EnvType.CLIENT)
    interface RawHandler {
        void onDatagram(byte[] data, int off, int len, InetSocketAddress from);
    }

    private final DatagramSocket socket;
    private final Map<Key, Session> sessions = new ConcurrentHashMap<>();
    private final Set<Punch> punches = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextId = new AtomicInteger(new SecureRandom().nextInt());
    private final Thread timer;
    private volatile Consumer<Session> inboundHandler;
    private volatile RawHandler rawHandler;
    private volatile boolean running = true;

    /** Binds the socket on every interface ({@code port} 0 = any free port) and starts receiving. */
    CampfyreUdpLink(int port) throws SocketException {
        socket = new DatagramSocket(port);
        // A full window arriving at once must not overflow the system's receive queue.
        socket.setReceiveBufferSize(1 << 20);
        daemon(this::receiveLoop, "campfyre-udp-receive").start();
        timer = daemon(this::timerLoop, "campfyre-udp-timer");
        timer.start();
    }

    int localPort() {
        return socket.getLocalPort();
    }

    /** Each stream a peer opens to us goes to this handler on a thread of its own; null drops them. */
    void setInboundHandler(Consumer<Session> handler) {
        inboundHandler = handler;
    }

    /** Every datagram that is not the link's own goes here (the DHT's {@code onDatagram}). */
    void setRawHandler(RawHandler handler) {
        rawHandler = handler;
    }

    /** Sends one datagram as it is, for a caller sharing the socket (the DHT's {@code Sender}). */
    void sendRaw(byte[] payload, InetSocketAddress to) throws IOException {
        socket.send(new DatagramPacket(payload, payload.length, to));
    }

    /**
     * Hole punching: a punch to that address every {@link #RETRY_MS} (every link answers the punches
     * it receives) until any packet of the other side's link is heard. Then the stream it opened to
     * us since the punching began, if any, once the inbound handler has claimed it; else a stream we
     * open. Null when the time runs out.
     */
    Session punchTo(String host, int port, long timeoutMs) {
        InetSocketAddress to = new InetSocketAddress(host, port);
        if (to.isUnresolved() || !running) return null;
        long start = System.currentTimeMillis();
        long deadline = start + timeoutMs;
        Punch punch = new Punch(to);
        punches.add(punch);
        try {
            for (long left = timeoutMs; left > 0; left = deadline - System.currentTimeMillis()) {
                send(to, new byte[] { MARKER, PUNCH });
                if (punch.await(Math.min(RETRY_MS, left))) {
                    Session theirs = inboundSince(to, start, deadline);
                    return theirs != null ? theirs : openStream(to, deadline - System.currentTimeMillis());
                }
            }
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            punches.remove(punch);
        }
    }

    /** A stream the peer at {@code from} opened to us since {@code since}, or null. The inbound handler
     *  serves it: waiting for its claim makes the caller's {@code claimForService} come second. */
    private Session inboundSince(InetSocketAddress from, long since, long deadline)
            throws InterruptedException {
        for (Session s : sessions.values()) {
            if (s.key.opener() || !s.key.remote().equals(from) || s.createdAt < since) continue;
            while (s.handlerRunning && !s.claimed.get() && System.currentTimeMillis() < deadline) {
                Thread.sleep(1);
            }
            return s;
        }
        return null;
    }

    /** Opens one more stream to that address, asking every {@link #RETRY_MS} until it is accepted;
     *  null on time-out. */
    Session openStream(InetSocketAddress to, long timeoutMs) {
        if (!running) return null;
        Session s = new Session(new Key(to, nextId.getAndIncrement(), true));
        sessions.put(s.key, s);
        if (s.awaitAccept(timeoutMs)) return s;
        sessions.remove(s.key);
        return null;
    }

    /** Ends every session (their peers hear it) and the socket. */
    @Override
    public void close() {
        if (!running) return;
        running = false;
        inboundHandler = null;
        for (Session s : sessions.values()) s.fail("link closed", true);
        sessions.clear();
        timer.interrupt();
        socket.close();
    }

    private void receiveLoop() {
        byte[] buf = new byte[65_536];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                continue; // closed: the loop ends; anything else costs that packet
            }
            InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
            int len = packet.getLength();
            try {
                if (len >= 2 && buf[0] == MARKER) {
                    handle(buf, len, from);
                } else {
                    RawHandler raw = rawHandler;
                    if (raw != null) raw.onDatagram(buf, 0, len, from);
                }
            } catch (RuntimeException e) {
                // A malformed packet, or a handler failing on one, costs that packet only.
            }
        }
    }

    private void handle(byte[] b, int len, InetSocketAddress from) {
        for (Punch p : punches) p.heardFrom(from);
        byte type = b[1];
        if (type == PUNCH) {
            send(from, new byte[] { MARKER, PUNCH_REPLY });
            return;
        }
        if (len < HEADER) return; // a punch reply, or noise
        boolean fromOpener = b[2] == 1;
        int id = ByteBuffer.wrap(b, 3, 4).getInt();
        Key key = new Key(from, id, !fromOpener);
        Session s = sessions.get(key);
        if (s == null && type == OPEN && fromOpener) s = accept(key);
        if (s != null) {
            s.onPacket(type, b, len);
        } else if (type != ABORT) {
            sendAbort(from, !fromOpener, id, "no such stream");
        }
    }

    /** A new stream from a peer, handed to the inbound handler on a thread of its own. */
    private Session accept(Key key) {
        Consumer<Session> handler = inboundHandler;
        if (handler == null || !running) return null;
        Session s = new Session(key);
        s.handlerRunning = true;
        sessions.put(key, s);
        daemon(() -> {
            try {
                handler.accept(s);
            } finally {
                s.handlerRunning = false;
            }
        }, "campfyre-udp-inbound").start();
        return s;
    }

    /** Resends what is due, fails stalled sessions and forgets ended ones. */
    private void timerLoop() {
        while (running) {
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                return; // close()
            }
            long now = System.currentTimeMillis();
            sessions.values().removeIf(s -> s.tick(now));
        }
    }

    private void send(InetSocketAddress to, byte[] data) {
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException ignored) {
            // as good as a lost packet: resends cover it
        }
    }

    private void sendAbort(InetSocketAddress to, boolean fromOpener, int id, String reason) {
        byte[] why = reason.getBytes(StandardCharsets.UTF_8);
        send(to, packet(ABORT, fromOpener, id, why.length).put(why).array());
    }

    /** A stream packet's header, with room for {@code bodyBytes} more. */
    private static ByteBuffer packet(byte type, boolean fromOpener, int id, int bodyBytes) {
        return ByteBuffer.allocate(HEADER + bodyBytes).put(MARKER).put(type)
                .put((byte) (fromOpener ? 1 : 0)).putInt(id);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** A session's identity: the peer, the stream id, and whether we opened it. */
    @Environment(EnvType.CLIENT)
    private record Key(InetSocketAddress remote, int id, boolean opener) {}

    /** A punch under way, woken by any packet of the link from its address. */
    @Environment(EnvType.CLIENT)
    private static final class Punch {
        private final InetSocketAddress to;
        private boolean heard;

        Punch(InetSocketAddress to) {
            this.to = to;
        }

        synchronized void heardFrom(InetSocketAddress from) {
            if (!from.equals(to)) return;
            heard = true;
            notifyAll();
        }

        /** Waits up to {@code ms} for the other side; true once it was heard. */
        synchronized boolean await(long ms) throws InterruptedException {
            if (!heard) wait(ms);
            return heard;
        }
    }

    /** One packet in flight. */
    @Environment(EnvType.CLIENT)
    private static final class Sent {
        final byte[] packet;
        long sentAt;     // the last transmission
        long stamp;      // the session's send count at the last transmission
        int tries;       // retransmissions so far
        boolean sacked;  // the receiver holds it out of order

        Sent(byte[] packet) {
            this.packet = packet;
        }
    }

    /**
     * One reliable, ordered byte stream with a peer. Reads block until data, the end ({@code -1},
     * after the peer's last byte) or a failure; writes block only while the window is full. A
     * failure (the peer's abort, {@link #STALL_MS} without an acknowledgement, the link closing)
     * fails every read and write with an IOException carrying its reason.
     */
    @Environment(EnvType.CLIENT)
    final class Session implements Closeable {
        private final Key key;
        private final long createdAt = System.currentTimeMillis();
        private final AtomicBoolean claimed = new AtomicBoolean();
        private volatile boolean handlerRunning;
        private final InputStream in = new In();
        private final OutputStream out = new Out();

        // Everything below is guarded by the session's lock.
        private boolean accepted;
        private boolean background;
        private boolean closed;      // close() or abandon() was called on this end
        private String failure;      // once set, every read and write throws it
        private long endedAt;        // 0 while live
        // Sending: packets by sequence number until acknowledged.
        private final TreeMap<Integer, Sent> flight = new TreeMap<>();
        private int nextSeq;
        private long sends;
        private long newestArrived;  // the stamp of the latest-sent packet known to have arrived
        private long stallSince;
        private long srtt = -1;
        private long rttvar;
        private long rto = FIRST_RTO_MS;
        // Receiving: out-of-order packets held, in-order data queued for the reader.
        private final TreeMap<Integer, byte[]> held = new TreeMap<>();
        private final ArrayDeque<byte[]> readable = new ArrayDeque<>();
        private int recvNext;
        private int readPos;
        private long buffered;
        private boolean eof;

        private Session(Key key) {
            this.key = key;
            this.accepted = !key.opener();
        }

        InetSocketAddress remoteAddress() {
            return key.remote();
        }

        InputStream getInputStream() {
            return in;
        }

        OutputStream getOutputStream() {
            return out;
        }

        /** True for the first caller only: the one that runs a service on this stream. */
        boolean claimForService() {
            return claimed.compareAndSet(false, true);
        }

        synchronized void setBackground(boolean background) {
            this.background = background;
            notifyAll();
        }

        /** Sends what is queued, then an end: the peer reads -1 after the last byte. */
        @Override
        public synchronized void close() {
            if (closed) return;
            closed = true;
            if (failure == null) queue(FIN, FIN_MARK, 0, 0);
            notifyAll();
        }

        /** Ends at once: the peer's reads and writes fail with an IOException carrying the reason. */
        synchronized void abandon(String reason) {
            closed = true;
            fail(reason, true);
        }

        private synchronized void fail(String reason, boolean tellPeer) {
            if (failure != null) return;
            failure = reason;
            flight.clear();
            if (tellPeer) sendAbort(key.remote(), key.opener(), key.id(), reason);
            notifyAll();
        }

        private synchronized boolean awaitAccept(long timeoutMs) {
            long deadline = System.currentTimeMillis() + timeoutMs;
            byte[] open = packet(OPEN, true, key.id(), 0).array();
            try {
                for (long left = timeoutMs; !accepted && failure == null && left > 0;
                        left = deadline - System.currentTimeMillis()) {
                    send(key.remote(), open);
                    wait(Math.min(RETRY_MS, left));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return accepted && failure == null;
        }

        private synchronized void write(byte[] b, int off, int len) throws IOException {
            Objects.checkFromIndexSize(off, len, b.length);
            while (len > 0) {
                check();
                int window = background ? BACKGROUND_WINDOW : WINDOW;
                if (!flight.isEmpty() && nextSeq - flight.firstKey() >= window) {
                    waitHere();
                    continue;
                }
                int n = Math.min(len, MAX_PAYLOAD);
                queue(DATA, b, off, n);
                off += n;
                len -= n;
            }
        }

        private synchronized int read(byte[] b, int off, int len) throws IOException {
            Objects.checkFromIndexSize(off, len, b.length);
            if (len == 0) return 0;
            while (true) {
                check();
                if (!readable.isEmpty()) break;
                if (eof) return -1;
                waitHere();
            }
            byte[] chunk = readable.peek();
            int n = Math.min(len, chunk.length - readPos);
            System.arraycopy(chunk, readPos, b, off, n);
            readPos += n;
            buffered -= n;
            if (readPos == chunk.length) {
                readable.poll();
                readPos = 0;
            }
            return n;
        }

        private void check() throws IOException {
            if (failure != null) throw new IOException(failure);
            if (closed) throw new IOException("stream closed");
        }

        private void waitHere() throws InterruptedIOException {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }

        /** Numbers a packet, keeps it in flight and sends it. */
        private void queue(byte type, byte[] b, int off, int len) {
            int seq = nextSeq++;
            Sent sent = new Sent(packet(type, key.opener(), key.id(), 4 + len)
                    .putInt(seq).put(b, off, len).array());
            long now = System.currentTimeMillis();
            if (flight.isEmpty()) stallSince = now;
            flight.put(seq, sent);
            transmit(sent, now);
        }

        private void transmit(Sent sent, long now) {
            sent.sentAt = now;
            sent.stamp = ++sends;
            send(key.remote(), sent.packet);
        }

        /** On the receive thread. */
        private synchronized void onPacket(byte type, byte[] b, int len) {
            if (failure != null) {
                // A failed session answers everything but an abort with its reason.
                if (type != ABORT) sendAbort(key.remote(), key.opener(), key.id(), failure);
                return;
            }
            ByteBuffer body = ByteBuffer.wrap(b, HEADER, len - HEADER);
            if (type == OPEN) {
                send(key.remote(), packet(OPEN_OK, key.opener(), key.id(), 0).array());
                return;
            }
            accepted = true; // anything else from the acceptor means it took the stream
            switch (type) {
                case DATA -> arrived(body.getInt(), Arrays.copyOfRange(b, HEADER + 4, len));
                case FIN -> arrived(body.getInt(), FIN_MARK);
                case ACK -> acknowledged(body.getInt(), body.getLong());
                case ABORT -> fail("ended by the other side: "
                        + new String(b, HEADER, len - HEADER, StandardCharsets.UTF_8), false);
                default -> { }
            }
            notifyAll();
        }

        private void arrived(int seq, byte[] data) {
            if (seq >= recvNext && !held.containsKey(seq) && buffered + data.length <= MAX_BUFFERED) {
                held.put(seq, data);
                buffered += data.length;
            }
            for (byte[] next; (next = held.remove(recvNext)) != null; recvNext++) {
                if (next == FIN_MARK) {
                    eof = true;
                } else if (closed) {
                    buffered -= next.length; // nobody reads a closed session
                } else {
                    readable.add(next);
                }
            }
            long mask = 0;
            for (int s : held.subMap(recvNext + 1, recvNext + 65).keySet()) mask |= 1L << (s - recvNext - 1);
            send(key.remote(), packet(ACK, key.opener(), key.id(), 12)
                    .putInt(recvNext).putLong(mask).array());
        }

        private void acknowledged(int next, long mask) {
            long now = System.currentTimeMillis();
            boolean progress = false;
            while (!flight.isEmpty() && flight.firstKey() < next) {
                arrivedThere(flight.pollFirstEntry().getValue(), now);
                progress = true;
            }
            for (int i = 0; i < 64; i++) {
                Sent s = (mask >>> i & 1) == 0 ? null : flight.get(next + 1 + i);
                if (s != null && !s.sacked) {
                    s.sacked = true;
                    arrivedThere(s, now);
                }
            }
            if (progress) stallSince = now;
            // A packet overtaken by packets sent after it is taken for lost and sent again now.
            for (Sent s : flight.values()) {
                if (!s.sacked && s.stamp + REORDER_SLACK < newestArrived) {
                    s.tries++;
                    transmit(s, now);
                }
            }
        }

        private void arrivedThere(Sent s, long now) {
            newestArrived = Math.max(newestArrived, s.stamp);
            if (s.tries > 0) return; // a resent packet's round trip is ambiguous
            long ms = now - s.sentAt;
            if (srtt < 0) {
                srtt = ms;
                rttvar = ms / 2;
            } else {
                rttvar = (3 * rttvar + Math.abs(srtt - ms)) / 4;
                srtt = (7 * srtt + ms) / 8;
            }
            rto = Math.max(MIN_RTO_MS, Math.min(MAX_RTO_MS, srtt + 4 * rttvar));
        }

        /** The timer's turn: resends what is due and fails a stalled session. True once it may be
         *  forgotten. */
        private synchronized boolean tick(long now) {
            if (!flight.isEmpty() && now - stallSince > STALL_MS) {
                fail("no acknowledgement for " + STALL_MS / 1000 + " s", true);
            }
            for (Sent s : flight.values()) {
                if (!s.sacked && now - s.sentAt >= Math.min(rto << Math.min(s.tries, 6), MAX_RTO_MS)) {
                    s.tries++;
                    transmit(s, now);
                }
            }
            if (endedAt == 0 && (failure != null || closed && flight.isEmpty())) endedAt = now;
            return endedAt != 0 && now - endedAt > LINGER_MS;
        }

        @Environment(EnvType.CLIENT)
        private final class In extends InputStream {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return Session.this.read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return Session.this.read(b, off, len);
            }

            @Override
            public void close() {
                Session.this.close();
            }
        }

        @Environment(EnvType.CLIENT)
        private final class Out extends OutputStream {
            @Override
            public void write(int b) throws IOException {
                Session.this.write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                Session.this.write(b, off, len);
            }

            @Override
            public void close() {
                Session.this.close();
            }
        }
    }
}
