package com.cytalia.campfyre.client;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * UDP beacon so campfyres on the same network find each other. It sends a short
 * note saying "there's an open campfyre here, port N" to the multicast group and
 * the limited broadcast address: every 2s during the fast window, every 10s after.
 *
 * <p>The note carries an 8-byte tag derived from the group id, so receivers drop
 * other groups' notes cheaply, and a truncated HMAC-SHA256 under a key derived
 * from the group id that authenticates the whole note. A per-note nonce lets the
 * receiver ignore its own reflected notes and replays.
 */
@Environment(EnvType.CLIENT)
final class CampfyreLanBeacon implements Closeable {
    /**
     * 239.x.x.x is the administratively scoped multicast range, so this group stays within the
     * local site.
     */
    static final String GROUP_ADDRESS = "239.255.67.70";
    static final int PORT = 25573;
    static final long FAST_MS = 2000;
    static final long SLOW_MS = 10_000;
    static final long FAST_WINDOW_MS = 120_000;
    /**
     * Notes whose sentAt is more than 5 min from the receiver's clock, in either direction, are
     * dropped. It also bounds how long a seen nonce is worth keeping.
     */
    static final long FRESH_MS = 300_000;  // time/nonce freshness

    private static final byte[] MAGIC = new byte[]{'C', 'F', 'L', 'B'};
    private static final int VERSION = 1;
    private static final int TAG_BYTES = 8;
    private static final int NONCE_BYTES = 12;
    private static final int MAC_BYTES = 16;

    // MAGIC(4)+VER(1)+TAG(8)+nonce(12)+sentAt(8)+meshPort(2), then a 16-byte MAC
    // over all of that, so a full note is 51 B.
    static final int NOTE_BYTES = 4 + 1 + TAG_BYTES + NONCE_BYTES + 8 + 2 + MAC_BYTES;

    private final byte[] tag;       // 8 B, group-id routing filter
    private final byte[] macKey;    // 32 B, HMAC-SHA256 key
    private final int meshPort;
    private final Consumer<InetSocketAddress> onFound;
    private final List<InetSocketAddress> targets;
    private final MulticastSocket socket;
    // Nonces of notes we sent, so our own reflected broadcast isn't taken for a friend.
    private final Set<String> sentNonces = Collections.newSetFromMap(new ConcurrentHashMap<>());
    // Nonces already accepted, with the time they were seen, to reject replays.
    private final Map<String, Long> seenNonces = new ConcurrentHashMap<>();
    private final Object wake = new Object();

    private volatile boolean running;
    private volatile long fastUntilMs;
    private volatile int notesSent;
    private volatile int friendsFound;

    /**
     * @param targets send targets; {@code null} = multicast group + limited broadcast.
     * @param listenPort UDP listen port; 0 = OS-assigned ephemeral.
     */
    CampfyreLanBeacon(String groupId, int meshPort, Consumer<InetSocketAddress> onFound,
                        List<InetSocketAddress> targets, int listenPort) throws IOException {
        byte[] groupKey = CampfyreCrypto.deriveGroupKey(groupId);
        // Tag and MAC key come from the same group key under different HKDF labels, so the
        // plaintext tag in every note gives nothing toward the MAC key.
        this.tag = CampfyreCrypto.hkdfSha256(groupKey, null, "campfyre-lan-tag".getBytes(StandardCharsets.UTF_8), TAG_BYTES);
        this.macKey = CampfyreCrypto.hkdfSha256(groupKey, null, "campfyre-lan-mac".getBytes(StandardCharsets.UTF_8), 32);
        this.meshPort = meshPort;
        this.onFound = onFound;

        // Created unbound so SO_REUSEADDR is set before bind; set after bind it would not apply.
        // Several beacons on one machine can then share the port.
        MulticastSocket s = new MulticastSocket(null);
        try {
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(listenPort));
            s.setBroadcast(true);
            // TTL 1 keeps multicast notes on the local link.
            s.setTimeToLive(1);
            // The 1s receive timeout makes listenLoop recheck running at least once a second.
            s.setSoTimeout(1000);
        } catch (IOException e) {
            // The beacon never comes to be, so nothing else would close its socket.
            s.close();
            throw e;
        }
        this.socket = s;

        // Explicit targets skip the multicast join entirely.
        if (targets == null) {
            joinOnEveryInterface(s);
            List<InetSocketAddress> t = new ArrayList<>();
            t.add(new InetSocketAddress(InetAddress.getByName(GROUP_ADDRESS), PORT));
            t.add(new InetSocketAddress(InetAddress.getByName("255.255.255.255"), PORT));
            this.targets = t;
        } else {
            this.targets = targets;
        }
    }

    /** Join the multicast group on every eligible interface; fall back to the default interface. */
    private static void joinOnEveryInterface(MulticastSocket s) {
        InetSocketAddress group = new InetSocketAddress(GROUP_ADDRESS, PORT);
        boolean joined = false;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                try {
                    // A failing or ineligible interface is skipped; the others are still joined.
                    if (!nif.isUp() || nif.isLoopback() || !nif.supportsMulticast()) continue;
                    s.joinGroup(group, nif);
                    joined = true;
                } catch (IOException ignored) { /* skip this interface */ }
            }
        } catch (IOException ignored) {}
        if (!joined) {
            // A null interface lets the system pick its default.
            try { s.joinGroup(group, null); } catch (IOException ignored) {}
        }
    }

    void start() {
        // A second call while running is a no-op, so only one sender and one listener thread
        // exist.
        if (running) return;
        running = true;
        fastUntilMs = System.currentTimeMillis() + FAST_WINDOW_MS;
        Thread send = new Thread(this::sendLoop, "campfyre-lan-beacon");
        send.setDaemon(true);
        send.start();
        Thread listen = new Thread(this::listenLoop, "campfyre-lan-listen");
        listen.setDaemon(true);
        listen.start();
    }

    /** Re-open the fast window and wake the sender loop. */
    void hurry() {
        // notifyAll cuts the sender's current wait short, so the next note goes out at once.
        fastUntilMs = System.currentTimeMillis() + FAST_WINDOW_MS;
        synchronized (wake) { wake.notifyAll(); }
    }

    int localPort() { return socket.getLocalPort(); }
    int notesSent() { return notesSent; }
    int friendsFound() { return friendsFound; }

    @Override
    public void close() {
        running = false;
        // Wakes the sender so it exits without sitting out a 10s wait. Closing the socket makes a
        // blocked receive throw, and listenLoop then exits because running is already false.
        synchronized (wake) { wake.notifyAll(); }
        socket.close();
    }

    private void sendLoop() {
        while (running) {
            try {
                // Each round builds a new note with a fresh nonce, so receivers never see a repeat
                // as a replay.
                byte[] note = note(System.currentTimeMillis());
                for (InetSocketAddress to : targets) {
                    try { socket.send(new DatagramPacket(note, note.length, to)); }
                    catch (IOException ignored) { /* one unreachable target doesn't stop the others */ }
                }
                notesSent++;
            } catch (GeneralSecurityException e) {
                return; // HMAC unavailable; stop
            }
            // The interval is chosen after sending, so a hurry() during the send still gets the 2s
            // pace.
            long wait = System.currentTimeMillis() < fastUntilMs ? FAST_MS : SLOW_MS;
            synchronized (wake) {
                // close() sets running before taking this lock. Checking it here under the lock
                // means a notify can't be missed and leave the sender waiting.
                if (!running) return;
                try { wake.wait(wait); } catch (InterruptedException e) { return; }
            }
        }
    }

    private void listenLoop() {
        // Anything over 512 B is truncated, so its length is not 51 and accept rejects it.
        byte[] buf = new byte[512];
        while (running) {
            // A new packet each time resets the length to the full buffer; receive shrinks it to
            // the last datagram.
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                if (!running) return;
                continue;
            }
            try {
                // accept copies the bytes it needs, so reusing buf for the next receive is
                // harmless.
                InetSocketAddress found = accept(p.getData(), p.getOffset(), p.getLength(), p.getAddress(), System.currentTimeMillis());
                if (found != null) {
                    friendsFound++;
                    onFound.accept(found);
                }
            } catch (RuntimeException ignored) { /* ignore malformed note */ }
        }
    }

    /** Build an outgoing note at {@code nowMs}. Tracks the nonce so our own reflected broadcast isn't mistaken for a friend. */
    byte[] note(long nowMs) throws GeneralSecurityException {
        byte[] nonce = new byte[NONCE_BYTES];
        new SecureRandom().nextBytes(nonce);
        // Caps memory at 64 nonces. The clear comes before the add, so the note being built is
        // always tracked.
        if (sentNonces.size() >= 64) sentNonces.clear(); // forget old ones, keeping the current nonce
        sentNonces.add(hex(nonce));

        ByteBuffer b = ByteBuffer.allocate(NOTE_BYTES);
        // Big-endian layout. The port is stored as 16 raw bits; e.g. 40000 is written as a
        // negative short and read back by & 0xFFFF.
        b.put(MAGIC).put((byte) VERSION).put(tag).put(nonce).putLong(nowMs).putShort((short) meshPort);
        // The MAC covers the first 35 bytes (4+1+8+12+8+2); with 16 MAC bytes a note is 51.
        b.put(mac(Arrays.copyOf(b.array(), NOTE_BYTES - MAC_BYTES)));
        return b.array();
    }

    /**
     * Validate an incoming note & return the sender's campfyre address, or null.
     * Rejects wrong length/magic/version, other groups (tag), forged (MAC),
     * stale (>5 min), our own broadcast (our nonce), and replays.
     */
    InetSocketAddress accept(byte[] data, int off, int len, InetAddress from, long nowMs) {
        // Exact length first, so every fixed offset below is in range.
        if (len != NOTE_BYTES) return null;
        byte[] note = Arrays.copyOfRange(data, off, off + len);
        if (!Arrays.equals(Arrays.copyOfRange(note, 0, 4), MAGIC)) return null;
        if (note[4] != (byte) VERSION) return null;
        // The tag is checked before the MAC so other groups' notes are dropped without computing
        // an HMAC.
        if (!Arrays.equals(Arrays.copyOfRange(note, 5, 5 + TAG_BYTES), tag)) return null;

        byte[] expected;
        try {
            expected = mac(Arrays.copyOf(note, NOTE_BYTES - MAC_BYTES));
        } catch (GeneralSecurityException e) {
            return null;
        }
        // isEqual compares every byte, so timing doesn't show where a guess first differs.
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(note, NOTE_BYTES - MAC_BYTES, NOTE_BYTES))) {
            return null; // forged, or sent under another group id
        }
        // Freshness and nonce checks come only after the MAC, so unauthenticated notes can't fill
        // seenNonces.
        ByteBuffer b = ByteBuffer.wrap(note, 5 + TAG_BYTES, NONCE_BYTES + 8 + 2);
        byte[] nonce = new byte[NONCE_BYTES];
        b.get(nonce);
        long sentAt = b.getLong();
        int port = b.getShort() & 0xFFFF;

        if (Math.abs(nowMs - sentAt) > FRESH_MS) return null;
        // Port 0 would give an unusable address.
        if (port == 0) return null;
        String n = hex(nonce);
        if (sentNonces.contains(n)) return null;              // our own broadcast reflected back
        // putIfAbsent is atomic: of two identical notes arriving together, only one is accepted.
        if (seenNonces.putIfAbsent(n, nowMs) != null) return null; // replay
        // Pruning runs only past 512 entries and keeps anything younger than FRESH_MS, so the map
        // can stay above 512. Older nonces can go because their notes already fail the freshness
        // check.
        if (seenNonces.size() > 512)
            seenNonces.entrySet().removeIf(e -> nowMs - e.getValue() > FRESH_MS);

        // Host is the packet's source address; the port is the one the sender announced.
        return new InetSocketAddress(from, port);
    }

    private byte[] mac(byte[] body) throws GeneralSecurityException {
        // A new Mac per call, so the sender and listener threads never share one.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
        byte[] full = mac.doFinal(body);
        // Truncated to the first 16 of 32 bytes.
        return Arrays.copyOf(full, MAC_BYTES);
    }

    private static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }
}
