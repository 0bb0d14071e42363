/*
 * Runs real DHT nodes on loopback UDP and checks announce and lookup, signed mutable puts, token
 * refusal, the BEP 42 address check, bootstrap past a dead seed, and swarm restart. Three nodes
 * start once for the whole class, and b and c ping a first, so a is the node every test reaches
 * through. The nodes and the state they store persist from one test to the next. The swarm test
 * instead builds a node with a blocking fake sender, so it can freeze a send loop mid-pass.
 */
package com.cytalia.campfyre.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CampfyreDhtTest {
    /**
     * The time limit handed to the DHT's own announce, lookup, put and get calls.
     */
    private static final Duration WAIT = Duration.ofSeconds(3);
    private static CampfyreDht a, b, c;

    /**
     * Port 0 lets the OS choose a free UDP port; getLocalPort reports the one it chose.
     */
    static CampfyreDht node() throws Exception {
        byte[] id = new byte[20];
        new SecureRandom().nextBytes(id);
        CampfyreDht dht = new CampfyreDht(id, 0);
        dht.start();
        return dht;
    }

    static InetSocketAddress at(CampfyreDht dht) {
        return new InetSocketAddress("127.0.0.1", dht.getLocalPort());
    }

    @BeforeAll
    static void network() throws Exception {
        a = node();
        b = node();
        c = node();
        // Waiting on each ping reply means the tests begin only after b and c have each exchanged
        // a message with a.
        b.ping(at(a)).get(5, TimeUnit.SECONDS);
        c.ping(at(a)).get(5, TimeUnit.SECONDS);
    }

    @AfterAll
    static void close() {
        a.close();
        b.close();
        c.close();
    }

    @Test
    void anAnnouncerIsFoundByGetPeers() {
        // Any 20-byte target works as an infohash here; mutableTarget just supplies a fixed one.
        byte[] infohash = CampfyreDht.mutableTarget(new byte[32], "swarm".getBytes(StandardCharsets.UTF_8));
        assertTrue(b.announce(infohash, 4242, WAIT) > 0);
        // The peer found is the announced port 4242 on loopback, not b's own DHT port.
        assertTrue(c.lookupPeers(infohash, WAIT).peers().contains(new InetSocketAddress("127.0.0.1", 4242)));
    }

    @Test
    void aPutIsReadBackNewestFirstAndALowerSequenceIsRefused() throws Exception {
        KeyPair key = CampfyreCrypto.generateIdentity();
        byte[] raw = CampfyreCrypto.rawEd25519PublicKey(key.getPublic());
        byte[] salt = "p1".getBytes(StandardCharsets.UTF_8);
        assertTrue(b.putMutable(key.getPublic(), key.getPrivate(), salt, bytes("one"), 5, WAIT) > 0);
        assertTrue(b.putMutable(key.getPublic(), key.getPrivate(), salt, bytes("two"), 7, WAIT) > 0);
        // With seq 7 already stored, a put at seq 6 must be refused, which the call reports as 0.
        assertEquals(0, b.putMutable(key.getPublic(), key.getPrivate(), salt, bytes("old"), 6, WAIT));
        // c reads by raw public key and salt, so the item must have reached another node.
        CampfyreDht.MutableItem item = c.getMutable(raw, salt, WAIT).orElseThrow();
        assertEquals(7, item.seq());
        assertArrayEquals(bytes("two"), item.v());
    }

    @Test
    void aBadTokenIsRefused() {
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> b.announcePeer(at(a), new byte[20], 4242, new byte[20]).get(5, TimeUnit.SECONDS));
        assertInstanceOf(CampfyreDht.DhtErrorException.class, e.getCause());
    }

    @Test
    void bep42AcceptsAValidIdForItsAddressOnly() {
        // The first example of BEP 42: 124.31.75.21 with random value 1.
        byte[] id = HexFormat.of().parseHex("5fbfbff10c5d6a4ec8a88e4c6ab4c28b95eee401");
        assertTrue(CampfyreDht.bep42Valid(id, new InetSocketAddress("124.31.75.21", 6881)));
        // The same id fails for a neighbouring address, so its validity is tied to the address.
        assertFalse(CampfyreDht.bep42Valid(id, new InetSocketAddress("124.31.75.22", 6881)));
    }

    @Test
    void aSeedThatDidNotResolveIsSkippedAndTheOthersBootstrap() throws Exception {
        CampfyreDht d = node();
        try {
            // An unresolved address is skipped instead of aborting the bootstrap, and a alone
            // still fills the table.
            d.bootstrap(List.of(InetSocketAddress.createUnresolved("seed.invalid", 6881), at(a)));
            assertTrue(d.routingTableSize() > 0);
        } finally {
            d.close();
        }
    }

    @Test
    void aSwarmStartedAgainWhileItsOldLoopIsMidPassRunsOneLoop() throws Exception {
        Set<Thread> sending = ConcurrentHashMap.newKeySet();
        CountDownLatch release = new CountDownLatch(1);
        // Each send records its thread and then blocks on the latch. The loop that sends first
        // stays stuck until the end of the test.
        CampfyreDht d = new CampfyreDht(new byte[20], (payload, to) -> {
            sending.add(Thread.currentThread());
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, true);
        // One seeded contact gives the swarm someone to send to. Nothing leaves the machine,
        // because the fake sender only blocks.
        d.seedRoutingTable(List.of(new InetSocketAddress("127.0.0.1", 9)));
        byte[] infohash = new byte[20];
        Arrays.fill(infohash, (byte) -1);
        CampfyreSwarm swarm = new CampfyreSwarm(d, infohash, peer -> { }, peer -> false, "test");
        swarm.start();
        // Polls until the first loop is inside a send, so the restart below happens mid-pass.
        while (sending.isEmpty()) {
            Thread.sleep(10);
        }
        swarm.close();
        swarm.start();
        Thread.sleep(500);
        // A second loop would have entered send on its own thread within the half-second. One
        // thread means the restarted swarm did not run two loops.
        assertEquals(1, sending.size());
        swarm.close();
        // Releases the blocked thread so it can finish after the test.
        release.countDown();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
