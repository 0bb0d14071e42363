/*
 * Beacons for a group name find each other on loopback and report a peer through a callback.
 * accept decides which received notes count. One is admitted only once, and notes that are stale,
 * from another group or our own are turned away. All three beacons close at the end of the try
 * block.
 */
package com.cytalia.campfyre.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CampfyreLanBeaconTest {
    @Test
    void aNoteFromTheSameGroupIsAcceptedOnce() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        CompletableFuture<InetSocketAddress> found = new CompletableFuture<>();
        // Only friend is given our port as a target; stranger uses another group name.
        try (CampfyreLanBeacon us = new CampfyreLanBeacon("GROUP", 1111, found::complete, List.of(), 0);
             CampfyreLanBeacon friend = new CampfyreLanBeacon("GROUP", 2222, a -> { },
                     List.of(new InetSocketAddress(local, us.localPort())), 0);
             CampfyreLanBeacon stranger = new CampfyreLanBeacon("OTHER", 3333, a -> { }, List.of(), 0)) {
            us.start();
            friend.start();
            // The address reported carries the advertised port 2222, not the friend's socket port.
            assertEquals(new InetSocketAddress(local, 2222), found.get(5, TimeUnit.SECONDS));

            long now = System.currentTimeMillis();
            byte[] note = friend.note(now);
            assertEquals(new InetSocketAddress(local, 2222), us.accept(note, 0, note.length, local, now));
            // The identical note a second time is rejected as a replay.
            assertNull(us.accept(note, 0, note.length, local, now), "replay");
            // Dated one second past the freshness window, so it must be refused.
            byte[] stale = friend.note(now - CampfyreLanBeacon.FRESH_MS - 1_000);
            assertNull(us.accept(stale, 0, stale.length, local, now), "stale");
            byte[] other = stranger.note(now);
            assertNull(us.accept(other, 0, other.length, local, now), "another group");
            // A note we built ourselves must not be taken as a peer.
            byte[] own = us.note(now);
            assertNull(us.accept(own, 0, own.length, local, now), "our own");
        }
    }
}
