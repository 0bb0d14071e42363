/*
 * Connects the client to a peer-to-peer group identified by an invite code. Init loads settings
 * and a signing identity, then registers tick, stop, server-stop and screen hooks; the first tick
 * starts any saved group. `startCampfyre` builds the gossip log, UDP link, mesh, DHT, swarm and
 * LAN beacon, and every tick checks hosting, succession, host lookup and rejoin against the
 * `GroupState` folded from the signed log. Handing the world on goes through the log: a stopping
 * host commits a save naming a successor, who fetches that save over the mesh before opening it.
 * Fields are volatile or touched in synchronized methods, and blocking work runs on daemon
 * threads.
 */
package com.cytalia.campfyre.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1132;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_3521;
import net.minecraft.class_412;
import net.minecraft.class_433;
import net.minecraft.class_442;
import net.minecraft.class_5218;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.server.MinecraftServer;

/**
 * The entrypoint and the glue: it keeps the settings, starts a campfyre's parts (log, UDP link,
 * mesh, DHT, swarm, LAN beacon), is the mesh's {@link CampfyreMesh.Host}, shares the campfyre's
 * world (hosting, guests through the mesh, handing it on), rejoins a guest whose host left, and
 * answers the diagnostics screen.
 */
@Environment(EnvType.CLIENT)
public class CampfyreClient implements ClientModInitializer, CampfyreMesh.Host {
    static final String SETTINGS_FILE = "campfyre.properties";
    static final String LOG_FILE = "campfyre-log.bin";
    static final String DHT_NODES_FILE = "campfyre-dht-nodes.txt";
    /** How often a host publishes its rendezvous record, and a member looks a host up. */
    static final long RENDEZVOUS_EVERY_MS = 20_000;
    /** How long a goodbye may take to go out. */
    private static final long GOODBYE_MS = 1_000;
    /**
     * 1 << 20 is 1,048,576 bytes; a stored length of zero or below, or above this, stops log
     * loading.
     */
    private static final int MAX_LOG_EVENT = 1 << 20;

    /** How long a rejoin waits with nothing moving before it gives up. Tests shorten it. */
    long rejoinGiveUpMs = 90_000;

    private final Path gameDir;
    private final Path configDir;
    private class_310 client;
    private final Properties settings = new Properties();
    private KeyPair identity;
    /**
     * Volatile because mesh callbacks and background threads read the identity.
     */
    private volatile String selfId;
    private volatile String selfName;
    private boolean firstTickDone;

    // ---- the running campfyre (null when in none) ----
    private volatile String code;
    /**
     * Derived from the code, so everyone with the same code holds the same key.
     */
    private volatile byte[] groupKey;
    private volatile CampfyreGossipLog log;
    private volatile CampfyreUdpLink link;
    private volatile CampfyreMesh mesh;
    private volatile CampfyreDht dht;
    private volatile CampfyreSwarm swarm;
    private volatile CampfyreLanBeacon beacon;
    private volatile CampfyreGossipLog.GroupState state;

    // ---- the world ----
    private volatile boolean hosting;
    private volatile boolean playingAsGuest;
    /** The game is closing while we host: the server's stop commits, then closes the network. */
    private volatile boolean closingGame;
    /** Linked friends who were playing in our world at the last hosting tick, in queue order. */
    private volatile List<String> playingFriends = List.of();
    /**
     * Throttle stamps compared against `RENDEZVOUS_EVERY_MS` and the 3 s successor retry.
     */
    private volatile long publishedAtMs;
    private volatile long lookedUpAtMs;
    private volatile long successorTriedAtMs;
    /**
     * Held while a world take-over or its checks run, so at most one fetch-and-open is in flight.
     * `takeOver` clears it in a finally block.
     */
    private final AtomicBoolean worldBusy = new AtomicBoolean();
    private volatile ServerSocket guestPort;

    // ---- rejoin ----
    private volatile boolean rejoining;
    private volatile String rejoinLeftId;
    private volatile long rejoinMovedAtMs;
    private volatile String rejoinLastSituation = "";

    /** The entrypoint: the game's client and folders. */
    public CampfyreClient() {
        // A null client is resolved later by `client()`, so the entrypoint needs none.
        this(null, FabricLoader.getInstance().getGameDir(), FabricLoader.getInstance().getConfigDir());
    }

    /** One client object and game folder each (settings under {@code gameDir/config}). */
    CampfyreClient(class_310 client, Path gameDir) {
        this(client, gameDir, gameDir.resolve("config"));
    }

    private CampfyreClient(class_310 client, Path gameDir, Path configDir) {
        this.client = client;
        this.gameDir = gameDir;
        this.configDir = configDir;
    }

    private class_310 client() {
        // Filled on first use from `class_310.method_1551()`.
        if (client == null) client = class_310.method_1551();
        return client;
    }

    @Override
    public void onInitializeClient() {
        // Settings load first so the identity exists before any hook can start a group.
        loadSettings();
        CampfyreFrameCache.register();
        CampfyreManifestCache.setPersistRoot(configDir.resolve("campfyre-manifests"));
        ClientTickEvents.END_CLIENT_TICK.register(this::onEndTick);
        // The events are shared, so each handler first checks its client is ours.
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
            if (mc == client()) stop();
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(this::serverStopped);
        ScreenEvents.AFTER_INIT.register((mc, screen, width, height) -> {
            if (mc != client() || !(screen instanceof class_442 || screen instanceof class_433)) return;
            // x = width − 104 with a width of 100 leaves the button's right edge 4 px from the
            // screen edge.
            Screens.getButtons(screen).add(new CampfyreButton(width - 104, 4, 100, 20,
                    class_2561.method_43470("Campfyre"),
                    button -> mc.method_1507(new CampfyreStatusScreen(this, screen))));
        });
    }

    // ---- settings ----

    private void loadSettings() {
        Path file = configDir.resolve(SETTINGS_FILE);
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                settings.load(r);
            } catch (IOException e) {
                log("Couldn't read " + SETTINGS_FILE + ": " + e.getMessage());
            }
        }
        try {
            String pub = settings.getProperty("identity.public");
            String priv = settings.getProperty("identity.private");
            if (pub != null && priv != null) {
                // If either key fails to decode, the catch logs it and a fresh identity is made
                // below.
                identity = new KeyPair(CampfyreCrypto.decodePublicKey(pub), CampfyreCrypto.decodePrivateKey(priv));
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            log("Our identity in " + SETTINGS_FILE + " is unreadable; making a new one.");
        }
        // A new identity is written at once, so the same one is used after a restart.
        if (identity == null) {
            identity = CampfyreCrypto.generateIdentity();
            settings.setProperty("identity.public", CampfyreCrypto.encodePublicKey(identity.getPublic()));
            settings.setProperty("identity.private", CampfyreCrypto.encodePrivateKey(identity.getPrivate()));
            saveSettings();
        }
    }

    /**
     * Synchronized so concurrent callers never interleave writes of the whole properties file.
     */
    private synchronized void saveSettings() {
        try {
            Files.createDirectories(configDir);
            try (Writer w = Files.newBufferedWriter(configDir.resolve(SETTINGS_FILE), StandardCharsets.UTF_8)) {
                settings.store(w, "Campfyre");
            }
        } catch (IOException e) {
            log("Couldn't write " + SETTINGS_FILE + ": " + e.getMessage());
        }
    }

    private int port() {
        try {
            // A missing or unparsable port gives 0.
            return Integer.parseInt(settings.getProperty("port", "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Player id and name from the game session. */
    private void ensureSelf() {
        // Read once from the session; later calls keep the cached values.
        if (selfId != null) return;
        class_320 session = client().method_1548();
        selfName = session.method_1676();
        // Without a UUID, the player name doubles as the id.
        selfId = session.method_44717() != null ? session.method_44717().toString() : selfName;
    }

    // ---- the campfyre ----

    String code() { return code; }

    CampfyreMesh mesh() { return mesh; }

    CampfyreGossipLog.GroupState state() { return state; }

    /** Start or join the campfyre with this code. */
    synchronized void startCampfyre(String newCode) {
        // Joining the current code again does nothing; a different code first leaves the old
        // group.
        if (newCode.equals(code)) return;
        if (code != null) leaveCampfyre();
        ensureSelf();
        code = newCode;
        groupKey = CampfyreCrypto.deriveGroupKey(newCode);
        settings.setProperty("code", newCode);
        saveSettings();
        log = new CampfyreGossipLog();
        // The log is loaded and folded before the network starts, so `state` exists when the mesh
        // begins calling back.
        loadLog();
        refold();
        try {
            link = new CampfyreUdpLink(port());
            mesh = new CampfyreMesh(link, this);
            // A fresh random 20-byte DHT node id on every start.
            byte[] nodeId = new byte[20];
            new SecureRandom().nextBytes(nodeId);
            CampfyreDht d = new CampfyreDht(nodeId, link::sendRaw, false);
            // Datagrams the link doesn't handle itself go to the DHT, which sends back through
            // `link::sendRaw`.
            link.setRawHandler(d::onDatagram);
            d.seedRoutingTable(readDhtNodes());
            d.start();
            dht = d;
            // Bootstrap runs on its own thread, so this synchronized method doesn't wait on the
            // network.
            background("campfyre-dht-bootstrap", () -> d.bootstrap(CampfyreDht.defaultBootstrapNodes()));
            // Captured in a local so the dial lambdas keep this mesh even after the field changes.
            CampfyreMesh m = mesh;
            swarm = new CampfyreSwarm(d, CampfyreSwarm.infohashFor(newCode), a -> m.dial(a, "swarm"),
                    this::isSelf, "campfyre");
            swarm.start();
            // Test overrides can replace the LAN broadcast targets and port; without them, targets
            // stay null and the default port is used.
            String[] lanTargets = HolePuncher.testOverride("campfyre.test.lanTargets", null);
            String[] lanPort = HolePuncher.testOverride("campfyre.test.lanPort",
                    new String[] { String.valueOf(CampfyreLanBeacon.PORT) });
            List<InetSocketAddress> targets = null;
            if (lanTargets != null) {
                targets = new ArrayList<>();
                for (String t : lanTargets) targets.add(CampfyreMesh.parse(t));
            }
            beacon = new CampfyreLanBeacon(newCode, link.localPort(), a -> m.dial(a, "lan"), targets,
                    Integer.parseInt(lanPort[0]));
            beacon.start();
        } catch (IOException | RuntimeException e) {
            log("Couldn't start the campfyre's network: " + e);
        }
        // JOIN is added only when we aren't already a member, so restarting with a saved code adds
        // nothing.
        if (!state.members().contains(selfId)) addEvent(CampfyreGossipLog.EventType.JOIN, selfId, 0, null, null);
    }

    /** Leave the campfyre for good: a LEAVE event, goodbye, and the code and log forgotten. */
    synchronized void leaveCampfyre() {
        if (code == null) return;
        // LEAVE is added while the mesh is still up, so it can be pushed before the goodbye.
        addEvent(CampfyreGossipLog.EventType.LEAVE, selfId, 0, null, null);
        closeNetwork("left the campfyre");
        code = null;
        state = null;
        log = null;
        rejoining = false;
        settings.remove("code");
        saveSettings();
        try {
            Files.deleteIfExists(configDir.resolve(LOG_FILE));
        } catch (IOException e) {
            log("Couldn't remove " + LOG_FILE + ": " + e.getMessage());
        }
    }

    /** The game is closing: say goodbye and remember the DHT's nodes, once a hosted world is saved. */
    synchronized void stop() {
        if (code == null) return;
        // While hosting, closing waits for `serverStopped`, which commits the save and then closes
        // the network.
        if (hosting) {
            closingGame = true;
            return;
        }
        closeNetwork("closed the game");
    }

    /** A server stopped and saved: when it ran the campfyre's world, commit it, then finish closing. */
    private synchronized void serverStopped(MinecraftServer server) {
        // Servers running any other world are ignored.
        if (code == null || !runsCampfyreWorld(server)) return;
        // Cleared before the commit so `localStatus` reports us as not playing.
        hosting = false;
        commitSave();
        if (closingGame) {
            closingGame = false;
            closeNetwork("closed the game");
        }
    }

    private void closeNetwork(String why) {
        // The goodbye goes out first, while the link can still send.
        if (mesh != null) mesh.sayGoodbye(why, GOODBYE_MS);
        if (dht != null) {
            StringBuilder sb = new StringBuilder();
            // Up to 200 known nodes are written as `host:port` lines, which `readDhtNodes` seeds
            // from on the next start.
            for (InetSocketAddress a : dht.knownNodeAddresses(200)) {
                sb.append(a.getAddress().getHostAddress()).append(':').append(a.getPort()).append('\n');
            }
            try {
                Files.createDirectories(configDir);
                Files.writeString(configDir.resolve(DHT_NODES_FILE), sb.toString());
            } catch (IOException e) {
                log("Couldn't write " + DHT_NODES_FILE + ": " + e.getMessage());
            }
        }
        // The link closes last, since the mesh and the DHT send through it.
        if (swarm != null) swarm.close();
        if (beacon != null) beacon.close();
        if (mesh != null) mesh.close();
        if (dht != null) dht.close();
        if (link != null) link.close();
        closeGuestPort();
        swarm = null;
        beacon = null;
        mesh = null;
        dht = null;
        link = null;
        hosting = false;
        playingAsGuest = false;
    }

    private List<InetSocketAddress> readDhtNodes() {
        List<InetSocketAddress> out = new ArrayList<>();
        try {
            Path file = configDir.resolve(DHT_NODES_FILE);
            if (!Files.exists(file)) return out;
            for (String line : Files.readAllLines(file)) {
                // Blank lines and lines `CampfyreMesh.parse` returns null for are skipped.
                InetSocketAddress a = line.isBlank() ? null : CampfyreMesh.parse(line.trim());
                if (a != null) out.add(a);
            }
        } catch (IOException e) {
            log("Couldn't read " + DHT_NODES_FILE + ": " + e.getMessage());
        }
        return out;
    }

    /** An address of this machine at our link's port: the swarm hands us back our own announce. */
    private boolean isSelf(InetSocketAddress a) {
        CampfyreUdpLink l = link;
        // A different port is never us, whatever the address.
        if (l == null || a.getPort() != l.localPort()) return false;
        InetAddress ip = a.getAddress();
        try {
            // Loopback, wildcard, or an address bound to a local interface; a lookup failure
            // counts as not self.
            return ip.isLoopbackAddress() || ip.isAnyLocalAddress() || NetworkInterface.getByInetAddress(ip) != null;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- the group log ----

    private void loadLog() {
        Path file = configDir.resolve(LOG_FILE);
        if (!Files.exists(file)) return;
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            // Records are a 4-byte length followed by that many bytes of encoded event, read until
            // the stream reports nothing available.
            while (in.available() > 0) {
                int len = in.readInt();
                // A bad length means the rest can't be framed, so reading stops and earlier events
                // are kept.
                if (len <= 0 || len > MAX_LOG_EVENT) break;
                byte[] bytes = new byte[len];
                in.readFully(bytes);
                try {
                    // Each event goes through `addIfValid`, so stored events are checked the same
                    // way as received ones.
                    log.addIfValid(CampfyreGossipLog.decode(bytes));
                } catch (RuntimeException ignored) {
                    // one unreadable event doesn't cost the rest
                }
            }
        } catch (IOException e) {
            log("Couldn't read " + LOG_FILE + ": " + e.getMessage());
        }
    }

    private synchronized void saveLog() {
        CampfyreGossipLog l = log;
        if (l == null) return;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Every event `missingFrom` returns for an empty set is rewritten, in the same
            // length-prefixed form `loadLog` reads.
            for (CampfyreGossipLog.GroupEvent e : l.missingFrom(Set.of())) {
                byte[] encoded = CampfyreGossipLog.encode(e);
                out.writeInt(encoded.length);
                out.write(encoded);
            }
            Files.createDirectories(configDir);
            // The file is replaced whole on every save.
            Files.write(configDir.resolve(LOG_FILE), bytes.toByteArray());
        } catch (IOException e) {
            log("Couldn't write " + LOG_FILE + ": " + e.getMessage());
        }
    }

    private void refold() {
        CampfyreGossipLog l = log;
        // The state is rebuilt from the whole log each time rather than updated in place.
        if (l != null) state = l.deriveState();
    }

    /** Sign an event about {@code playerId} (ourselves, or a host that timed out), add it, save it,
     *  and push it to the mesh. */
    private synchronized void addEvent(CampfyreGossipLog.EventType type, String playerId, long saveVersion,
                                       byte[] contentHash, byte[] payload) {
        CampfyreGossipLog l = log;
        if (l == null) return;
        try {
            // Our own events carry the session name; events about others, such as a host timeout,
            // use `nameOf`.
            String name = playerId.equals(selfId) ? selfName : nameOf(playerId);
            CampfyreGossipLog.GroupEvent e = CampfyreGossipLog.createEvent(type, playerId, name,
                    System.currentTimeMillis(), saveVersion, contentHash, payload, null, identity);
            // A rejected event is neither saved nor pushed.
            if (!l.addIfValid(e)) return;
            saveLog();
            refold();
            if (mesh != null) mesh.pushEvents(List.of(e));
        } catch (GeneralSecurityException e) {
            log("Couldn't sign a " + type + " event: " + e.getMessage());
        }
    }

    /** The player's name as the log last gave it, else the id. */
    String nameOf(String playerId) {
        if (playerId == null) return "nobody";
        if (playerId.equals(selfId)) return selfName;
        CampfyreMesh m = mesh;
        // A linked peer's name wins over anything in the log.
        CampfyreMesh.Peer p = m == null ? null : m.peer(playerId);
        if (p != null) return p.name;
        CampfyreGossipLog l = log;
        CampfyreGossipLog.GroupEvent newest = null;
        if (l != null) {
            // Only events signed with the player's pinned key speak for them.
            byte[] pinned = l.pinnedKeyOf(playerId);
            for (CampfyreGossipLog.GroupEvent e : l.missingFrom(Set.of())) {
                // HOST_TIMEOUT events are skipped even though they name the player, and an event
                // counts only when its signer key equals the player's pinned key.
                if (e.type() != CampfyreGossipLog.EventType.HOST_TIMEOUT && e.playerId().equals(playerId)
                        && Arrays.equals(pinned, e.signerPublicKeyRaw())
                        && (newest == null || e.timestampMs() > newest.timestampMs())) newest = e;
            }
        }
        // With no such event, or an empty name in it, the id stands in.
        return newest == null || newest.playerName().isEmpty() ? playerId : newest.playerName();
    }

    // ---- CampfyreMesh.Host ----

    @Override public String groupId() { return code; }

    @Override public byte[] groupKey() { return groupKey; }

    @Override public String selfId() {
        ensureSelf();
        return selfId;
    }

    @Override public String selfName() {
        ensureSelf();
        return selfName;
    }

    @Override public KeyPair identity() { return identity; }

    @Override public CampfyreGossipLog log() { return log; }

    @Override public byte[] pinnedIdentity(String id) {
        CampfyreGossipLog l = log;
        return l == null ? null : l.pinnedKeyOf(id);
    }

    @Override public void logChanged(String sourcePeerId) {
        saveLog();
        refold();
    }

    @Override public Map<String, Object> localStatus() {
        // Sent as a Long because decoded bencode integers are Longs; `playingFriends` checks for
        // `1L`.
        return Map.of("playing", hosting || playingAsGuest ? 1L : 0L);
    }

    @Override public void peerUp(CampfyreMesh.Peer peer) {
        CampfyreToast.showEvent(peer.name + " is here", peer.via == null
                ? "Linked with your campfyre." : "Linked through a friend.");
    }

    @Override public void peerDown(CampfyreMesh.Peer peer, String why) {
        CampfyreToast.showEvent(peer.name + " left", why);
        CampfyreGossipLog.GroupState s = state;
        // A host lost without a goodbye: any member may say so.
        if (s != null && peer.id.equals(s.hostId()) && !why.startsWith("said goodbye")) {
            addEvent(CampfyreGossipLog.EventType.HOST_TIMEOUT, peer.id, 0, null, null);
        }
    }

    @Override public void frame(CampfyreMesh.Peer peer, String type, Map<String, Object> frame) {
        log("A frame of unknown type " + type + " from " + peer.name + " was ignored.");
    }

    @Override public void service(String peerId, String svc, CampfyreSecureChannel ch, Map<String, Object> helloExtra) {
        if (CampfyreMesh.SVC_TRANSFER.equals(svc)) {
            // The whole world folder is streamed to the peer, and the channel is closed in finally
            // whether or not the send succeeded.
            CampfyreDirectTransfer.Link out = CampfyreDirectTransfer.of(ch);
            out.background();
            try {
                CampfyreDirectTransfer.sendDirectory(out, worldDir(), CampfyreDirectTransfer.NO_PROGRESS);
                log("Sent the world to " + nameOf(peerId) + ".");
            } catch (IOException e) {
                log("Sending the world to " + nameOf(peerId) + " failed: " + e.getMessage());
            } finally {
                ch.close();
            }
            return;
        }
        // The game service is served only while we host and a server object exists.
        class_1132 server = hosting ? client().method_1576() : null;
        if (CampfyreMesh.SVC_GAME.equals(svc) && server != null) {
            try {
                // Connects over loopback to the port `method_3756` returns, then pipes bytes in
                // both directions.
                Socket game = new Socket(InetAddress.getLoopbackAddress(), server.method_3756());
                // Both pipes share this closer, so whichever direction ends first tears down the
                // channel and the socket.
                java.util.function.Consumer<Boolean> both = ended -> {
                    ch.close();
                    closeQuietly(game);
                };
                pipe(ch.in(), game.getOutputStream(), both, "campfyre-game-in");
                pipe(game.getInputStream(), ch.out(), both, "campfyre-game-out");
                return;
            } catch (IOException e) {
                log("Couldn't reach our own world for " + nameOf(peerId) + ": " + e.getMessage());
            }
        }
        // Any other service, or a game request while not hosting, is refused by closing the
        // channel.
        ch.close();
    }

    // ---- ticks ----

    private void onEndTick(class_310 mc) {
        if (mc != client()) return;
        // The saved code is started on the first tick, once the session exists, rather than at
        // init.
        if (!firstTickDone) {
            firstTickDone = true;
            ensureSelf();
            String saved = settings.getProperty("code");
            if (saved != null && !saved.isBlank()) startCampfyre(saved.trim());
        }
        if (code == null || log == null) return;
        // Hosting runs first, so `hosting` is current before the successor and rejoin checks read
        // it.
        tickHosting(mc);
        tickSuccessor(mc);
        tickLookup();
        tickRejoin(mc);
    }

    /** The campfyre world's folder under {@code saves/}: the setting, or one derived from the group. */
    String worldFolder() {
        String w = settings.getProperty("world");
        if (w != null && !w.isBlank()) return w.trim();
        // A 4-byte HKDF tag gives 8 hex digits, so everyone with the same code gets the same
        // `campfyre-` folder name.
        byte[] tag = CampfyreCrypto.hkdfSha256(groupKey, null, "campfyre-world".getBytes(StandardCharsets.UTF_8), 4);
        StringBuilder sb = new StringBuilder("campfyre-");
        for (byte b : tag) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private Path worldDir() {
        return gameDir.resolve("saves").resolve(worldFolder());
    }

    /** The folder this server (null when none) runs, or null. */
    private static Path openWorld(MinecraftServer server) {
        return server == null ? null : server.method_27050(class_5218.field_24188).toAbsolutePath().normalize();
    }

    /** Whether this server (null when none) runs the campfyre's world. */
    private boolean runsCampfyreWorld(MinecraftServer server) {
        // Both paths are made absolute and normalized; a null server gives null, which never
        // equals.
        return worldDir().toAbsolutePath().normalize().equals(openWorld(server));
    }

    private void tickHosting(class_310 mc) {
        class_1132 server = mc.method_1576();
        if (runsCampfyreWorld(server)) {
            if (!server.method_3860()) server.method_3763(null, false, class_3521.method_15302());
            hosting = true;
            rejoining = false;
            // Host is claimed only when the log says nobody hosts.
            if (state.hostId() == null) addEvent(CampfyreGossipLog.EventType.CLAIM_HOST, selfId, 0, null, null);
            // A snapshot is kept each tick because `commitSave` runs after the server stops and
            // its players' statuses may be gone.
            playingFriends = playingFriends();
            // Publishing runs at most once every 20 s, off the tick thread.
            if (System.currentTimeMillis() - publishedAtMs > RENDEZVOUS_EVERY_MS) {
                publishedAtMs = System.currentTimeMillis();
                background("campfyre-rendezvous-publish", this::publishRendezvous);
            }
        } else {
            hosting = false;
        }
    }

    /** Linked friends whose status says they are playing, in the group's queue order. */
    private List<String> playingFriends() {
        List<String> playing = new ArrayList<>();
        CampfyreMesh m = mesh;
        CampfyreGossipLog.GroupState s = state;
        if (s == null) return playing;
        for (String id : s.queue()) {
            CampfyreMesh.Peer p = m == null ? null : m.peer(id);
            // A peer counts only when it is linked and its status holds the Long 1.
            if (p != null && p.status.get("playing") instanceof Long l && l == 1L) playing.add(id);
        }
        return playing;
    }

    /** The world was saved and closed: commit it, stepping down and naming a friend who was playing. */
    private void commitSave() {
        CampfyreGossipLog.GroupState s = state;
        if (s == null) return;
        try {
            byte[] root = CampfyreDirectTransfer.rootHash(CampfyreDirectTransfer.computeManifest(worldDir()));
            String successor = null;
            // Who played at the last hosting tick, or says so now: the world may close before
            // their newest status comes in.
            Set<String> played = new HashSet<>(playingFriends);
            // The union of the last snapshot and the current statuses, so a friend counts if
            // either says they played.
            played.addAll(playingFriends());
            // The first player in queue order who played and is still linked becomes the
            // successor; if none, no successor is named.
            for (String id : s.queue()) {
                if (played.contains(id) && mesh != null && mesh.isUp(id)) {
                    successor = id;
                    break;
                }
            }
            // The next version is one past the folded one: with version 3 committed, this commits
            // 4 with the world's root hash.
            addEvent(CampfyreGossipLog.EventType.SAVE_COMMITTED, selfId, s.saveVersion() + 1, root,
                    CampfyreGossipLog.steppingDownPayload(successor));
            log("Committed save version " + (s.saveVersion() + 1)
                    + (successor == null ? "." : ", handing the world to " + nameOf(successor) + "."));
        } catch (IOException e) {
            log("Couldn't read the world to commit it: " + e.getMessage());
        }
    }

    private void publishRendezvous() {
        CampfyreDht d = dht;
        CampfyreUdpLink l = link;
        if (d == null || l == null) return;
        List<CampfyreRendezvous.CandidateAddress> candidates = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp()) continue;
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    // Every IPv4 address on every up interface is offered at the link's port; IPv6
                    // addresses are skipped.
                    if (a instanceof Inet4Address) {
                        candidates.add(new CampfyreRendezvous.CandidateAddress("lan", a.getHostAddress(), l.localPort()));
                    }
                }
            }
            CampfyreRendezvous.publish(d, code, selfId, candidates, Duration.ofSeconds(10), selfId);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            log("Couldn't publish where we host: " + e.getMessage());
        }
    }

    /** A member not linked with the host looks the host's record up and dials it. */
    private void tickLookup() {
        CampfyreGossipLog.GroupState s = state;
        CampfyreMesh m = mesh;
        // Only a member who isn't the host and isn't linked to a known host looks it up.
        if (s == null || m == null || s.hostId() == null || s.hostId().equals(selfId) || m.isUp(s.hostId())) return;
        // Lookups are throttled to one per 20 s.
        if (System.currentTimeMillis() - lookedUpAtMs < RENDEZVOUS_EVERY_MS) return;
        lookedUpAtMs = System.currentTimeMillis();
        String hostId = s.hostId();
        String c = code;
        CampfyreDht d = dht;
        if (d == null) return;
        // The fields are copied to locals first, so the lookup thread uses this tick's code, host
        // and DHT.
        background("campfyre-rendezvous-lookup", () -> {
            try {
                CampfyreRendezvous.discover(d, c, hostId, Duration.ofSeconds(5)).ifPresent(set -> {
                    for (CampfyreRendezvous.CandidateAddress a : set.addresses()) {
                        m.dial(new InetSocketAddress(a.host(), a.port()), "rendezvous");
                    }
                });
            } catch (GeneralSecurityException | RuntimeException e) {
                log("Couldn't look up where " + nameOf(hostId) + " hosts: " + e.getMessage());
            }
        });
    }

    /** Named successor and nobody hosts: fetch the committed save if ours differs, then open it. */
    private void tickSuccessor(class_310 mc) {
        CampfyreGossipLog.GroupState s = state;
        // All of these must hold: nobody hosts, we are the named next host, we aren't hosting, and
        // neither `field_1687` nor a server is present.
        if (s == null || s.hostId() != null || !selfId.equals(s.nextHostId()) || hosting
                || mc.field_1687 != null || mc.method_1576() != null) return;
        // A failed attempt is retried no sooner than 3 s later.
        if (System.currentTimeMillis() - successorTriedAtMs < 3_000) return;
        successorTriedAtMs = System.currentTimeMillis();
        // If the flag is already held, another take-over or button press is running and this tick
        // does nothing.
        if (worldBusy.compareAndSet(false, true)) takeOver(s, mc);
    }

    /** In the background, with {@link #worldBusy} held: fetch the committed save if needed, then
     *  open it as its host. */
    private void takeOver(CampfyreGossipLog.GroupState s, class_310 mc) {
        background("campfyre-take-over", () -> {
            try {
                // A non-null reason means the fetch didn't happen, so the previous host is kept
                // and nothing opens; the next successor tick can retry.
                if (fetchIfNeeded(s) == null) {
                    dropPreviousHost();
                    // The open is queued through `mc.execute` rather than run on this background
                    // thread.
                    mc.execute(() -> openCampfyreWorld(mc));
                }
            } finally {
                // Released however the attempt ended, so later ticks or the button can try again.
                worldBusy.set(false);
            }
        });
    }

    /** Null when our copy is the committed one (fetching it first when needed); otherwise why not. */
    private String fetchIfNeeded(CampfyreGossipLog.GroupState s) {
        Path dir = worldDir();
        try {
            // A failed read of our copy falls through to fetching a fresh one.
            if (ourCopyIsCommitted(s)) return null;
        } catch (IOException e) {
            log("Couldn't read our copy of the world: " + e.getMessage());
        }
        String committer = s.committerId();
        CampfyreMesh m = mesh;
        // Only the committer can send the committed save, so it must be linked.
        if (m == null || !m.isUp(committer)) return nameOf(committer) + " has the newest save and isn't here.";
        CampfyreTransferProgress.begin("Bringing the world over", "Asking " + nameOf(committer) + "...");
        CampfyreToast.showLive(CampfyreTransferProgress.ACTIVITY);
        try (CampfyreSecureChannel ch = m.openService(committer, CampfyreMesh.SVC_TRANSFER, CampfyreMesh.HANDSHAKE_MS)) {
            if (ch == null) throw new IOException(nameOf(committer) + " didn't answer");
            Files.createDirectories(dir);
            // The committed content hash is passed along, so the received folder is matched
            // against the version in the log.
            CampfyreDirectTransfer.receiveDirectory(CampfyreDirectTransfer.of(ch), dir, s.contentHash(), null,
                    new CampfyreDirectTransfer.Progress() {
                        @Override
                        public void onProgress(long bytesDone, long bytesTotal, int filesDone, int filesTotal,
                                               String currentFile) {
                            CampfyreTransferProgress.update(bytesDone, bytesTotal, filesDone, filesTotal, currentFile);
                        }

                        @Override
                        public void onPhase(String status) {
                            if (status != null) CampfyreTransferProgress.phase(status);
                        }
                    });
            CampfyreTransferProgress.finish("The world is here.");
            return null;
        } catch (IOException | RuntimeException e) {
            CampfyreTransferProgress.fail(e.getMessage());
            log("Fetching the world from " + nameOf(committer) + " failed: " + e.getMessage());
            return "Couldn't bring the world over: " + e.getMessage();
        }
    }

    /** No save was committed yet, or our copy of the world is the committed one. */
    private boolean ourCopyIsCommitted(CampfyreGossipLog.GroupState s) throws IOException {
        Path dir = worldDir();
        // Version 0 means nothing was committed, so any copy, or none, counts as current.
        return s.saveVersion() == 0 || (Files.isDirectory(dir) && Arrays.equals(s.contentHash(),
                CampfyreDirectTransfer.rootHash(CampfyreDirectTransfer.computeManifest(dir))));
    }

    /** The previous host's player lives in level.dat; without it the new host plays as itself. */
    private void dropPreviousHost() {
        java.io.File levelDat = worldDir().resolve("level.dat").toFile();
        // Without `level.dat` there is nothing to drop.
        if (!levelDat.isFile()) return;
        try {
            class_2487 root = CampfyreNbtCompat.readCompressed(levelDat);
            class_2487 data = root.method_68568("Data");
            // If there is no Player tag, the file is left untouched.
            if (!data.method_10545("Player")) return;
            data.method_10551("Player");
            root.method_10566("Data", data);
            CampfyreNbtCompat.writeCompressed(root, levelDat);
        } catch (IOException e) {
            log("Couldn't update level.dat: " + e.getMessage());
        }
    }

    private void openCampfyreWorld(class_310 mc) {
        // Does nothing if a server or `field_1687` is already present.
        if (mc.method_1576() != null || mc.field_1687 != null) return;
        mc.method_41735().method_57784(worldFolder(), () -> {});
    }

    // ---- the world button (status screen) ----

    /** "Share this world", "Host the world", "Join NAME's world", or null: nothing to do now. */
    String worldButtonLabel() {
        CampfyreGossipLog.GroupState s = state;
        // No button while we host, play as a guest, or a take-over holds `worldBusy`.
        if (s == null || hosting || playingAsGuest || worldBusy.get()) return null;
        class_310 mc = client();
        if (s.hostId() == null) {
            // With a server running and nothing committed yet, the open world can become the
            // group's; once a version exists, no button.
            if (mc.method_1576() != null) return s.saveVersion() == 0 ? "Share this world" : null;
            return mc.field_1687 == null ? "Host the world" : null;
        }
        // Join is offered only for a linked host other than ourselves.
        if (!s.hostId().equals(selfId) && mesh != null && mesh.isUp(s.hostId()) && mc.field_1687 == null) {
            return "Join " + nameOf(s.hostId()) + "'s world";
        }
        return null;
    }

    /** Runs the world button's action; a line to show when it can't, else null. */
    String pressWorldButton() {
        String label = worldButtonLabel();
        if (label == null) return null;
        class_310 mc = client();
        CampfyreGossipLog.GroupState s = state;
        if (label.startsWith("Share")) {
            // Records the running world's folder name, which `worldFolder` then prefers over the
            // derived name.
            settings.setProperty("world", openWorld(mc.method_1576()).getFileName().toString());
            saveSettings();
            return null;
        }
        if (label.startsWith("Join")) {
            joinAsGuest(s.hostId());
            return null;
        }
        // Returns quietly when a take-over already holds the flag.
        if (!worldBusy.compareAndSet(false, true)) return null;
        CampfyreMesh m = mesh;
        try {
            // Each early return below releases `worldBusy` itself; the path that reaches
            // `takeOver` leaves the release to it.
            if (ourCopyIsCommitted(s)) {
                worldBusy.set(false);
                openCampfyreWorld(mc);
                return null;
            }
            if (m == null || !m.isUp(s.committerId())) {
                worldBusy.set(false);
                return nameOf(s.committerId()) + " has the newest save and isn't here.";
            }
        } catch (IOException e) {
            worldBusy.set(false);
            return "Couldn't read the world: " + e.getMessage();
        }
        takeOver(s, mc);
        return null;
    }

    // ---- guests ----

    /** A loopback port piped to the host's {@code game} service, and the game connected to it. */
    private void joinAsGuest(String hostId) {
        class_310 mc = client();
        try {
            // Any earlier guest port is closed, so only one is open at a time.
            closeGuestPort();
            // Port 0 lets the system choose a free port; the backlog is 1 and it binds to loopback
            // only.
            ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            guestPort = server;
            background("campfyre-guest", () -> serveGuest(server, hostId));
            String address = "127.0.0.1:" + server.getLocalPort();
            class_412.method_36877(new class_442(), mc, class_639.method_2950(address),
                    new class_642(nameOf(hostId) + "'s world", address, class_642.class_8678.field_45611), false, null);
        } catch (IOException e) {
            log("Couldn't join " + nameOf(hostId) + "'s world: " + e.getMessage());
        }
    }

    private void serveGuest(ServerSocket server, String hostId) {
        // Each accepted game connection gets its own secure channel until the port is closed.
        while (!server.isClosed()) {
            Socket game;
            try {
                game = server.accept();
            } catch (IOException e) {
                return;
            }
            CampfyreSecureChannel ch;
            try {
                CampfyreMesh m = mesh;
                ch = m == null ? null : m.openService(hostId, CampfyreMesh.SVC_GAME, CampfyreMesh.HANDSHAKE_MS);
            } catch (IOException e) {
                ch = null;
            }
            // If the host can't be reached, that game connection is dropped and the loop waits for
            // the next one.
            if (ch == null) {
                closeQuietly(game);
                continue;
            }
            playingAsGuest = true;
            CampfyreSecureChannel channel = ch;
            // Whichever side ends first says who left: our game (our own leaving) or the host.
            AtomicBoolean ended = new AtomicBoolean();
            // The `ended` flag makes the teardown run once, for whichever pipe finishes first.
            java.util.function.Consumer<Boolean> hostSide = hostEnded -> {
                if (!ended.compareAndSet(false, true)) return;
                playingAsGuest = false;
                channel.close();
                closeQuietly(game);
                if (hostEnded) startRejoin(hostId);
            };
            try {
                // Game to host: when our game's stream ends we left (false); when the write to the
                // host fails the host is gone (true).
                pipe(game.getInputStream(), channel.out(), sourceEnded -> hostSide.accept(!sourceEnded),
                        "campfyre-guest-out");
                // Host to game: the `hostEnded` flag is the pipe's own `sourceEnded`, so the host
                // closing its side reports true and starts a rejoin.
                pipe(channel.in(), game.getOutputStream(), hostSide, "campfyre-guest-in");
            } catch (IOException e) {
                // If a stream can't be obtained, this is treated as our own leaving, so no rejoin
                // starts.
                hostSide.accept(false);
            }
        }
    }

    private void closeGuestPort() {
        ServerSocket s = guestPort;
        // The field is cleared before closing, so a later call never closes the same socket twice.
        guestPort = null;
        if (s != null) closeQuietly(s);
    }

    // ---- rejoin ----

    private void startRejoin(String leftId) {
        if (code == null) return;
        rejoinLeftId = leftId;
        // The stall clock starts now; `tickRejoin` pushes it forward whenever something changes.
        rejoinMovedAtMs = System.currentTimeMillis();
        rejoinLastSituation = "";
        rejoining = true;
        log(nameOf(leftId) + "'s world went away; keeping the world going.");
        class_310 mc = client();
        // The screen opens only if the rejoin wasn't cancelled in the meantime.
        mc.execute(() -> {
            if (rejoining) mc.method_1507(new CampfyreRejoinScreen(this));
        });
    }

    private void tickRejoin(class_310 mc) {
        if (!rejoining) return;
        CampfyreGossipLog.GroupState s = state;
        String host = s.hostId();
        if (hosting) {
            rejoining = false;
            return;
        }
        // A different linked host, not ourselves and not the one who left, is joined at once while
        // we are neither in a world nor a guest.
        if (host != null && !host.equals(selfId) && !host.equals(rejoinLeftId) && mesh != null && mesh.isUp(host)
                && mc.field_1687 == null && !playingAsGuest) {
            rejoining = false;
            joinAsGuest(host);
            return;
        }
        // The game showed the title as the connection ended: the rejoin screen goes over it.
        if (mc.field_1755 instanceof class_442 && mc.field_1687 == null) mc.method_1507(new CampfyreRejoinScreen(this));
        String situation = describeRejoin();
        CampfyreTransferProgress.Snapshot t = CampfyreTransferProgress.snapshot();
        String next = s.nextHostId();
        // When we are next, we can host if the committer is linked; otherwise the named next host
        // must be linked.
        boolean couldHost = next != null && (next.equals(selfId) ? mesh != null && mesh.isUp(s.committerId())
                : mesh != null && mesh.isUp(next));
        // A new situation, an unfinished transfer, or a possible host all count as movement and
        // restart the give-up clock.
        if (!situation.equals(rejoinLastSituation) || (t != null && !t.finished()) || couldHost) {
            rejoinLastSituation = situation;
            rejoinMovedAtMs = System.currentTimeMillis();
        }
    }

    boolean rejoinStalled() {
        // True once nothing has moved for longer than `rejoinGiveUpMs`, 90 s unless changed.
        return rejoining && System.currentTimeMillis() - rejoinMovedAtMs > rejoinGiveUpMs;
    }

    void rejoinGaveUp() {
        rejoining = false;
        log("Gave up waiting for someone to pick the world up.");
    }

    void declineRejoin() {
        rejoining = false;
    }

    String rejoinHeadline() {
        return nameOf(rejoinLeftId) + " left the world.";
    }

    String describeRejoin() {
        CampfyreGossipLog.GroupState s = state;
        if (s == null) return "You're not in a campfyre any more.";
        CampfyreTransferProgress.Snapshot t = CampfyreTransferProgress.snapshot();
        if (t != null && !t.finished()) {
            // For example, title "Fetching", phase "files" and fraction 0.42 give "Fetching: files
            // (42%)"; a negative fraction leaves out the percentage.
            String line = t.title() + (t.phase() == null || t.phase().isEmpty() ? "" : ": " + t.phase());
            return t.fraction() < 0 ? line : line + " (" + Math.round(t.fraction() * 100) + "%)";
        }
        if (s.hostId() != null && !s.hostId().equals(selfId)) return "Joining " + nameOf(s.hostId()) + "'s world...";
        if (selfId.equals(s.nextHostId())) return "The world was handed to you: picking it up...";
        if (s.nextHostId() != null) return "Waiting for " + nameOf(s.nextHostId()) + " to pick the world up...";
        return "Waiting for anyone in the campfyre to pick the world up...";
    }

    String rejoinFootnote() {
        return "Back to title stops waiting. You can join again from the Campfyre button.";
    }

    // ---- diagnostics ----

    @Environment(EnvType.CLIENT)
    enum Health { GOOD, WARN, BAD, NEUTRAL }

    @Environment(EnvType.CLIENT)
    record Diagnostic(String label, String value, String explanation, Health health) {}

    List<Diagnostic> buildDiagnostics() {
        List<Diagnostic> rows = new ArrayList<>();
        CampfyreGossipLog.GroupState s = state;
        CampfyreMesh m = mesh;
        if (code == null || s == null || m == null) {
            rows.add(new Diagnostic("Campfyre", "You're not in a campfyre.",
                    "Start one or join a friend's from the Campfyre screen.", Health.NEUTRAL));
            return rows;
        }
        long now = System.currentTimeMillis();
        int friends = 0, linked = 0;
        List<String> suspect = new ArrayList<>();
        for (String id : s.members()) {
            // Members other than ourselves count as friends; only those the mesh knows count as
            // linked.
            if (id.equals(selfId)) continue;
            friends++;
            CampfyreMesh.Peer p = m.peer(id);
            if (p == null) continue;
            linked++;
            if (p.suspect()) suspect.add(p.name);
        }
        rows.add(new Diagnostic("Friends linked",
                linked == 0 ? "No friend is linked." : linked + " of " + friends + " friends linked"
                        + (suspect.isEmpty() ? "." : "; not heard lately: " + String.join(", ", suspect) + "."),
                friends == 0 ? "Share your invite code: friends who join show up here."
                        : "Linked friends can see each other and play together.",
                linked == 0 ? (friends == 0 ? Health.NEUTRAL : Health.WARN)
                        : suspect.isEmpty() && linked == friends ? Health.GOOD : Health.WARN));
        List<String> behind = new ArrayList<>();
        // A linked peer counts as behind whenever its log digest differs from ours.
        for (CampfyreMesh.Peer p : m.peers()) if (!p.logDigest.equals(m.logDigest())) behind.add(p.name);
        rows.add(new Diagnostic("Group log", log.size() + " events; "
                + (behind.isEmpty() ? "in step with every linked friend." : "catching up with " + String.join(", ", behind) + "."),
                "Who is in, who hosts and which save is newest, agreed between you.",
                behind.isEmpty() ? Health.GOOD : Health.WARN));
        CampfyreDht d = dht;
        if (d != null) {
            int size = d.routingTableSize();
            rows.add(new Diagnostic("Finding friends online", size + " helper nodes known"
                    + (d.lastAnswerAtMs() == 0 ? ", no answer yet." : ", last answer " + ago(now, d.lastAnswerAtMs()) + "."),
                    "A public swarm helps friends on other networks find each other.",
                    size >= CampfyreDht.HEALTHY_ROUTING_TABLE ? Health.GOOD : size > 0 ? Health.WARN : Health.BAD));
        }
        CampfyreSwarm w = swarm;
        if (w != null) {
            rows.add(new Diagnostic("Announcing", (w.announcedAtMs() == 0 ? "Not announced yet"
                    : "Announced " + ago(now, w.announcedAtMs()) + " to " + w.lastAnnounceAcks() + " nodes")
                    + "; " + w.candidatesSeen() + " possible friends seen.",
                    "Friends find your campfyre through these announcements.",
                    w.announcedAtMs() == 0 ? Health.WARN : Health.GOOD));
        }
        CampfyreLanBeacon b = beacon;
        if (b != null) {
            rows.add(new Diagnostic("Local network", b.notesSent() + " notes sent, " + b.friendsFound() + " friends found.",
                    "Friends on the same network find each other directly.", Health.NEUTRAL));
        }
        rows.add(new Diagnostic("World", s.hostId() == null ? "Nobody hosts right now"
                + (s.saveVersion() == 0 ? "." : "; save version " + s.saveVersion() + " is with " + nameOf(s.committerId()) + ".")
                : nameOf(s.hostId()) + " hosts save version " + s.saveVersion() + ".",
                "The world moves to the next host when the host leaves.", Health.NEUTRAL));
        boolean portable = CampfyreCrypto.deterministicDerivationIsPortable();
        rows.add(new Diagnostic("Key derivation", portable ? "Works on this Java." : "Broken on this Java.",
                portable ? "Everyone derives the same keys from the invite code." : CampfyreCrypto.derivationBrokenMessage(),
                portable ? Health.GOOD : Health.BAD));
        return rows;
    }

    private static String ago(long now, long thenMs) {
        // Whole seconds: 12,500 ms ago shows "12 s ago", and a time in the future shows 0.
        return Math.max(0, (now - thenMs) / 1000) + " s ago";
    }

    /** Every row as plain text, with no invite code and no address. */
    String buildDiagnosticReport() {
        // Built only from the diagnostic rows plus version strings.
        StringBuilder sb = new StringBuilder("Campfyre " + modVersionString() + " on Minecraft "
                + minecraftVersionString() + "\n");
        for (Diagnostic d : buildDiagnostics()) {
            sb.append(d.health()).append(" ").append(d.label()).append(": ").append(d.value())
                    .append(" (").append(d.explanation()).append(")\n");
        }
        return sb.toString();
    }

    void retryNow() {
        if (swarm != null) swarm.hurry();
        if (beacon != null) beacon.hurry();
        if (mesh != null) mesh.nudge();
    }

    static String modVersionString() {
        return versionOf("campfyre");
    }

    static String minecraftVersionString() {
        return versionOf("minecraft");
    }

    private static String versionOf(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("unknown");
    }

    // ---- plumbing ----

    private static void background(String name, Runnable r) {
        Thread t = new Thread(r, name);
        // Daemon threads don't keep the game running after it closes.
        t.setDaemon(true);
        t.start();
    }

    /** One-way byte copy; {@code finished} learns whether the source ended (else the write failed). */
    private static void pipe(InputStream in, OutputStream out, java.util.function.Consumer<Boolean> finished,
                             String name) {
        background(name, () -> {
            byte[] buf = new byte[16 * 1024];
            // Starts as true and is false only while a write is in progress, so a failed write
            // reports false and a read failure or end of input reports true.
            boolean sourceEnded = true;
            try {
                int n;
                while ((n = in.read(buf)) >= 0) {
                    sourceEnded = false;
                    out.write(buf, 0, n);
                    // Flushed after each chunk, so game packets aren't held in a buffer.
                    out.flush();
                    sourceEnded = true;
                }
            } catch (IOException ignored) {
                // a direction ending is the connection ending
            } finally {
                // The callback always runs, whether the copy ended normally or threw.
                finished.accept(sourceEnded);
            }
        });
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
