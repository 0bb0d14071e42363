// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

/**
 * IntegratedServer: opens a world folder (making a new world with a level.dat when there is none)
 * and says whose player data it loaded; opened to LAN it listens on loopback, each connection's
 * first line being "UUID NAME"; stopping writes level.dat's Data.Player for the host and a
 * playerdata/UUID.dat for the host and each connected player, then closes the connections and
 * fires SERVER_STOPPED.
 */
public class class_1132 extends MinecraftServer {
    private final class_320 host;
    private final Map<Socket, String[]> players = new LinkedHashMap<>();
    private ServerSocket lan;
    private volatile boolean stopping;

    class_1132(class_320 host, Path worldDir) throws IOException {
        super(worldDir);
        this.host = host;
        Files.createDirectories(worldDir);
        Path levelDat = worldDir.resolve("level.dat");
        if (!Files.exists(levelDat)) {
            class_2487 data = new class_2487();
            data.method_10582("LevelName", worldDir.getFileName().toString());
            class_2487 root = new class_2487();
            root.method_10566("Data", data);
            class_2507.method_30614(root, levelDat);
            System.out.println("Made a new world in " + worldDir);
        }
        class_2487 data = class_2507.method_30613(levelDat, class_2505.method_53898()).method_68568("Data");
        Path own = playerFile(host.method_44717().toString());
        // This only prints where the host's data was found; nothing is read into a player, unlike
        // the game, which restores the host's state from that data.
        if (data.method_10545("Player")) {
            System.out.println("Loaded the player data of " + data.method_68568("Player").get("Name") + " from level.dat");
        } else if (Files.exists(own)) {
            System.out.println("Loaded the player data of " + class_2507.method_30613(own, class_2505.method_53898()).get("Name")
                    + " from playerdata/" + own.getFileName());
        } else {
            System.out.println("No player data for " + host.method_1676() + ": a new player");
        }
    }

    private Path playerFile(String uuid) {
        return worldDir.resolve("playerdata").resolve(uuid + ".dat");
    }

    private static class_2487 playerTag(String uuid, String name) {
        class_2487 tag = new class_2487();
        tag.method_10582("UUID", uuid);
        tag.method_10582("Name", name);
        return tag;
    }

    /**
     * The game mode and cheats arguments are ignored in this stub, whereas the game applies them
     * to the world it opens to LAN.
     */
    public boolean method_3763(class_1934 gameMode, boolean cheats, int port) {
        if (lan != null) {
            return false;
        }
        try {
            lan = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return false;
        }
        serverPort = lan.getLocalPort();
        System.out.println("Local game hosted on port " + serverPort);
        start(this::acceptAll, "stand-in LAN");
        return true;
    }

    public boolean method_3860() {
        return lan != null;
    }

    private static void start(Runnable job, String name) {
        Thread thread = new Thread(job, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptAll() {
        while (true) {
            Socket socket;
            try {
                socket = lan.accept();
            } catch (IOException e) {
                return;
            }
            start(() -> serve(socket), "stand-in LAN player");
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String hello = in.readLine();
            if (hello == null || hello.indexOf(' ') < 0) {
                return;
            }
            String[] player = hello.split(" ", 2);
            synchronized (players) {
                if (stopping) {
                    return;
                }
                players.put(socket, player);
            }
            System.out.println(player[1] + " joined the game");
            while (in.read() >= 0) {
                // Nothing is said after the first line; this waits for the end.
            }
        } catch (IOException ignored) {
            // Closed, here or there.
        }
        String[] player;
        synchronized (players) {
            player = players.remove(socket);
        }
        if (player != null && !stopping) {
            System.out.println(player[1] + " left the game");
        }
    }

    /** Saves the players, closes the connections and the LAN port, then fires SERVER_STOPPED. */
    void stop() throws IOException {
        List<Map.Entry<Socket, String[]>> connected;
        synchronized (players) {
            stopping = true;
            connected = new ArrayList<>(players.entrySet());
        }
        if (lan != null) {
            lan.close();
        }
        try {
            Path levelDat = worldDir.resolve("level.dat");
            class_2487 root = Files.exists(levelDat) ? class_2507.method_30613(levelDat, class_2505.method_53898()) : new class_2487();
            class_2487 data = root.method_68568("Data");
            data.method_10566("Player", playerTag(host.method_44717().toString(), host.method_1676()));
            root.method_10566("Data", data);
            class_2507.method_30614(root, levelDat);
            Files.createDirectories(playerFile("x").getParent());
            List<String> names = new ArrayList<>(List.of(host.method_1676()));
            class_2507.method_30614(playerTag(host.method_44717().toString(), host.method_1676()), playerFile(host.method_44717().toString()));
            for (Map.Entry<Socket, String[]> entry : connected) {
                String[] player = entry.getValue();
                class_2507.method_30614(playerTag(player[0], player[1]), playerFile(player[0]));
                names.add(player[1]);
            }
            System.out.println("Saved the world with the player data of " + String.join(", ", names));
        } finally {
            for (Map.Entry<Socket, String[]> entry : connected) {
                class_412.close(entry.getKey());
            }
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
        }
    }
}
