// Stand-in for the game's launcher (and for Fabric Loader starting the mods), not the real thing.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_442;

/**
 * {@code --gameDir DIR --username NAME --uuid UUID}: calls every client entrypoint named in a
 * fabric.mod.json, shows the title screen and ticks the client 20 times a second, taking one
 * command a line from standard input (see {@link #run}).
 */
public final class Main {
    private static volatile boolean running = true;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(".");
        String username = "Player";
        UUID uuid = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                case "--username" -> username = args[i + 1];
                case "--uuid" -> uuid = UUID.fromString(args[i + 1]);
                // An option this stub does not know throws here, unlike the game's launcher, which
                // accepts unrecognized arguments and ignores them.
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (uuid == null) {
            uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        }
        FabricLoader.setGameDir(gameDir);
        class_310 client = new class_310(gameDir.toAbsolutePath(), username, uuid);
        for (String name : FabricLoader.getInstance().clientEntrypoints()) {
            Constructor<?> constructor = Class.forName(name).getDeclaredConstructor();
            constructor.setAccessible(true);
            ((ClientModInitializer) constructor.newInstance()).onInitializeClient();
        }
        client.method_1507(new class_442());

        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line.strip();
                    client.execute(() -> run(client, command));
                }
            } catch (Exception e) {
                System.out.println("Standard input failed: " + e);
            }
            client.execute(() -> run(client, "exit"));
        }, "stand-in input");
        input.setDaemon(true);
        input.start();

        long next = System.nanoTime();
        while (running) {
            client.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } else {
                next = System.nanoTime();
            }
        }
        System.exit(0);
    }

    /** One command, on the client thread. */
    private static void run(class_310 client, String line) {
        int space = line.indexOf(' ');
        String verb = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).strip();
        switch (verb) {
            case "" -> {
            }
            case "screen" -> System.out.println(client.renderToText());
            case "click" -> {
                if (!client.click(rest)) {
                    System.out.println("No button \"" + rest + "\" took the click");
                }
            }
            case "type" -> {
                if (!client.type(rest)) {
                    System.out.println("No focused text field took the text");
                }
            }
            case "esc" -> client.esc();
            case "clipboard" -> System.out.println(client.field_1774.clipboard());
            case "open" -> client.method_41735().method_57784(rest, () -> client.method_1507(new class_442()));
            case "quit" -> client.leaveWorld();
            case "exit" -> {
                if (running) {
                    client.stop();
                    running = false;
                }
            }
            default -> System.out.println("Commands: screen, click LABEL, type TEXT, esc, clipboard, open FOLDER, quit, exit");
        }
    }
}
