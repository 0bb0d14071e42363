/*
 * Checks syncOnce, which exchanges int-length-prefixed bencoded frames over a stream pair and adds
 * the peer's valid events to the local log. One test runs two logs against each other at once over
 * pipes. Another replays a scripted peer holding a forged event, undecodable items and a real
 * event, then reads back the frames the local side wrote. A bare, oversized frame header must fail
 * with IOException.
 */
package com.cytalia.campfyre.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.KeyPair;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CampfyreGossipSyncTest {
    private static final KeyPair ALICE = CampfyreCrypto.generateIdentity();
    private static final KeyPair BOB = CampfyreCrypto.generateIdentity();

    /**
     * Events with save version 0 and no extra fields; only type, id, timestamp and signer vary.
     */
    private static CampfyreGossipLog.GroupEvent event(CampfyreGossipLog.EventType type, String id, long ts, KeyPair key)
            throws Exception {
        return CampfyreGossipLog.createEvent(type, id, id, ts, 0, null, null, null, key);
    }

    @Test
    void bothEndsAtOnceEndWithTheUnion() throws Exception {
        CampfyreGossipLog a = new CampfyreGossipLog();
        CampfyreGossipLog b = new CampfyreGossipLog();
        CampfyreGossipLog.GroupEvent shared = event(CampfyreGossipLog.EventType.JOIN, "alice", 1, ALICE);
        a.addIfValid(shared);
        b.addIfValid(shared);
        a.addIfValid(event(CampfyreGossipLog.EventType.CLAIM_HOST, "alice", 2, ALICE));
        b.addIfValid(event(CampfyreGossipLog.EventType.JOIN, "bob", 3, BOB));
        b.addIfValid(event(CampfyreGossipLog.EventType.LEAVE, "bob", 4, BOB));

        // 64 KiB pipes, with each side's output feeding the other's input. Java pipes need the
        // reader and writer on different threads, hence runAsync below.
        PipedInputStream aIn = new PipedInputStream(1 << 16);
        PipedInputStream bIn = new PipedInputStream(1 << 16);
        PipedOutputStream aOut = new PipedOutputStream(bIn);
        PipedOutputStream bOut = new PipedOutputStream(aIn);
        CompletableFuture<Void> other = CompletableFuture.runAsync(() -> {
            try {
                CampfyreGossipSync.syncOnce(bIn, bOut, b);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        CampfyreGossipSync.syncOnce(aIn, aOut, a);
        // Waits for the other end and surfaces its failure, wrapped, if it threw.
        other.get(5, TimeUnit.SECONDS);

        // Four events in total: the shared join, Alice's claim, and Bob's join and leave.
        assertEquals(4, a.size());
        assertEquals(a.knownHashes(), b.knownHashes());
        assertEquals(a.deriveState(), b.deriveState());
    }

    @Test
    void forgedAndUndecodableEventsAreSkippedAndOversizedFramesRefused() throws Exception {
        CampfyreGossipLog log = new CampfyreGossipLog();
        CampfyreGossipLog.GroupEvent ours = event(CampfyreGossipLog.EventType.JOIN, "alice", 1, ALICE);
        log.addIfValid(ours);
        CampfyreGossipLog.GroupEvent real = event(CampfyreGossipLog.EventType.JOIN, "bob", 2, BOB);
        // Reuses the real event's key and signature on a different type, so the signature no
        // longer matches the content.
        CampfyreGossipLog.GroupEvent forged = new CampfyreGossipLog.GroupEvent(CampfyreGossipLog.EventType.CLAIM_HOST,
                "bob", "bob", 2, 0, null, null, null, real.signerPublicKeyRaw(), real.signature());

        ByteArrayOutputStream peer = new ByteArrayOutputStream();
        DataOutputStream peerOut = new DataOutputStream(peer);
        // Two frames from the peer: an empty list first, then one list with the forged event,
        // bytes that are not an event, a bare integer and the real event.
        for (Object body : List.of(List.of(), List.of(CampfyreGossipLog.encode(forged), "not an event".getBytes(),
                7L, CampfyreGossipLog.encode(real)))) {
            byte[] bytes = Bencode.encode(body);
            peerOut.writeInt(bytes.length);
            peerOut.write(bytes);
        }
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        CampfyreGossipSync.syncOnce(new ByteArrayInputStream(peer.toByteArray()), sent, log);

        // Only our own join and Bob's real join remain. The bad items are skipped without ending
        // the sync.
        assertEquals(2, log.size());
        // The forged host claim was not applied.
        assertNull(log.deriveState().hostId());
        DataInputStream ourFrames = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
        // Skips our first frame; the second holds the events we sent.
        ourFrames.readFully(new byte[ourFrames.readInt()]);
        byte[] events = new byte[ourFrames.readInt()];
        ourFrames.readFully(events);
        List<Object> sentEvents = Bencode.asList(Bencode.decode(events), "events");
        // After the peer's empty first frame, we sent our one event, byte-for-byte as encoded.
        assertEquals(1, sentEvents.size());
        assertArrayEquals(CampfyreGossipLog.encode(ours), Bencode.asBytes(sentEvents.get(0), "ev"));

        // Four bytes read as a length header for a frame the test calls oversized, with no body
        // behind it.
        byte[] huge = {0x00, 0x20, 0x00, 0x01};
        assertThrows(IOException.class, () -> CampfyreGossipSync.syncOnce(new ByteArrayInputStream(huge),
                new ByteArrayOutputStream(), log));
    }
}
