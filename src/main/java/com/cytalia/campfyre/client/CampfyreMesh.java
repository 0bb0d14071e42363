package com.cytalia.campfyre.client;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The mesh control plane: one UDP link (owned by the {@link CampfyreUdpLink}) and any number of
 * peers. Each stream to a peer names its service in a signed hello: {@code control} (the long-lived
 * session carrying status summaries, introductions and the event fast path), {@code sync} (a gossip-log
 * exchange), {@code relay} (passing a link on to another member), or any other service, which is
 * handed to the host.
 *
 * <p>Failure is detected by silence: every control session carries a 1 Hz status heartbeat; a peer
 * silent for more than 3 s is suspect, for more than 10 s it is declared down.
 *
 * <p>Every peer introduces its direct neighbors to new links, and each introduced address is dialed,
 * so the mesh fills in by itself. Members that a neighbor hears but we can't reach directly are dialed
 * through that neighbor. Opener ids break simultaneous-dial races deterministically.
 */
@Environment(EnvType.CLIENT)
final class CampfyreMesh implements Closeable {

    static final String SVC_CONTROL = "control";
    static final String SVC_GAME = "game";
    static final String SVC_TRANSFER = "transfer";
    static final String SVC_SYNC = "sync";
    /** A link passed along by a member both ends already know. The two ends then speak the normal
     *  hello protocol over it, end to end encrypted: the relay sees only sealed bytes. */
    static final String SVC_RELAY = "relay";

    /** The mesh version in hello frames. */
    static final int PROTOCOL = 1;
    /** Heartbeat / status summary cadence. */
    static final long HEARTBEAT_MS = 1_000;
    /** Silence for more than this is suspect. */
    static final long SUSPECT_MS = 3_000;
    /** Silence for more than this means the peer is down. */
    static final long DEAD_MS = 10_000;
    /** How long the secure handshake and the hello exchange may take. */
    static final long HANDSHAKE_MS = 5_000;
    /** How long a dial's hole punch may take. */
    static final long PUNCH_MS = 8_000;

    /**
     * Upper bound on one frame's encoded length: 1 MiB.
     */
    private static final int MAX_FRAME = 1 << 20;
    private static final int OUTBOX_FRAMES = 256;
    /** Sentinel, compared by identity, that stops a peer's writer. */
    private static final Map<String, Object> STOP_WRITER = Map.of("t", "stop");
    private static final int MAX_DIALS_IN_FLIGHT = 16;
    private static final long MIN_BACKOFF_MS = 2_000;
    private static final long MAX_BACKOFF_MS = 60_000;
    /** Don't sync the same pair more often than this even if digests keep disagreeing. */
    private static final long SYNC_AGAIN_MS = 5_000;
    /** How long a member must stay unreached directly before we dial it through a relay. */
    static final long RELAY_AFTER_MS = 5_000;
    /** How many relayed pairs we carry at once. */
    static final int MAX_RELAYED = 8;
    /** How long a lost link gets to be replaced before the peer is reported down. */
    static final long RELINK_GRACE_MS = 2_000;

    @Environment(EnvType.CLIENT) interface Host {
        String groupId();
        byte[] groupKey();
        String selfId();
        String selfName();
        /** Our long-term Ed25519 pair, which signs every hello we send. */
        KeyPair identity() throws GeneralSecurityException;
        /** The group log. */
        CampfyreGossipLog log();
        /** The pinned Ed25519 public half for a peer id, or null if none is known. A hello for a
         *  pinned id must carry that key. */
        byte[] pinnedIdentity(String id);
        /** The log gained events (from a peer, or through a sync) — re-fold the view. */
        void logChanged(String sourcePeerId);
        /** Our status for the heartbeat. */
        Map<String, Object> localStatus();
        void peerUp(Peer peer);
        void peerDown(Peer peer, String why);
        /** A control frame of a type the mesh doesn't handle itself. */
        void frame(Peer peer, String type, Map<String, Object> frame);
        /** A stream for a service we should run (we are the listener). */
        void service(String peerId, String svc, CampfyreSecureChannel ch, Map<String, Object> helloExtra);
        default void log(String line) { System.out.println("[Campfyre] " + line); }
    }

    /** One handshaken peer. Writes go through an outbox so a slow peer can't stall heartbeats; reads
     *  run on that peer's own reader thread. */
    @Environment(EnvType.CLIENT) static final class Peer {
        final String id;
        final String name;
        /** Ed25519 raw public key the peer's hello was signed with. */
        final byte[] identity;
        final InetSocketAddress address;
        final long upSinceMs;
        final String openerId;
        /** Null for a direct link; otherwise the id of the peer relaying this link. */
        final String via;
        volatile long lastHeardMs;
        volatile Map<String, Object> status = Map.of();
        volatile Map<String, Object> hears = Map.of();
        volatile String logDigest = "";

        private final CampfyreSecureChannel control;
        private final DataOutputStream out;
        private final LinkedBlockingQueue<Map<String, Object>> outbox =
                new LinkedBlockingQueue<>(OUTBOX_FRAMES);
        private final AtomicBoolean syncing = new AtomicBoolean();
        private volatile long lastSyncMs;
        private volatile boolean down;

        private Peer(String id, String name, byte[] identity, InetSocketAddress address,
                     String openerId, CampfyreSecureChannel control, String via) {
            this.id = id;
            this.name = name;
            this.identity = identity;
            this.address = address;
            this.openerId = openerId;
            this.via = via;
            this.control = control;
            // Only this peer's writer thread writes through this stream.
            this.out = new DataOutputStream(control.out());
            this.upSinceMs = System.currentTimeMillis();
            // Starting from link time keeps a new peer from counting as silent before its first
            // frame.
            this.lastHeardMs = this.upSinceMs;
        }

        long silentForMs() { return System.currentTimeMillis() - lastHeardMs; }

        boolean suspect() { return silentForMs() > SUSPECT_MS; }

        /** How long ago THEY last heard from this member, by their report. -1 = not reported. */
        long hearsFromMs(String otherId) {
            Object ms = hears.get(otherId);
            // Only a Long counts as a report. Anything else reads as -1.
            return ms instanceof Long l ? l : -1;
        }
    }

    @Environment(EnvType.CLIENT)
    private record Hello(String id, String name, byte[] pub, String svc, Map<String, Object> raw) {}

    private final CampfyreUdpLink link;
    private final Host host;

    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    /** Dial backoff per address: {retry-after ms, failures}. */
    private final Map<InetSocketAddress, long[]> backoff = new ConcurrentHashMap<>();
    private final Set<InetSocketAddress> dialing = ConcurrentHashMap.newKeySet();
    /** Endpoints that turned out to be US (hairpin connections) — never dial them. */
    private final Set<InetSocketAddress> selfAddresses = ConcurrentHashMap.newKeySet();
    private final AtomicInteger dialsInFlight = new AtomicInteger();
    // Relaying. Relay dials keep their own backoff, separate from the per-address one.
    private final AtomicInteger relayed = new AtomicInteger();
    /** When we first saw a neighbor hear a member we have no link to. */
    private final Map<String, Long> heardOfAtMs = new ConcurrentHashMap<>();
    private final Set<String> relayDialing = ConcurrentHashMap.newKeySet();
    private final Map<String, long[]> relayBackoff = new ConcurrentHashMap<>();
    /** Test seam: addresses treated as unreachable. Empty in production. */
    final Set<InetSocketAddress> unreachableForTest = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile boolean leaving;
    private final Thread heartbeat;

    /** Log digest cache, keyed by the log's size. */
    private volatile String cachedDigest = "";
    private volatile int cachedDigestSize = -1;

    /**
     * The heartbeat starts with the mesh and ends on close through an interrupt.
     */
    CampfyreMesh(CampfyreUdpLink link, Host host) {
        this.link = link;
        this.host = host;
        link.setInboundHandler(this::accept);
        heartbeat = new Thread(this::heartbeatLoop, "campfyre-mesh-heartbeat");
        heartbeat.setDaemon(true);
        heartbeat.start();
    }

    // ---- read access ----

    Collection<Peer> peers() { return List.copyOf(peers.values()); }

    Peer peer(String id) { return id == null ? null : peers.get(id); }

    boolean isUp(String id) { return id != null && peers.containsKey(id); }

    // ---- dialing ----

    /** Try to link with the peer at this address. Fire and forget on a thread of its own; failures
     *  back off. */
    void dial(InetSocketAddress address, String why) {
        // Leaving or closing stops new dials. So do addresses known to be our own.
        if (closed.get() || leaving || address == null || selfAddresses.contains(address)) return;
        // Already linked at this address, directly or through a relay recorded with that relay's
        // address.
        for (Peer p : peers.values()) if (p.address.equals(address)) return;
        long[] b = backoff.get(address);
        if (b != null && System.currentTimeMillis() < b[0]) return;
        // Only one dial per address at a time.
        if (!dialing.add(address)) return;
        // Same increment-then-undo pattern. The address also leaves dialing so a later call can
        // retry it.
        if (dialsInFlight.incrementAndGet() > MAX_DIALS_IN_FLIGHT) {
            // Too many dials at once: drop this one.
            dialsInFlight.decrementAndGet();
            dialing.remove(address);
            return;
        }
        Thread t = new Thread(() -> {
            boolean ok = false;
            try {
                ok = dialNow(address, why);
            } catch (Throwable t2) {
                host.log("Couldn't link to " + label(address) + " (" + why + "): " + t2.getMessage());
            } finally {
                dialing.remove(address);
                dialsInFlight.decrementAndGet();
                if (ok) {
                    backoff.remove(address);
                } else {
                    long[] prev = backoff.get(address);
                    int failures = prev == null ? 1 : (int) prev[1] + 1;
                    // Doubling backoff capped at the sixth step. Failures 1..5 wait 2, 4, 8, 16,
                    // 32 s. The sixth and later failures compute 64 s, which the cap turns into 60
                    // s.
                    long wait = Math.min(MAX_BACKOFF_MS,
                            MIN_BACKOFF_MS << Math.min(failures - 1, 5));
                    backoff.put(address, new long[] { System.currentTimeMillis() + wait, failures });
                }
            }
        }, "campfyre-mesh-dial");
        t.setDaemon(true);
        t.start();
    }

    private boolean dialNow(InetSocketAddress address, String why) throws IOException {
        if (unreachableForTest.contains(address)) return false;
        CampfyreUdpLink.Session session = link.punchTo(
                address.getAddress().getHostAddress(), address.getPort(), PUNCH_MS);
        if (session == null) return false;
        // If claimForService reports false, this dial opens no channel but still counts as a
        // success, so the address's backoff is cleared.
        if (!session.claimForService()) return true;
        CampfyreSecureChannel ch;
        try {
            ch = CampfyreSecureChannel.open(session.getInputStream(), session.getOutputStream(),
                    session, host.groupKey(), HANDSHAKE_MS);
        } catch (IOException e) {
            host.log("Link to " + label(address) + " refused (" + why + "): " + e.getMessage());
            return false;
        }
        Hello theirs = exchangeHello(ch, SVC_CONTROL, null);
        if (theirs == null) return false; // wrong group / wrong protocol — not one of ours
        register(theirs, ch, address, host.selfId(), null);
        return true;
    }

    private void accept(CampfyreUdpLink.Session session) {
        if (closed.get() || leaving || !session.claimForService()) return;
        InetSocketAddress from = session.remoteAddress();
        if (unreachableForTest.contains(from)) { session.close(); return; }
        CampfyreSecureChannel ch;
        try {
            ch = CampfyreSecureChannel.open(session.getInputStream(), session.getOutputStream(),
                    session, host.groupKey(), HANDSHAKE_MS);
        } catch (IOException e) {
            // Only a version mismatch is logged. Other handshake failures stay silent.
            if (e instanceof CampfyreSecureChannel.VersionMismatch)
                host.log("Link from " + label(from) + ": " + e.getMessage());
            return; // a stranger or noise — the handshake fails silently
        }
        Hello theirs;
        try {
            theirs = exchangeHello(ch, null, null);
        } catch (IOException e) {
            ch.close();
            return;
        }
        // exchangeHello already closed the channel when it returned null.
        if (theirs == null) return;
        if (SVC_RELAY.equals(theirs.svc())) {
            // Two hello forms of the same service:
            //   "to": the peer asks us to pass its link on to that member;
            //   "from": a neighbor passes on a link from that member to us.
            String to = str(theirs.raw().get("to"));
            String relayedFrom = str(theirs.raw().get("from"));
            if (to != null) relayOnward(theirs, ch, to);
            else if (relayedFrom != null) acceptRelayed(theirs, ch, from, relayedFrom);
            else ch.close();
            return;
        }
        dispatch(theirs, ch, from, null);
    }

    /** A stream for one of OUR services, from the direct listener (via = null) or through a relay
     *  (via = the relaying peer): one service table for both. */
    private void dispatch(Hello theirs, CampfyreSecureChannel ch, InetSocketAddress from, String via) {
        if (SVC_CONTROL.equals(theirs.svc())) {
            register(theirs, ch, from, theirs.id(), via);
        } else if (SVC_SYNC.equals(theirs.svc())) {
            serveSync(theirs.id(), ch);
        } else if (SVC_RELAY.equals(theirs.svc())) {
            ch.close(); // relays don't nest
        } else {
            try {
                host.service(theirs.id(), theirs.svc(), ch, theirs.raw());
            } catch (Throwable t) {
                host.log("Serving " + theirs.svc() + " to " + theirs.name() + " failed: " + t);
                ch.close();
            }
        }
    }

    /** We were asked to pass a link on to one of our direct neighbors: open a relay stream to them
     *  and copy bytes both ways. The inner channel is encrypted end to end. */
    private void relayOnward(Hello asker, CampfyreSecureChannel fromAsker, String targetId) {
        Peer target = peers.get(targetId);
        // Only a live direct neighbor can be a relay target. The asker and ourselves are excluded.
        if (target == null || target.via != null
                || targetId.equals(asker.id()) || targetId.equals(host.selfId())) {
            fromAsker.close(); // not a direct neighbor
            return;
        }
        // Increment first, then check. An over-limit increment is undone at once, so the count
        // never stays above MAX_RELAYED.
        if (relayed.incrementAndGet() > MAX_RELAYED) { // excess work sheds, it never queues
            relayed.decrementAndGet();
            fromAsker.close();
            return;
        }
        CampfyreSecureChannel toTarget;
        try {
            toTarget = openDirect(target, SVC_RELAY, HANDSHAKE_MS, Map.of("from", asker.id()));
        } catch (IOException e) {
            toTarget = null;
        }
        if (toTarget == null) {
            relayed.decrementAndGet();
            fromAsker.close();
            return;
        }
        host.log("Passing " + asker.name() + "'s link to " + target.name
                + " along (encrypted end to end, we can't read it).");
        CampfyreSecureChannel a = fromAsker, b = toTarget;
        AtomicInteger open = new AtomicInteger(2);
        // Runs once per pipe direction, so twice per pair. The relay slot is freed only when both
        // directions have ended. Closing both channels on the first end makes the other
        // direction's read end too.
        Runnable finished = () -> {
            if (open.decrementAndGet() == 0) relayed.decrementAndGet();
            a.close();
            b.close();
        };
        pipe(a, b, finished, "campfyre-mesh-relay-a");
        pipe(b, a, finished, "campfyre-mesh-relay-b");
    }

    /** One-way byte copy; a broken end takes the whole relayed pair with it. */
    private static void pipe(CampfyreSecureChannel from, CampfyreSecureChannel to, Runnable finished,
                             String name) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[16 * 1024];
            try {
                InputStream in = from.in();
                OutputStream out = to.out();
                int n;
                while ((n = in.read(buf)) >= 0) {
                    // A zero-byte read carries nothing to copy.
                    if (n == 0) continue;
                    out.write(buf, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) {
                // a direction ending is a link ending
            } finally {
                finished.run();
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    /** A link passed on to us by a relay: the inner hello must come from the member the relay named. */
    private void acceptRelayed(Hello relay, CampfyreSecureChannel outer, InetSocketAddress relayAddress,
                               String fromId) {
        CampfyreSecureChannel inner;
        Hello theirs;
        try {
            // The inner handshake runs over the outer channel's streams, so the relay carries only
            // the inner channel's sealed bytes.
            inner = CampfyreSecureChannel.open(outer.in(), outer.out(), outer, host.groupKey(), HANDSHAKE_MS);
            theirs = exchangeHello(inner, null, null);
        } catch (IOException e) {
            outer.close();
            return;
        }
        if (theirs == null) return;
        // The inner hello, which the relay cannot forge, must match the member the relay said it
        // was passing on.
        if (!theirs.id().equals(fromId)) {
            inner.close();
            return;
        }
        dispatch(theirs, inner, relayAddress, relay.id());
    }

    /** A relayed stream: our end of the inner channel, and the verified hello of whoever answered. */
    @Environment(EnvType.CLIENT)
    private record Opened(CampfyreSecureChannel ch, Hello hello) {}

    /** Open a service stream THROUGH a direct neighbor to another member: a fresh handshaken inner
     *  channel inside a relay stream. Null: the relay could not deliver; throws: someone else
     *  answered. */
    private Opened openRelayed(Peer via, String targetId, String svc, long timeoutMs) throws IOException {
        CampfyreSecureChannel outer = openDirect(via, SVC_RELAY, timeoutMs, Map.of("to", targetId));
        if (outer == null) return null;
        CampfyreSecureChannel inner = CampfyreSecureChannel.open(
                outer.in(), outer.out(), outer, host.groupKey(), HANDSHAKE_MS);
        Hello theirs = exchangeHello(inner, svc, null);
        if (theirs == null) return null;
        // The relay delivered the stream, but the verified inner hello belongs to another member.
        if (!theirs.id().equals(targetId)) {
            inner.close();
            throw new IOException("the relayed stream to " + targetId + " was answered by someone else");
        }
        return new Opened(inner, theirs);
    }

    /** Link with a member through a direct neighbor that hears from them. Fire and forget; backed
     *  off per member. */
    void dialVia(String targetId) {
        if (closed.get() || leaving || targetId == null || targetId.equals(host.selfId())
                || isUp(targetId)) return;
        long[] b = relayBackoff.get(targetId);
        if (b != null && System.currentTimeMillis() < b[0]) return;
        if (!relayDialing.add(targetId)) return;
        Thread t = new Thread(() -> {
            boolean ok = false;
            try {
                for (Peer via : relayCandidates(targetId)) {
                    Opened opened = openRelayed(via, targetId, SVC_CONTROL, HANDSHAKE_MS);
                    if (opened == null) continue;
                    // A relayed link records the relay's address and id, with ourselves as the
                    // opener.
                    register(opened.hello(), opened.ch(), via.address, host.selfId(), via.id);
                    // register may close the new link when an existing one outranks it. Success is
                    // judged by whether the member is up, not by register returning.
                    ok = isUp(targetId);
                    if (ok) break;
                }
            } catch (Throwable t2) {
                host.log("Couldn't link to " + targetId + " through a friend: " + t2.getMessage());
            } finally {
                relayDialing.remove(targetId);
                if (ok) {
                    relayBackoff.remove(targetId);
                } else {
                    long[] prev = relayBackoff.get(targetId);
                    int failures = prev == null ? 1 : (int) prev[1] + 1;
                    // Same schedule as direct dials (2, 4, 8, 16, 32, then 60 s), but keyed by
                    // member id instead of address.
                    long wait = Math.min(MAX_BACKOFF_MS, MIN_BACKOFF_MS << Math.min(failures - 1, 5));
                    relayBackoff.put(targetId, new long[] { System.currentTimeMillis() + wait, failures });
                }
            }
        }, "campfyre-mesh-relay-dial");
        t.setDaemon(true);
        t.start();
    }

    /** Live direct neighbors that recently heard from the target, in random order. */
    private List<Peer> relayCandidates(String targetId) {
        List<Peer> out = new ArrayList<>();
        for (Peer p : peers.values()) {
            if (p.via == null && !p.down && !p.suspect()) {
                long ago = p.hearsFromMs(targetId);
                // Only a neighbor that heard the target within the last 3 s qualifies. An
                // unreported member (-1) never qualifies.
                if (ago >= 0 && ago < SUSPECT_MS) out.add(p);
            }
        }
        Collections.shuffle(out); // spread load across equal candidates
        return out;
    }

    /** The heartbeat's relay sweep: for every member a direct neighbor hears that we have no link
     *  to, note since when, and once that has lasted {@link #RELAY_AFTER_MS}, dial through a relay. */
    private void relayWhereDirectFailed() {
        long now = System.currentTimeMillis();
        Set<String> seen = new HashSet<>();
        for (Peer p : peers.values()) {
            if (p.via != null) continue;
            for (Map.Entry<String, Object> e : p.hears.entrySet()) {
                String id = e.getKey();
                if (id.equals(host.selfId()) || peers.containsKey(id)
                        || !(e.getValue() instanceof Long ago) || ago < 0
                        || ago >= SUSPECT_MS)
                    continue;
                seen.add(id);
                // computeIfAbsent keeps the first sighting. A later heartbeat does not reset the
                // clock.
                long first = heardOfAtMs.computeIfAbsent(id, k -> now);
                // Seen first at t, the member is dialed through a relay on the first heartbeat at
                // or after t + 5000 ms. dialVia's own backoff stops this from dialing every second
                // after that.
                if (now - first >= RELAY_AFTER_MS) dialVia(id);
            }
        }
        // Dropping entries not seen this round restarts the 5 s wait if the member reappears
        // later.
        heardOfAtMs.keySet().retainAll(seen); // forget members we now reach or nobody hears
    }

    // ---- handshake ----

    /** Exchanges hellos on a fresh channel. {@code svcForSend} null = listener side (read the
     *  dialer's hello first, then answer with its svc). Returns the verified peer hello or null
     *  (wrong group, protocol we don't speak, or undecodable). */
    private Hello exchangeHello(CampfyreSecureChannel ch, String svcForSend,
                                Map<String, Object> extra) throws IOException {
        DataInputStream in = new DataInputStream(ch.in());
        DataOutputStream out = new DataOutputStream(ch.out());
        // The dialer speaks first with its chosen service. The listener reads that hello, then
        // answers with the same svc.
        if (svcForSend != null) writeFrame(out, helloFrame(ch, svcForSend, extra));
        Map<String, Object> raw = readFrameWithin(in, ch, HANDSHAKE_MS);
        Hello theirs = verifyHello(ch, raw);
        if (theirs == null) {
            ch.close();
            return null;
        }
        if (svcForSend == null) writeFrame(out, helloFrame(ch, theirs.svc(), null));
        return theirs;
    }

    private Map<String, Object> helloFrame(CampfyreSecureChannel ch, String svc,
                                           Map<String, Object> extra) throws IOException {
        Map<String, Object> hello = new LinkedHashMap<>();
        if (extra != null) hello.putAll(extra);
        hello.put("t", "hello");
        hello.put("v", (long) PROTOCOL);
        hello.put("svc", svc);
        hello.put("id", host.selfId());
        hello.put("name", host.selfName());
        try {
            KeyPair identity = host.identity();
            hello.put("pub", CampfyreCrypto.rawEd25519PublicKey(identity.getPublic()));
            hello.put("sig", CampfyreCrypto.sign(identity.getPrivate(),
                    helloTranscript(ch, svc, host.selfId())));
        } catch (GeneralSecurityException e) {
            throw new IOException("can't sign our hello: " + e.getMessage(), e);
        }
        if (SVC_CONTROL.equals(svc)) {
            hello.put("st", host.localStatus());
            hello.put("dg", logDigest());
        }
        return hello;
    }

    /** What a hello signs: a context string, group, service, player id, and this channel's binding,
     *  so a signature is only valid on this channel. */
    private byte[] helloTranscript(CampfyreSecureChannel ch, String svc, String playerId) {
        byte[] gid = host.groupId().getBytes(StandardCharsets.UTF_8);
        byte[] s = svc.getBytes(StandardCharsets.UTF_8);
        byte[] id = playerId.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A zero byte follows each part so adjacent fields don't run together. The channel binding
        // comes last, so a signed hello replayed onto another channel fails verification.
        for (byte[] part : new byte[][] { HELLO_CONTEXT, gid, s, id }) {
            out.writeBytes(part);
            out.write(0);
        }
        out.writeBytes(ch.binding());
        return out.toByteArray();
    }

    private static final byte[] HELLO_CONTEXT =
            "campfyre-mesh-hello".getBytes(StandardCharsets.UTF_8);

    private Hello verifyHello(CampfyreSecureChannel ch, Map<String, Object> raw) {
        try {
            if (!"hello".equals(str(raw.get("t")))) return null;
            // Only the exact PROTOCOL number is accepted. Anything else, including a missing v, is
            // refused.
            if (!(raw.get("v") instanceof Long v) || v != PROTOCOL) {
                host.log("A friend's Campfyre speaks mesh version " + raw.get("v")
                        + " - one of you needs to update.");
                return null;
            }
            String id = str(raw.get("id"));
            String name = str(raw.get("name"));
            String svc = str(raw.get("svc"));
            byte[] pub = Bencode.asBytes(raw.get("pub"), "pub");
            byte[] sig = Bencode.asBytes(raw.get("sig"), "sig");
            // A raw Ed25519 public key is exactly 32 bytes.
            if (id == null || id.isBlank() || svc == null || pub.length != 32) return null;
            // Our own id is never a peer. Only our own control hello, from a dial that reached
            // us, goes on, to register's hairpin branch, which records the address.
            if (id.equals(host.selfId()) && !SVC_CONTROL.equals(svc)) return null;
            if (!CampfyreCrypto.verify(CampfyreCrypto.ed25519PublicKeyFromRaw(pub),
                    helloTranscript(ch, svc, id), sig)) return null;
            // A known id must bring the key pinned for it.
            byte[] pinned = host.pinnedIdentity(id);
            // Unpinned ids are accepted with whatever key they bring. Only a pinned id is held to
            // its key.
            if (pinned != null && !Arrays.equals(pinned, pub)) {
                host.log("Someone holding the invite claimed to be " + name
                        + " with a different key - refused.");
                return null;
            }
            return new Hello(id, name == null ? id : name, pub, svc, raw);
        } catch (Exception e) {
            return null;
        }
    }

    private void register(Hello theirs, CampfyreSecureChannel ch, InetSocketAddress address,
                          String openerId, String via) {
        if (theirs.id().equals(host.selfId())) {
            // Hairpin: we dialed ourselves. This address is us — never dial it again.
            // A relayed link says nothing about that bare address.
            if (via == null) selfAddresses.add(address);
            ch.close();
            return;
        }
        Peer fresh = new Peer(theirs.id(), theirs.name(), theirs.pub(), address, openerId, ch, via);
        // A control hello carries the first status and digest, so they are known before the first
        // heartbeat.
        if (theirs.raw().get("st") instanceof Map<?, ?> st) fresh.status = castMap(st);
        if (theirs.raw().get("dg") instanceof byte[] dg)
            fresh.logDigest = new String(dg, StandardCharsets.UTF_8);

        Peer replaced;
        synchronized (peers) {
            Peer existing = peers.get(theirs.id());
            if (existing != null && !existing.down) {
                // Two links to the same member: keep exactly one. A direct one outranks a relayed
                // one, and among equals both sides agree on the survivor by opener id.
                boolean keepExisting = (existing.via == null) != (via == null)
                        ? existing.via == null
                        : !existing.openerId.equals(openerId)
                                && existing.openerId.compareTo(openerId) < 0;
                // Both ends must pick the same survivor without talking. A direct link always
                // beats a relayed one. Between two links of the same kind, the existing one is
                // kept only when its opener id is different and sorts lower. For example, with
                // existing opener "a" and new opener "b", both sides keep the "a" link and close
                // the "b" one. When the opener ids are equal, the new link wins.
                if (keepExisting) {
                    ch.close();
                    return;
                }
            }
            replaced = existing;
            peers.put(theirs.id(), fresh);
        }
        if (replaced != null) {
            // Marking it down after it has left the map means its own reader's markDown sees it is
            // no longer current and reports nothing. A relink never fires peerDown.
            replaced.down = true;
            // Its reader is likely blocked in a read: close asynchronously rather than wait here.
            closeInBackground(replaced.control);
        }
        // A direct link proves the address works. A relayed link says nothing about the relay's
        // address.
        if (via == null) backoff.remove(address); // direct evidence: stop backing off this address
        Thread reader = new Thread(() -> readLoop(fresh),
                "campfyre-mesh-" + safeName(fresh.name));
        reader.setDaemon(true);
        reader.start();
        Thread writer = new Thread(() -> writeLoop(fresh),
                "campfyre-mesh-out-" + safeName(fresh.name));
        writer.setDaemon(true);
        writer.start();

        host.log("Linked with " + fresh.name + (via == null
                ? " (" + label(address) + ")."
                : " through " + (peers.get(via) != null ? peers.get(via).name : via)
                        + " - no direct way between us."));
        // peerUp fires only for a new member, never for a replacement link.
        if (replaced == null) host.peerUp(fresh); // a relink is not a new member
        introduce(fresh);
        maybeSync(fresh);
    }

    // ---- per-peer loops ----

    private void readLoop(Peer peer) {
        DataInputStream in = new DataInputStream(peer.control.in());
        String reason = "link lost";
        try {
            while (!closed.get() && !peer.down) {
                Map<String, Object> frame = readFrame(in);
                // Any frame, not only status, counts as hearing from the peer.
                peer.lastHeardMs = System.currentTimeMillis();
                String type = str(frame.get("t"));
                if (type == null) continue;
                switch (type) {
                    case "status" -> {
                        if (frame.get("st") instanceof Map<?, ?> st) peer.status = castMap(st);
                        if (frame.get("hears") instanceof Map<?, ?> h) peer.hears = castMap(h);
                        if (frame.get("dg") instanceof byte[] dg)
                            peer.logDigest = new String(dg, StandardCharsets.UTF_8);
                        maybeSync(peer);
                    }
                    case "events" -> receiveEvents(peer, frame);
                    case "intro" -> receiveIntro(frame);
                    case "bye" -> {
                        reason = "said goodbye" + (frame.get("why") instanceof byte[] w
                                ? " (" + new String(w, StandardCharsets.UTF_8) + ")" : "");
                        // Returning runs markDown with a reason that starts "said goodbye", which
                        // is reported without grace.
                        return;
                    }
                    default -> host.frame(peer, type, frame);
                }
            }
        } catch (IOException e) {
            // A read failure caused by our own shutdown of this peer keeps the earlier reason.
            reason = peer.down ? reason : "link lost: " + e.getMessage();
        } catch (Throwable t) {
            reason = "bad frame: " + t;
        } finally {
            markDown(peer, reason);
        }
    }

    private void writeLoop(Peer peer) {
        try {
            while (!peer.down) {
                Map<String, Object> frame = peer.outbox.take();
                // Compared by identity. A frame that merely equals the sentinel's content is still
                // written.
                if (frame == STOP_WRITER) return;
                writeFrame(peer.out, frame);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            markDown(peer, "couldn't send: " + e.getMessage());
        }
    }

    private void markDown(Peer peer, String reason) {
        boolean wasCurrent;
        synchronized (peers) {
            // Only the peer object still in the map is removed. A stale, replaced link must not
            // evict its successor.
            wasCurrent = peers.get(peer.id) == peer;
            if (wasCurrent) peers.remove(peer.id);
        }
        boolean first = !peer.down;
        peer.down = true;
        // Clear first so the stop sentinel fits in the bounded outbox.
        peer.outbox.clear();
        peer.outbox.offer(STOP_WRITER);
        // A silent peer's channel is abandoned; any other is closed off this thread.
        if (reason.startsWith("silent")) {
            peer.control.abandon(reason);
        } else {
            closeInBackground(peer.control);
        }

        if (wasCurrent && first) {
            // A goodbye or a timeout is a real departure and is reported at once. Any other loss
            // waits for a relink first.
            boolean isFinal = reason.startsWith("said goodbye") || reason.startsWith("silent");
            if (!isFinal && !closed.get()) {
                // Give a replacement link a moment to register before reporting the peer down.
                Thread t = new Thread(() -> {
                    try { Thread.sleep(RELINK_GRACE_MS); } catch (InterruptedException e) { return; }
                    Peer current = peers.get(peer.id);
                    // A non-down peer under this id means a new link registered during the grace,
                    // so no departure is reported.
                    if (current != null && !current.down) return; // relinked — not a departure
                    reportDown(peer, reason);
                }, "campfyre-mesh-down-grace");
                t.setDaemon(true);
                t.start();
                return;
            }
            reportDown(peer, reason);
        }
    }

    private static void closeInBackground(CampfyreSecureChannel ch) {
        Thread t = new Thread(ch::close, "campfyre-mesh-close");
        t.setDaemon(true);
        t.start();
    }

    private void reportDown(Peer peer, String reason) {
        host.log("Lost the link with " + peer.name
                + (peer.via == null ? "" : " (through " + peer.via + ")") + " - " + reason + ".");
        host.peerDown(peer, reason);
    }

    // ---- heartbeat + failure detection ----

    private void heartbeatLoop() {
        while (!closed.get()) {
            try {
                Thread.sleep(HEARTBEAT_MS);
            } catch (InterruptedException e) {
                return; // close()
            }
            try {
                Map<String, Object> frame = statusFrame();
                for (Peer p : peers.values()) {
                    // Silence over 10 s ends the link here on the heartbeat thread. Every other
                    // peer gets the same status frame object built once this tick.
                    if (p.silentForMs() > DEAD_MS) markDown(p, "silent for "
                            + p.silentForMs() / 1000 + " s");
                    else send(p, frame);
                }
                relayWhereDirectFailed();
            } catch (Throwable t) {
                host.log("Mesh heartbeat: " + t);
            }
        }
    }

    private Map<String, Object> statusFrame() {
        Map<String, Object> hears = new HashMap<>();
        // Each value is milliseconds since we last heard that peer, measured on our clock. For
        // example, 400 means 400 ms ago. Receivers read it back through hearsFromMs.
        for (Peer p : peers.values()) hears.put(p.id, p.silentForMs()); // their last word, in our clock
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("t", "status");
        frame.put("st", host.localStatus());
        frame.put("dg", logDigest());
        frame.put("hears", hears);
        return frame;
    }

    // ---- sends ----

    /** Best-effort, bounded queue (a peer that can't keep up loses frames — status is resent every
     *  second and the log syncs on digest mismatch). */
    boolean send(Peer peer, Map<String, Object> frame) {
        if (peer == null || peer.down) return false;
        // offer never blocks. It returns false once 256 frames are queued.
        return peer.outbox.offer(frame);
    }

    /** To every live link. */
    int broadcast(Map<String, Object> frame) {
        int n = 0;
        for (Peer p : peers.values()) if (send(p, frame)) n++;
        return n;
    }

    /** Send our status to everyone now rather than at the next heartbeat. */
    void nudge() {
        if (closed.get()) return;
        broadcast(statusFrame());
    }

    /** The event fast path: fresh events to every link. */
    int pushEvents(List<CampfyreGossipLog.GroupEvent> events) {
        if (events.isEmpty()) return 0;
        return broadcast(eventsFrame(events));
    }

    private static Map<String, Object> eventsFrame(List<CampfyreGossipLog.GroupEvent> events) {
        List<Object> encoded = new ArrayList<>();
        for (CampfyreGossipLog.GroupEvent e : events) encoded.add(CampfyreGossipLog.encode(e));
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("t", "events");
        frame.put("evs", encoded);
        return frame;
    }

    private void receiveEvents(Peer from, Map<String, Object> frame) {
        List<CampfyreGossipLog.GroupEvent> fresh = new ArrayList<>();
        for (Object o : Bencode.asList(frame.get("evs"), "evs")) {
            try {
                CampfyreGossipLog.GroupEvent e = CampfyreGossipLog.decode(Bencode.asBytes(o, "ev"));
                // addIfValid is true only for events new to our log. Forwarding only those lets a
                // flood of events die out instead of echoing around the mesh.
                if (host.log().addIfValid(e)) fresh.add(e);
            } catch (RuntimeException ignored) {
                // one bad event doesn't spoil the rest of the batch
            }
        }
        if (fresh.isEmpty()) return;
        host.logChanged(from.id);
        // Forward the new events to every other link.
        Map<String, Object> forward = eventsFrame(fresh);
        // The sender already has these events.
        for (Peer p : peers.values()) if (p != from) send(p, forward);
    }

    // ---- introductions ----

    private void introduce(Peer fresh) {
        for (Peer other : peers.values()) {
            if (other == fresh) continue;
            // Only direct links are introduced: a relayed peer's address is its relay's.
            if (fresh.via == null) send(other, introFrame(fresh));
            // Relayed neighbors are not introduced to the fresh peer, for the same reason.
            if (other.via == null) send(fresh, introFrame(other));
        }
    }

    private static Map<String, Object> introFrame(Peer about) {
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("t", "intro");
        frame.put("id", about.id);
        frame.put("a", about.address.getAddress().getHostAddress() + ":" + about.address.getPort());
        return frame;
    }

    private void receiveIntro(Map<String, Object> frame) {
        String id = str(frame.get("id"));
        String a = str(frame.get("a"));
        // Already-linked members and our own id are not dialed again.
        if (id == null || a == null || id.equals(host.selfId()) || isUp(id)) return;
        InetSocketAddress address = parse(a);
        if (address != null) dial(address, "introduced");
    }

    // ---- gossip-log sync as a service (spawned on digest mismatch) ----

    private void maybeSync(Peer peer) {
        String ours = logDigest();
        // An empty digest means the peer hasn't reported one. Matching digests need no sync.
        if (peer.logDigest.isEmpty() || peer.logDigest.equals(ours)) return;
        // At most one sync per pair every 5 s while the digests keep disagreeing.
        if (System.currentTimeMillis() - peer.lastSyncMs < SYNC_AGAIN_MS) return;
        // Only one sync per peer at a time. The flag is cleared in the finally block below.
        if (!peer.syncing.compareAndSet(false, true)) return;
        // Set before the thread starts, so a status frame arriving meanwhile is already
        // rate-limited.
        peer.lastSyncMs = System.currentTimeMillis();
        Thread t = new Thread(() -> {
            try (CampfyreSecureChannel ch = openService(peer.id, SVC_SYNC, HANDSHAKE_MS)) {
                if (ch == null) return;
                int before = host.log().size();
                CampfyreGossipSync.syncOnce(ch.in(), ch.out(), host.log());
                if (host.log().size() != before) host.logChanged(null);
            } catch (IOException e) {
                host.log("Log sync with " + peer.name + " failed: " + e.getMessage());
            } finally {
                peer.syncing.set(false);
            }
        }, "campfyre-mesh-sync");
        t.setDaemon(true);
        t.start();
    }

    private void serveSync(String peerId, CampfyreSecureChannel ch) {
        try (ch) { // closed on return
            int before = host.log().size();
            CampfyreGossipSync.syncOnce(ch.in(), ch.out(), host.log());
            if (host.log().size() != before) host.logChanged(peerId);
        } catch (IOException e) {
            host.log("Log sync asked for by a friend failed: " + e.getMessage());
        }
    }

    /** Digest of every event hash we hold (truncated SHA-256 hex): log divergence shows up here.
     *  Cached against the log's size, which only grows. One caller at a time, so the digest and
     *  size cached always belong together. */
    synchronized String logDigest() {
        CampfyreGossipLog log = host.log();
        int size = log.size();
        // Valid only because the log never shrinks. A size change always means new hashes.
        if (size == cachedDigestSize) return cachedDigest;
        List<String> hashes = new ArrayList<>(log.knownHashes());
        hashes.sort(null);
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (String h : hashes) sha.update(h.getBytes(StandardCharsets.US_ASCII));
            byte[] d = sha.digest();
            StringBuilder sb = new StringBuilder();
            // The first 8 digest bytes, giving 16 hex characters.
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i]));
            cachedDigest = sb.toString();
            cachedDigestSize = size;
            return cachedDigest;
        } catch (GeneralSecurityException e) {
            // The cache is left untouched, so the next call tries again.
            return ""; // don't cache a lie
        }
    }

    /** Open an ADDITIONAL short-lived service stream to a peer (the control stream stays up),
     *  directly or through the peer's relay. Null = peer unknown, no usable relay, or the stream
     *  failed its handshake. */
    CampfyreSecureChannel openService(String peerId, String svc, long timeoutMs) throws IOException {
        Peer peer = peers.get(peerId);
        if (peer == null) return null;
        if (peer.via != null) {
            Peer via = peers.get(peer.via);
            // The relay must itself be a direct neighbor, because relays don't nest.
            if (via != null && via.via == null) {
                Opened opened = openRelayed(via, peerId, svc, timeoutMs);
                return opened == null ? null : opened.ch();
            }
            return null;
        }
        return openDirect(peer, svc, timeoutMs, null);
    }

    private CampfyreSecureChannel openDirect(Peer peer, String svc, long timeoutMs,
                                             Map<String, Object> extra) throws IOException {
        CampfyreUdpLink.Session stream = link.openStream(peer.address, timeoutMs);
        if (stream == null) return null;
        // The claim result is ignored here. This is a fresh stream we opened ourselves.
        stream.claimForService();
        CampfyreSecureChannel ch = CampfyreSecureChannel.open(stream.getInputStream(),
                stream.getOutputStream(), stream, host.groupKey(), HANDSHAKE_MS);
        Hello theirs = exchangeHello(ch, svc, extra);
        if (theirs == null) return null;
        // A verified hello from a different member means the address now leads elsewhere.
        if (!theirs.id().equals(peer.id)) {
            ch.close();
            throw new IOException("the stream to " + peer.name + " was answered by someone else");
        }
        return ch;
    }

    // ---- lifecycle ----

    boolean isLeaving() { return leaving; }

    /** Graceful departure: goodbye to everyone (best-effort), stop linking, and give the outboxes
     *  at most {@code maxWaitMs} to drain. */
    void sayGoodbye(String why, long maxWaitMs) {
        // Set first so accept and dial refuse new links while goodbyes go out.
        leaving = true;
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("t", "bye");
        frame.put("why", why);
        broadcast(frame);
        long deadline = System.currentTimeMillis() + maxWaitMs;
        while (System.currentTimeMillis() < deadline) {
            boolean drained = true;
            // Waits only for queues to empty. A frame taken by a writer may still be in flight.
            for (Peer p : peers.values()) if (!p.outbox.isEmpty()) drained = false;
            if (drained) break;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Hard stop: close every link. Idempotent. */
    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        heartbeat.interrupt();
        for (Peer p : peers.values()) {
            // down is set first, so a writer whose full outbox can't take the sentinel still stops
            // after its next frame.
            p.down = true;
            p.outbox.offer(STOP_WRITER);
            closeInBackground(p.control);
        }
        peers.clear();
        // Inbound sessions stop reaching accept once the mesh is closed.
        link.setInboundHandler(null);
    }

    // ---- framing (u32 length prefix + bencode) ----

    private static void writeFrame(DataOutputStream out, Map<String, Object> frame) throws IOException {
        byte[] bytes = Bencode.encode(frame);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    private static Map<String, Object> readFrame(DataInputStream in) throws IOException {
        int len = in.readInt();
        // Zero, negative or over 1 MiB (1,048,576 bytes) lengths fail the link instead of
        // allocating.
        if (len <= 0 || len > MAX_FRAME) throw new IOException("frame of " + len + " bytes");
        byte[] bytes = new byte[len];
        in.readFully(bytes);
        try {
            return Bencode.asMap(Bencode.decode(bytes), "frame");
        } catch (RuntimeException e) {
            throw new IOException("unreadable frame: " + e.getMessage());
        }
    }

    /** First-frame read with a watchdog that closes the stream on timeout — a connector that sends
     *  nothing must not pin our thread. */
    private static Map<String, Object> readFrameWithin(DataInputStream in, Closeable onTimeout,
                                                       long ms) throws IOException {
        AtomicBoolean done = new AtomicBoolean();
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                return;
            }
            // Closing the stream is the only way to unblock the read thread.
            if (!done.get()) {
                try {
                    onTimeout.close();
                } catch (IOException ignored) {
                }
            }
        }, "campfyre-mesh-hello-timeout");
        watchdog.setDaemon(true);
        watchdog.start();
        try {
            return readFrame(in);
        } finally {
            done.set(true);
            // Stops the sleeping watchdog so each handshake doesn't leave a thread behind.
            watchdog.interrupt(); // dead watchdogs must not linger per handshake
        }
    }

    private static Map<String, Object> castMap(Map<?, ?> m) {
        @SuppressWarnings("unchecked")
        Map<String, Object> r = (Map<String, Object>) m; // Bencode always decodes string-keyed maps
        return r;
    }

    /**
     * Bencode strings arrive as byte[] and are read as UTF-8. Any other type reads as null.
     */
    static String str(Object o) {
        if (o instanceof byte[] b) return new String(b, StandardCharsets.UTF_8);
        if (o instanceof String s) return s;
        return null;
    }

    static InetSocketAddress parse(String hostPort) {
        // The last colon splits host from port, so a bare IPv6 host works. For example,
        // "fe80::1:25565" gives host "fe80::1" and port 25565. No colon, or an empty host, is
        // rejected.
        int colon = hostPort.lastIndexOf(':');
        if (colon <= 0) return null;
        try {
            int port = Integer.parseInt(hostPort.substring(colon + 1));
            // Only ports 1 through 65535 are accepted.
            if (port <= 0 || port > 65535) return null;
            return new InetSocketAddress(InetAddress.getByName(hostPort.substring(0, colon)), port);
        } catch (Exception e) {
            return null;
        }
    }

    static String label(InetSocketAddress a) {
        return a == null ? "?" : a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    private static String safeName(String name) {
        // Only ASCII letters, digits, underscore and hyphen stay in the thread name. For example,
        // "Camp Fire!" becomes "CampFire".
        return name == null ? "peer" : name.replaceAll("[^A-Za-z0-9_-]", "");
    }
}
