// Stand-in for Fabric Loader's FabricLoader, not the real thing.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;

/**
 * The run's folders, and the mods found as {@code fabric.mod.json} files on the class path
 * ({@code minecraft} answers the stand-in game's own version). {@link #setGameDir} and
 * {@link #clientEntrypoints} are the stand-in's own.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    /**
     * Starts as the working directory at class load, made absolute, until setGameDir replaces it.
     */
    private static volatile Path gameDir = Path.of("").toAbsolutePath();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    public Path getGameDir() {
        return gameDir;
    }

    /** gameDir/config, made when missing. */
    public Path getConfigDir() {
        Path config = gameDir.resolve("config");
        try {
            Files.createDirectories(config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return config;
    }

    public Optional<ModContainer> getModContainer(String id) {
        if (id.equals("minecraft")) {
            return Optional.of(container(class_310.VERSION));
        }
        for (String json : modFiles()) {
            // A file matches on the first "id" string anywhere in its text, and the first match on
            // the class path wins, unlike Fabric Loader, which works from parsed mod metadata.
            if (id.equals(string(json, "id"))) {
                return Optional.of(container(string(json, "version")));
            }
        }
        return Optional.empty();
    }

    /** The classes named as "client" entrypoints by every fabric.mod.json, in class path order. */
    public List<String> clientEntrypoints() {
        List<String> names = new ArrayList<>();
        for (String json : modFiles()) {
            Matcher list = Pattern.compile("\"client\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
            if (list.find()) {
                Matcher name = Pattern.compile("\"([^\"]+)\"").matcher(list.group(1));
                while (name.find()) {
                    names.add(name.group(1));
                }
            }
        }
        return names;
    }

    private static ModContainer container(String version) {
        Version v = () -> version;
        ModMetadata metadata = () -> v;
        return () -> metadata;
    }

    private static String string(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static List<String> modFiles() {
        List<String> files = new ArrayList<>();
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    files.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return files;
    }
}
