/*
 * Runs whole clients end to end: CampfyrePlayers starts several players in one process, each with
 * its own folder under a temporary root, and links them by a shared group code. The tests cover
 * linking and agreeing on the event log, keeping identity, code and log across a restart, and
 * handing a hosted world to a guest when the host leaves or closes the game. They also cover
 * refusing a transfer against the wrong pinned hash and how guests follow, decline or give up on a
 * rejoin. Each step polls with p.await until a condition holds, so the calls follow the order
 * events take in a real session.
 */
package com.cytalia.campfyre.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_310;
import net.minecraft.class_442;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client as the entrypoint joins the parts: two players on loopback. */
class CampfyreClientTest {
    /**
     * JUnit gives each test a fresh root, so saves, config and logs from one test cannot reach
     * another.
     */
    @TempDir
    Path root;

    @Test
    void twoPlayersLinkAgreeAndKeepTheirSettings() throws Exception {
        try (CampfyrePlayers p = new CampfyrePlayers(root, "Alex", "Sam")) {
            String code = CampfyreCrypto.generateGroupId();
            CampfyreClient alex = p.start(0, code);
            // Before Sam starts, Alex has no linked friend, so the first diagnostic line says so.
            assertEquals("No friend is linked.", alex.buildDiagnostics().get(0).value());
            String report = alex.buildDiagnosticReport();
            // The shareable report must reveal neither the group code nor the loopback address.
            assertFalse(report.contains(code) || report.contains("127.0.0.1"), report);

            CampfyreClient sam = p.start(1, code);
            // Equal log digests show that both clients hold the same event log, not just that a
            // connection is up.
            p.await("both are linked and agree", () -> p.linked()
                    && alex.mesh().logDigest().equals(sam.mesh().logDigest()));
            p.await("each shows the other's toast", () -> {
                String shown = p.games.get(0).renderToText() + p.games.get(1).renderToText();
                return shown.contains("Alex is here") && shown.contains("Sam is here");
            });
            assertEquals("1 of 1 friends linked.", sam.buildDiagnostics().get(0).value());

            // The properties file is read before stop, so it can be compared with the identity the
            // relaunched client loads.
            String identity = Files.readString(root.resolve("Alex/config/campfyre.properties"));
            int events = alex.log().size();
            alex.stop();
            // launch is given no code, so the code, the log and the key pair must all come from
            // what Alex saved.
            CampfyreClient again = p.launch(0);
            assertEquals(code, again.code());
            assertEquals(events, again.log().size());
            // The properties file escapes = as \=, so the encoded public key is matched with that
            // escaping applied.
            assertTrue(identity.contains(CampfyreCrypto.encodePublicKey(again.identity().getPublic())
                    .replace("=", "\\=")));
        }
    }

    /** Alex shares a world, Sam plays in it, Alex quits: Sam fetches it and hosts it as itself. */
    @Test
    void theWorldIsSharedHandedOnAndFetched() throws Exception {
        try (CampfyrePlayers p = new CampfyrePlayers(root, "Alex", "Sam")) {
            String code = CampfyreCrypto.generateGroupId();
            CampfyreClient alex = p.start(0, code), sam = p.start(1, code);
            class_310 alexGame = p.games.get(0), samGame = p.games.get(1);
            p.await("linked", p::linked);
            host(p, alex, alexGame, "alexworld");
            joinAsGuest(p, sam, samGame, alex);

            // Alex leaves the world but keeps the game running, and Sam, who was playing in it, is
            // expected to take it over.
            alexGame.leaveWorld();
            // The wait ends only when Sam runs the integrated server, is the recorded host at save
            // version 1, and both clients hold equal state.
            p.await("Sam hosts save version 1", () -> samGame.method_1576() != null
                    && sam.selfId().equals(sam.state().hostId()) && sam.state().saveVersion() == 1
                    && alex.state().equals(sam.state()));
            CampfyreTransferProgress.Snapshot t = CampfyreTransferProgress.snapshot();
            assertTrue(t != null && t.finished() && !t.failed() && t.filesDone() > 0);
            Path fetched = root.resolve("Sam/saves").resolve(sam.worldFolder());
            // The fetched level.dat must have no Player entry under Data.
            assertFalse(CampfyreNbtCompat.readCompressed(fetched.resolve("level.dat").toFile())
                    .method_68568("Data").method_10545("Player"));
            Path playerData = Path.of("playerdata", samGame.method_1548().method_44717() + ".dat");
            // Files.mismatch returns -1 for identical files, so Sam's player file came over
            // unchanged from Alex's save.
            assertEquals(-1L, Files.mismatch(root.resolve("Alex/saves/alexworld").resolve(playerData),
                    fetched.resolve(playerData)));
        }
    }

    /** Alex closes the game while Sam plays: the commit is of the saved world, so Sam fetches it
     *  from Alex once Alex is back, and hosts it. */
    @Test
    void closingTheGameWhileHostingCommitsTheSavedWorld() throws Exception {
        try (CampfyrePlayers p = new CampfyrePlayers(root, "Alex", "Sam")) {
            String code = CampfyreCrypto.generateGroupId();
            CampfyreClient alex = p.start(0, code), sam = p.start(1, code);
            class_310 samGame = p.games.get(1);
            p.await("linked", p::linked);
            host(p, alex, p.games.get(0), "w");
            joinAsGuest(p, sam, samGame, alex);

            // Unlike leaveWorld, stopping the game takes Alex offline, so Sam can be named next
            // host but can fetch only once Alex is launched again.
            p.games.get(0).stop();
            p.await("the world is handed to Sam", () -> sam.selfId().equals(sam.state().nextHostId()));
            // The content hash Sam was handed equals the root hash of Alex's folder on disk, so
            // the commit was taken from the saved world.
            assertArrayEquals(CampfyreDirectTransfer.rootHash(CampfyreDirectTransfer.computeManifest(
                    root.resolve("Alex/saves/w"))), sam.state().contentHash());
            p.launch(0);
            p.await("Sam hosts the world", () -> samGame.method_1576() != null
                    && sam.selfId().equals(sam.state().hostId()));
        }
    }

    /** A save whose root hash is not the pinned one is refused, and the folder is left as it was. */
    @Test
    void aTransferAgainstAnotherPinnedHashIsRefused() throws Exception {
        // Both folders hold a level.dat with different text, so any write by the refused transfer
        // would show in the final check.
        Path from = Files.createDirectories(root.resolve("from")), to = Files.createDirectories(root.resolve("to"));
        Files.writeString(from.resolve("level.dat"), "new");
        Files.writeString(to.resolve("level.dat"), "old");
        try (ServerSocket server = new ServerSocket(0)) {
            // The sender runs on another thread because sending and receiving block on the two
            // ends of one connection.
            CompletableFuture<Void> sending = CompletableFuture.runAsync(() -> {
                try (Socket s = server.accept()) {
                    CampfyreDirectTransfer.sendDirectory(s, from);
                } catch (IOException ignored) {
                    // the receiver hangs up on a refused save
                }
            });
            try (Socket s = new Socket("127.0.0.1", server.getLocalPort())) {
                // receiveDirectory is given a pinned hash other than the sender's root hash, so it
                // must throw IOException.
                assertThrows(IOException.class, () -> CampfyreDirectTransfer.receiveDirectory(s, to, new byte[32]));
            }
            // The test waits for the sender before the server socket closes, so the background
            // task does not outlive the test.
            sending.join();
        }
        // The target still holds its old text, so the refused save was not applied.
        assertEquals("old", Files.readString(to.resolve("level.dat")));
    }

    /** Kim follows the world from Alex to Sam, then gives up when Sam leaves with it. */
    @Test
    void guestsFollowTheWorldAndGiveUpWhenNobodyCanHost() throws Exception {
        try (CampfyrePlayers p = new CampfyrePlayers(root, "Alex", "Sam", "Kim")) {
            String code = CampfyreCrypto.generateGroupId();
            CampfyreClient alex = p.start(0, code), sam = p.start(1, code), kim = p.start(2, code);
            class_310 alexGame = p.games.get(0), samGame = p.games.get(1), kimGame = p.games.get(2);
            p.await("linked", p::linked);
            host(p, alex, alexGame, "w");
            joinAsGuest(p, sam, samGame, alex);
            joinAsGuest(p, kim, kimGame, alex);

            // Gathers every rejoin message Kim is shown, since the rejoin screen can come and go
            // between polls.
            Set<String> told = new HashSet<>();
            alexGame.leaveWorld();
            p.await("Kim plays in Sam's world", () -> {
                if (kimGame.field_1755 instanceof CampfyreRejoinScreen) told.add(kim.describeRejoin());
                return sam.selfId().equals(kim.state().hostId()) && kimGame.field_1687 != null
                        && !(kimGame.field_1755 instanceof CampfyreRejoinScreen);
            });
            assertTrue(told.contains("Waiting for Sam to pick the world up..."), told.toString());

            // A one-second give-up delay keeps the final wait short.
            kim.rejoinGiveUpMs = 1_000;
            // Sam's copy of Alex's status must read playing 0 before Sam stops, so no other peer
            // is still shown as playing the world.
            p.await("Sam hears that Alex no longer plays",
                    () -> Long.valueOf(0).equals(sam.mesh().peer(alex.selfId()).status.get("playing")));
            p.tick();
            samGame.stop();
            p.await("Kim's rejoin shows", () -> kimGame.field_1755 instanceof CampfyreRejoinScreen);
            // The headline names the player who left, Sam, as the reason the world went away.
            assertEquals("Sam left the world.", kim.rejoinHeadline());
            p.await("Kim gives up", () -> kimGame.field_1755 instanceof CampfyreStatusScreen);
            // Giving up ends the rejoin instead of leaving it stalled.
            assertFalse(kim.rejoinStalled());
        }
    }

    @Test
    void aDeclinedRejoinStaysEnded() throws Exception {
        try (CampfyrePlayers p = new CampfyrePlayers(root, "Alex", "Sam")) {
            String code = CampfyreCrypto.generateGroupId();
            CampfyreClient alex = p.start(0, code), sam = p.start(1, code);
            class_310 alexGame = p.games.get(0), samGame = p.games.get(1);
            p.await("linked", p::linked);
            host(p, alex, alexGame, "w");
            joinAsGuest(p, sam, samGame, alex);
            // The 1.5 s wait below outlasts this 500 ms give-up, so any later screen change would
            // have time to show.
            sam.rejoinGiveUpMs = 500;
            alexGame.stop();
            p.await("Sam's rejoin shows", () -> samGame.field_1755 instanceof CampfyreRejoinScreen);
            // Escape declines the rejoin offer.
            samGame.esc();
            long until = System.currentTimeMillis() + 1_500;
            p.await("a while", () -> System.currentTimeMillis() > until);
            // After the wait the screen must be exactly class_442, not a rejoin or status screen,
            // so a declined rejoin stays ended.
            assertSame(class_442.class, samGame.field_1755.getClass());
            assertFalse(sam.rejoinStalled());
        }
    }

    private static void host(CampfyrePlayers p, CampfyreClient mod, class_310 game, String folder) throws Exception {
        // The button label is polled before the press, so the press acts on the state the label
        // shows.
        game.method_41735().method_57784(folder, () -> {});
        p.await("Share this world", () -> "Share this world".equals(mod.worldButtonLabel()));
        mod.pressWorldButton();
        // Hosting counts as started only when the client records itself as the host.
        p.await("hosting", () -> mod.selfId().equals(mod.state().hostId()));
    }

    private static void joinAsGuest(CampfyrePlayers p, CampfyreClient mod, class_310 game, CampfyreClient host)
            throws Exception {
        // The label names the host, for example Join Alex's world, so waiting on it also shows
        // that the guest knows who hosts.
        String label = "Join " + host.selfName() + "'s world";
        p.await(label, () -> label.equals(mod.worldButtonLabel()));
        mod.pressWorldButton();
        // Both sides must agree: the guest's field_1687 is set, and the host's mesh reports the
        // guest with playing 1.
        p.await("the host sees the guest playing", () -> game.field_1687 != null
                && Long.valueOf(1).equals(host.mesh().peer(mod.selfId()).status.get("playing")));
    }
}
