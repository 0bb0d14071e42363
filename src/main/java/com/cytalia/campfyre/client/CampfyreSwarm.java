package com.cytalia.campfyre.client;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** One group's standing peer search on the DHT: a background loop that traverses toward the group's infohash, hands every peer it learns to the candidate callback, and keeps our own address announced among the closest nodes that gave us a token.
 *
 *  <p>Between traversals the loop re-asks the known closest nodes one by one, refreshing their tokens; when that frontier is empty, too old, or has gone silent, it traverses again. */
@Environment(EnvType.CLIENT)
final class CampfyreSwarm implements Closeable {

    /** Loop sleep while inside the fast window. */
    static final long FAST_TICK_MS = 1_000;

    /** Loop sleep once the fast window has passed. */
    static final long SLOW_TICK_MS = 4_000;

    /** Length of the fast window armed by {@link #start()} and {@link #hurry()}. */
    static final long FAST_WINDOW_MS = 120_000;

    /** Announce interval inside the eager window. */
    static final long EAGER_ANNOUNCE_MS = 10_000;

    /** Length of the eager announce window armed by {@link #start()} and {@link #hurry()}. */
    static final long EAGER_WINDOW_MS = 60_000;

    /** Announce interval once the eager window has passed. */
    static final long ROUTINE_ANNOUNCE_MS = 600_000;

    /** A frontier older than this is replaced by a fresh traversal. */
    static final long RETRAVERSE_MS = 300_000;

    /** The same address is not handed out again within this window. */
    static final long REPEAT_CANDIDATE_MS = 15_000;

    /** The group's DHT infohash: derived from the group key under its own HKDF salt and info string. */
    static byte[] infohashFor(String groupId) {
        byte[] groupKey = CampfyreCrypto.deriveGroupKey(groupId);
        // Salt and info are part of the derivation, so changing either moves the group to a
        // different infohash. The length 20 is what the constructor requires.
        return CampfyreCrypto.hkdfSha256(groupKey, "campfyre-swarm".getBytes(StandardCharsets.UTF_8),
                "v2".getBytes(StandardCharsets.UTF_8), 20);
    }

    private static final Duration LOOKUP_TIMEOUT = Duration.ofSeconds(10);

    private final CampfyreDht dht;
    private final byte[] infohash;
    private final Consumer<InetSocketAddress> onCandidate;
    private final Predicate<InetSocketAddress> isSelf;
    private final String label;

    /** The port written into announces; until {@link #announceDeclaredPort} is called every announce is implied-port. */
    private volatile int announcePort = 1;

    /**
     * Stays true until announceDeclaredPort, so the placeholder port 1 is only ever sent with
     * implied-port on.
     */
    private volatile boolean impliedPort = true;

    private final Object wake = new Object();
    private volatile boolean running;
    private volatile long fastUntilMs;
    /** Deadline of the eager announce window. */
    private volatile long eagerUntilMs;
    private volatile Thread thread;

    // loop-thread-only state below
    /** The closest nodes known to the infohash, each with the token from its most recent reply. */
    private final List<CampfyreDht.TokenNode> closest = new CopyOnWriteArrayList<>();

    /** Round-robin cursor over {@link #closest}: each watch tick re-asks the next node. */
    private int nextToAsk;
    private long lastTraversalMs;
    private long lastAnnounceMs;

    /** Consecutive failed re-asks; once it reaches the frontier's size the loop traverses again. */
    private int silentInARow;
    private final Map<InetSocketAddress, Long> lastHandedOut = new ConcurrentHashMap<>();

    /** When an announce last got an ack; 0 = never. */
    private volatile long announcedAtMs;
    private volatile int lastAnnounceAcks;

    /** Number of candidate addresses handed out over this swarm's lifetime. */
    private volatile int candidatesSeen;

    CampfyreSwarm(CampfyreDht dht, byte[] infohash,
                  Consumer<InetSocketAddress> onCandidate,
                  Predicate<InetSocketAddress> isSelf, String label) {
        if (infohash == null || infohash.length != 20) {
            throw new IllegalArgumentException("infohash must be 20 bytes");
        }
        this.dht = dht;
        // Copied so a caller mutating its array later cannot change the hash the loop searches and
        // announces under.
        this.infohash = infohash.clone();
        this.onCandidate = onCandidate;
        this.isSelf = isSelf;
        this.label = label;
    }

    /** Re-arm the fast and eager windows, force an announce on the next pass, and wake the loop. */
    void hurry() {
        long now = System.currentTimeMillis();
        fastUntilMs = now + FAST_WINDOW_MS;
        eagerUntilMs = now + EAGER_WINDOW_MS;
        // Zero makes "now - lastAnnounceMs >= announceEvery" true, so the next pass with a
        // non-empty frontier announces.
        lastAnnounceMs = 0;
        synchronized (wake) { wake.notifyAll(); }
    }

    void start() {
        // A second start while running is a no-op. After close, running is false and a new loop
        // thread is started. It waits for the loop from before the close, which may still be in
        // its pass, to end, so only one loop ever touches the loop-only state.
        if (running) {
            return;
        }
        running = true;
        long now = System.currentTimeMillis();
        fastUntilMs = now + FAST_WINDOW_MS;
        eagerUntilMs = now + EAGER_WINDOW_MS;
        Thread previous = thread;
        Thread t = new Thread(() -> {
            try {
                if (previous != null) previous.join();
            } catch (InterruptedException e) {
                return;
            }
            run();
        }, "campfyre-swarm");
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    @Override
    public void close() {
        running = false;
        // Notifying under the lock wakes a loop sleeping in wait, so it exits now instead of after
        // the rest of its tick.
        synchronized (wake) { wake.notifyAll(); }
    }

    /** Announce this real port from now on, with implied-port off. */
    void announceDeclaredPort(int port) {
        this.announcePort = port;
        this.impliedPort = false;
    }

    /** When the last acknowledged announce happened (0 = never). */
    long announcedAtMs() { return announcedAtMs; }

    /** Acks from the most recent announce. */
    int lastAnnounceAcks() { return lastAnnounceAcks; }

    /** Candidate addresses handed out over this swarm's lifetime. */
    int candidatesSeen() { return candidatesSeen; }

    private void run() {
        // A loop whose swarm was closed and started again ends: the newer thread is the loop now.
        while (running && thread == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            try {
                // Traverse when the frontier is empty, too old, or has gone silent; otherwise re-ask one node.
                if (closest.isEmpty() || now - lastTraversalMs > RETRAVERSE_MS || silentInARow >= closest.size()) {
                    traverse();
                } else {
                    watchOnce();
                }
                // The window check uses the pass's start time. The interval check re-reads the
                // clock because a traversal can take up to LOOKUP_TIMEOUT and a re-ask up to 6 s.
                long announceEvery = now < eagerUntilMs ? EAGER_ANNOUNCE_MS : ROUTINE_ANNOUNCE_MS;
                // Announces go only to frontier nodes, so with no frontier there is no one to
                // announce to.
                if (!closest.isEmpty() && System.currentTimeMillis() - lastAnnounceMs >= announceEvery) {
                    announce();
                }
            } catch (Throwable t) {
                System.out.println("[Campfyre] Swarm " + label + ": " + t);
            }
            long tick = System.currentTimeMillis() < fastUntilMs ? FAST_TICK_MS : SLOW_TICK_MS;
            synchronized (wake) {
                // Checked under the same lock close() notifies on. A close before this point is
                // seen here, and one after it finds the loop in wait, so the wake-up cannot be
                // lost.
                if (!running || thread != Thread.currentThread()) {
                    return;
                }
                try {
                    wake.wait(tick);
                } catch (InterruptedException e) {
                    // Restore the interrupt flag and end the thread.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** A full lookup toward the infohash; replaces the frontier when it found nodes with tokens. */
    private void traverse() {
        CampfyreDht.PeerLookupResult r = dht.lookupPeers(infohash, LOOKUP_TIMEOUT);
        // Stamped even when the lookup found nothing, so the age check measures from the last
        // attempt.
        lastTraversalMs = System.currentTimeMillis();
        silentInARow = 0;
        nextToAsk = 0;
        // An empty result keeps the previous frontier rather than wiping it, though the silence
        // count is still reset.
        if (!r.closestWithTokens().isEmpty()) {
            closest.clear();
            closest.addAll(r.closestWithTokens());
            // Announce to the new frontier right away.
            lastAnnounceMs = 0;
        }
        // Peers are handed out even when no node returned a token.
        handOut(r.peers());
    }

    /** Re-ask the next frontier node for peers; a reply refreshes its token, a failure counts as silence. */
    private void watchOnce() {
        // Modulo keeps the index in range after a traversal replaces the frontier with a list of
        // another size.
        int i = nextToAsk++ % closest.size();
        CampfyreDht.TokenNode node = closest.get(i);
        List<InetSocketAddress> peers = new ArrayList<>();
        try {
            // A reply later than 6 s ends in an exception and counts as silence like any other
            // failure.
            CampfyreDht.TokenNode fresh = dht.askForPeers(node.address(), infohash, peers).get(6, TimeUnit.SECONDS);
            silentInARow = 0;
            // A reply without a token keeps the node's previous token.
            if (fresh.token() != null) {
                closest.set(i, new CampfyreDht.TokenNode(node.address(), node.id(), fresh.token()));
            }
        } catch (Exception e) {
            silentInARow++;
        }
        // Whatever askForPeers placed in peers is handed out, even after a failure.
        handOut(peers);
    }

    /** Announce to every frontier node. */
    private void announce() {
        // A copy, so the announce and the logged count see one fixed list.
        List<CampfyreDht.TokenNode> targets = new ArrayList<>(closest);
        // The flag is read before the port: announceDeclaredPort sets the port first, so a false
        // flag always comes with the real port.
        boolean implied = impliedPort;
        int acks = dht.announceTo(targets, infohash, announcePort, implied);
        lastAnnounceMs = System.currentTimeMillis();
        lastAnnounceAcks = acks;
        if (acks > 0) {
            // Only the first acknowledged announce of the swarm is logged.
            if (announcedAtMs == 0) {
                System.out.println("[Campfyre] Swarm " + label + ": announced to " + acks + " of the "
                        + targets.size() + " closest nodes.");
            }
            announcedAtMs = lastAnnounceMs;
        } else {
            lastTraversalMs = 0; // no acks: traverse again on the next pass
        }
    }

    private void handOut(List<InetSocketAddress> peers) {
        long now = System.currentTimeMillis();
        for (InetSocketAddress peer : peers) {
            if (isSelf.test(peer)) {
                continue;
            }
            Long last = lastHandedOut.get(peer);
            // Example: an address handed out at t = 0 is skipped until t = 15 s, then handed out
            // again.
            if (last != null && now - last < REPEAT_CANDIDATE_MS) {
                continue;
            }
            lastHandedOut.put(peer, now);
            // Counted before the handler runs, so an address whose handler throws still counts.
            candidatesSeen++;
            try {
                // A throwing handler is logged, and the remaining peers in the batch are still
                // handed out.
                onCandidate.accept(peer);
            } catch (Throwable t) {
                System.out.println("[Campfyre] Swarm " + label + ": candidate handler failed: " + t);
            }
        }
    }
}
