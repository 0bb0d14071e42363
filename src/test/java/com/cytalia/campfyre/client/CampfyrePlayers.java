/*
 * Starts a set of named players in one JVM, each with its own folder under root, a settings file
 * holding a picked mesh port, and a separate LAN port. The constructor launches players one at a
 * time. Only after the loop does it set the DHT seed and LAN target properties, which list every
 * player's ports. The LAN port property is shared, so it is set to a player's own port before that
 * player's first tick and again before its start. await ticks every game until a condition holds,
 * linked checks that each mod sees all the others, and close stops every mod.
 */
package com.cytalia.campfyre.client;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;

/** Test players on loopback: each its own stand-in game client, game folder and mesh port; the DHT
 *  seeds and the LAN beacon point at each other's ports on 127.0.0.1. */
final class CampfyrePlayers implements AutoCloseable {
    /**
     * Index i in games, mods, names and lanPorts always refers to the same player.
     */
    final List<class_310> games = new ArrayList<>();
    final List<CampfyreClient> mods = new ArrayList<>();
    private final Path root;
    private final String[] names;
    private final int[] lanPorts;

    CampfyrePlayers(Path root, String... names) throws IOException {
        this.root = root;
        this.names = names;
        lanPorts = new int[names.length];
        StringBuilder seeds = new StringBuilder(), targets = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            // Two separately picked ports per player: the mesh port goes into its settings file,
            // the other is its LAN beacon port.
            int meshPort = freePort();
            lanPorts[i] = freePort();
            seeds.append(i == 0 ? "" : ",").append("127.0.0.1:").append(meshPort);
            targets.append(i == 0 ? "" : ",").append("127.0.0.1:").append(lanPorts[i]);
            Files.createDirectories(root.resolve(names[i]).resolve("config"));
            Files.writeString(root.resolve(names[i]).resolve("config").resolve("campfyre.properties"),
                    "port=" + meshPort + "\n");
            // Placeholders so that launch(i) can set slot i in both lists.
            games.add(null);
            mods.add(null);
            launch(i);
        }
        // Set once the loop has picked every player's ports, so both lists name all players.
        System.setProperty("campfyre.test.dhtSeeds", seeds.toString());
        System.setProperty("campfyre.test.lanTargets", targets.toString());
    }

    /** Start (or start again) player i's game with its mod, as the launcher does. */
    CampfyreClient launch(int i) {
        Path dir = root.resolve(names[i]);
        // nameUUIDFromBytes gives the same UUID for the same name each time, so a relaunched
        // player keeps its id.
        class_310 game = new class_310(dir, names[i], UUID.nameUUIDFromBytes(names[i].getBytes()));
        CampfyreClient mod = new CampfyreClient(game, dir);
        mod.onInitializeClient();
        System.setProperty("campfyre.test.lanPort", String.valueOf(lanPorts[i]));
        game.tick();
        games.set(i, game);
        mods.set(i, mod);
        return mod;
    }

    CampfyreClient start(int i, String code) {
        // Set again because another launch or start may have changed the shared property since
        // this player was launched.
        System.setProperty("campfyre.test.lanPort", String.valueOf(lanPorts[i]));
        mods.get(i).startCampfyre(code);
        return mods.get(i);
    }

    /** Tick every game 20 times a second until the condition holds. */
    void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 30 s limit; fail throws, which ends the loop.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting until " + what);
            tick();
            Thread.sleep(50);
        }
    }

    void tick() {
        for (class_310 g : games) if (g != null) g.tick();
    }

    boolean linked() {
        for (CampfyreClient m : mods) {
            // Each mod needs a mesh, a peer for every other player and a member list holding all
            // players, itself included; with three players that is 2 peers and 3 members each.
            if (m.mesh() == null || m.mesh().peers().size() != mods.size() - 1
                    || m.state().members().size() != mods.size()) return false;
        }
        return true;
    }

    static int freePort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Override
    public void close() {
        // Null slots belong to players not yet launched.
        for (CampfyreClient m : mods) if (m != null) m.stop();
    }
}
