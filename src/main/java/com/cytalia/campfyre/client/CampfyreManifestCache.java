package com.cytalia.campfyre.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Memoized manifest hashing — a file is hashed once per (size, mtime).
 *
 * <p>Results are kept per directory in memory and, when a persist root is set,
 * in a tab-separated cache file per directory, so a restarted host doesn't have
 * to re-hash unchanged files.
 *
 * <p><b>Trust.</b> An entry replays only if both {@code size} and
 * {@code lastModifiedTime} match what was hashed. A same-size edit within one
 * mtime tick would replay a stale hash.
 */
@Environment(EnvType.CLIENT)
final class CampfyreManifestCache {
    private CampfyreManifestCache() {}

    /**
     * Both parts must match for a replay; mtime is kept at millisecond precision.
     */
    private record CacheKey(long size, long mtimeMs) {}
    private record CacheEntry(CacheKey key, String hash) {}

    /** Normalized absolute directory -> relPath -> cached hash. */
    private static final Map<String, Map<String, CacheEntry>> BY_DIRECTORY = new ConcurrentHashMap<>();

    /** One file's manifest metadata. */
    record FileMeta(String hash, long size) {}

    /**
     * Local-only files the manifest never includes: session locks,
     * level.dat_old, icon.png, logs, crash reports and our own partial
     * {@code .campfyre-part} files. Matching is case-insensitive.
     */
    static boolean isExcluded(String relPath) {
        // Locale.ROOT keeps lowercasing independent of the user's locale, e.g. for 'I'.
        String p = relPath.toLowerCase(Locale.ROOT);
        return p.equals("session.lock")
                || p.endsWith("/session.lock")
                || p.equals("level.dat_old")
                || p.equals("icon.png")
                || p.startsWith("logs/")
                || p.startsWith("crash-reports/")
                // .campfyre-part: our own partial files
                || p.endsWith(".campfyre-part");
    }

    /**
     * Hash every non-excluded regular file under {@code dir}, reusing every
     * prior result whose (size, mtime) is unchanged. Entries for files that no
     * longer exist are dropped, and the cache is saved to disk when anything
     * was re-hashed.
     */
    static Map<String, FileMeta> computeManifest(Path dir) throws IOException {
        Map<String, FileMeta> manifest = new TreeMap<>();
        // A missing path or non-directory gives an empty manifest and leaves the cache untouched.
        if (!Files.isDirectory(dir)) return manifest;

        // Normalizing lets different spellings of one directory share a single cache.
        String dirKey = dir.toAbsolutePath().normalize().toString();
        // The disk cache is read at most once per directory per process.
        Map<String, CacheEntry> cache = BY_DIRECTORY.computeIfAbsent(dirKey, k -> {
            Map<String, CacheEntry> loaded = new ConcurrentHashMap<>();
            loadFromDisk(k, loaded);
            return loaded;
        });
        int reads = 0;

        // Paths are collected first so the walk stream is closed before any hashing starts.
        List<Path> files = new ArrayList<>();
        try (var stream = Files.walk(dir)) {
            var it = stream.filter(Files::isRegularFile).iterator();
            while (it.hasNext()) files.add(it.next());
        }

        for (Path file : files) {
            // Keys always use '/', matching the isExcluded patterns and the saved file on any OS.
            String rel = dir.relativize(file).toString().replace('\\', '/');
            if (isExcluded(rel)) continue;

            BasicFileAttributes attrs;
            try {
                attrs = Files.readAttributes(file, BasicFileAttributes.class);
            } catch (IOException vanishedMidWalk) {
                continue; // file disappeared after the walk; skip it
            }
            CacheKey key = new CacheKey(attrs.size(), attrs.lastModifiedTime().toMillis());

            CacheEntry cached = cache.get(rel);
            String hash;
            if (cached != null && cached.key().equals(key)) {
                hash = cached.hash();
            } else {
                // New or changed file: hash it
                hash = CampfyreDirectTransfer.hashFileStreaming(file);
                // If hashing throws, the whole manifest fails, but entries already updated stay in
                // memory.
                cache.put(rel, new CacheEntry(key, hash));
                reads++;
            }
            // The TreeMap keeps the manifest in path order.
            manifest.put(rel, new FileMeta(hash, attrs.size()));
        }

        // Drop entries for files that are no longer present.
        cache.keySet().retainAll(manifest.keySet());
        // A run that only drops entries doesn't rewrite the file; those lines reload next start
        // and retainAll removes them again.
        if (reads > 0) saveToDisk(dirKey, cache); // only persist when something was re-hashed
        return manifest;
    }

    /** Directory holding the cache files; null keeps the cache memory-only. */
    private static volatile Path persistRoot;

    /** Set where cache files are stored. Without it the cache is memory-only. */
    static void setPersistRoot(Path root) { persistRoot = root; }

    private static Path cacheFileFor(String dirKey) {
        Path root = persistRoot;
        if (root == null) return null;
        // One cache file per directory, named by the directory's hash code.
        return root.resolve("manifest-" + Integer.toHexString(dirKey.hashCode()) + ".cache");
    }

    private static void loadFromDisk(String dirKey, Map<String, CacheEntry> into) {
        Path file = cacheFileFor(dirKey);
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // Limit 4 keeps any tabs inside the path within the last field.
                String[] f = line.split("\t", 4);
                // Lines without four fields are skipped; that file is simply re-hashed.
                if (f.length != 4) continue;
                try {
                    into.put(f[3], new CacheEntry(new CacheKey(Long.parseLong(f[0]), Long.parseLong(f[1])), f[2]));
                } catch (NumberFormatException skip) { /* one bad line costs a re-hash */ }
            }
        } catch (IOException ignored) { /* an unreadable cache is a cold cache; the hashes are rederivable */ }
    }

    /**
     * Rewrite the directory's cache file wholesale, one line per file
     * (size, mtime, hash, path), through a temp file.
     */
    private static synchronized void saveToDisk(String dirKey, Map<String, CacheEntry> cache) {
        // synchronized serializes saves, so two writers never share a temp file.
        Path file = cacheFileFor(dirKey);
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            // 96 chars is only a starting capacity per line.
            StringBuilder sb = new StringBuilder(cache.size() * 96);
            for (var e : cache.entrySet()) {
                sb.append(e.getValue().key().size()).append('\t')
                        .append(e.getValue().key().mtimeMs()).append('\t')
                        .append(e.getValue().hash()).append('\t')
                        .append(e.getKey()).append('\n');
            }
            // The whole content is written before the old file is replaced, so a crash mid-write
            // leaves the previous cache intact.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, sb.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) { /* best effort; a lost cache only costs re-hashing */ }
    }
}
