/*
 * Runs several clients in one JVM against each other on loopback to test how the mesh links
 * members. join writes a settings file with the link port into each friend's folder, initializes
 * the client, sets the LAN port and call targets as system properties, and only then starts the
 * group with the shared code. The single DHT seed is a port whose socket was closed right after it
 * was picked, so the friends meet only through their beacons. One test checks that a hello under a
 * known member id but with a new key is refused. The other checks that two members who cannot
 * reach each other are linked through a third.
 */
package com.cytalia.campfyre.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.class_310;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Friends on this machine: every beacon note goes to a loopback port, and the DHT only knows a silent one. */
class CampfyreMeshTest {
    /**
     * One invite code for every friend in a test, so they all join the same group.
     */
    private static final String CODE = "MESHTESTCODE2345";

    @TempDir
    Path tmp;
    /**
     * Every friend started in the current test; stopAll stops each of them.
     */
    private final List<Friend> friends = new ArrayList<>();

    /** A client whose log lines the test can read. */
    private static final class Friend extends CampfyreClient {
        /**
         * Copy-on-write so await can stream over the list while more lines are still being added.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        Friend(Path dir, String name, UUID id) {
            super(new class_310(dir, name, id), dir);
        }

        @Override
        public void log(String line) {
            lines.add(line);
            super.log(line);
        }

        CampfyreMesh.Peer peer(Friend other) {
            // Looks up the other friend in this friend's mesh by the other's selfId; the tests
            // treat null as not linked.
            return mesh().peer(other.selfId());
        }
    }

    @BeforeAll
    static void silentDht() throws Exception {
        // Set once before any test, so every client sees only this one silent seed.
        System.setProperty("campfyre.test.dhtSeeds", "127.0.0.1:" + freePort());
    }

    @AfterAll
    static void clearSettings() {
        for (String p : new String[] {"dhtSeeds", "lanTargets", "lanPort"}) {
            System.clearProperty("campfyre.test." + p);
        }
    }

    @AfterEach
    void stopAll() {
        friends.forEach(CampfyreClient::stop);
        // Clears any persist root, so the next test starts without one.
        CampfyreManifestCache.setPersistRoot(null);
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the OS pick a free port; the number is returned after the socket
        // closes, so a later bind can take it.
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static InetSocketAddress loopback(int port) {
        return new InetSocketAddress("127.0.0.1", port);
    }

    /** A friend on mesh port {@code linkPort} (0: any) whose beacon listens on {@code lanPort} and calls at {@code callPorts}. */
    private Friend join(String name, UUID id, int linkPort, int lanPort, int... callPorts) throws Exception {
        // The friend count in the folder name gives a second join under the same name, as in the
        // refusal test, a folder of its own.
        Path dir = tmp.resolve(name + friends.size());
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config").resolve(CampfyreClient.SETTINGS_FILE), "port=" + linkPort + "\n");
        Friend f = new Friend(dir, name, id);
        f.onInitializeClient();
        // System properties are shared by the whole JVM, so each friend's values are set just
        // before its startCampfyre and the next join overwrites them.
        System.setProperty("campfyre.test.lanPort", String.valueOf(lanPort));
        System.setProperty("campfyre.test.lanTargets", Arrays.stream(callPorts)
                .mapToObj(p -> "127.0.0.1:" + p).collect(Collectors.joining(",")));
        f.startCampfyre(CODE);
        friends.add(f);
        return f;
    }

    private static void await(BooleanSupplier done, String what) throws InterruptedException {
        // Polls every 50 ms for at most 20 s and fails with the given description once the
        // deadline passes.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "waited too long for: " + what);
            Thread.sleep(50);
        }
    }

    @Test
    void aHelloUnderAPinnedIdWithAnotherKeyIsRefused() throws Exception {
        int annLan = freePort();
        int bobLan = freePort();
        UUID bobId = UUID.randomUUID();
        Friend ann = join("Ann", UUID.randomUUID(), 0, annLan, bobLan);
        // Each beacon calls the other's LAN port, so Ann and Bob find each other without the DHT.
        Friend bob = join("Bob", bobId, 0, bobLan, annLan);
        await(() -> ann.state().members().contains(bob.selfId()), "Ann to learn Bob's key");
        bob.stop();
        // Ann must have dropped Bob as a peer before anyone joins again under Bob's id.
        await(() -> ann.peer(bob) == null, "Bob to leave");

        // Someone holding the invite, with Bob's id and a key of their own.
        join("Bob", bobId, 0, bobLan, annLan);
        await(() -> ann.lines.stream().anyMatch(l -> l.contains("with a different key")), "the refusal");
        // The lookup uses the first Bob's selfId, so null here means no peer is linked under it.
        assertNull(ann.peer(bob));
    }

    @Test
    void aMemberOnlyANeighbourReachesIsLinkedThroughIt() throws Exception {
        int annPort = freePort();
        int cyPort = freePort();
        int annLan = freePort();
        int bobLan = freePort();
        int cyLan = freePort();
        // Bob's beacon calls both; Ann and Cy only call Bob.
        Friend ann = join("Ann", UUID.randomUUID(), annPort, annLan, bobLan);
        // Ann cannot reach Cy's link port and, below, Cy cannot reach Ann's, so the two can meet
        // only through Bob.
        ann.mesh().unreachableForTest.add(loopback(cyPort));
        Friend cy = join("Cy", UUID.randomUUID(), cyPort, cyLan, bobLan);
        cy.mesh().unreachableForTest.add(loopback(annPort));
        // Bob may take any link port; only Ann's and Cy's had to be picked in advance so they
        // could be marked unreachable.
        Friend bob = join("Bob", UUID.randomUUID(), 0, bobLan, annLan, cyLan);
        await(() -> ann.peer(cy) != null && cy.peer(ann) != null, "Ann and Cy to link");
        // via holds the id of the member a peer is reached through, and both sides must name Bob.
        assertEquals(bob.selfId(), ann.peer(cy).via);
        assertEquals(bob.selfId(), cy.peer(ann).via);
    }
}
