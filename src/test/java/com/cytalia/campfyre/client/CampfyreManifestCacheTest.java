/*
 * Checks that the manifest cache keeps file hashes across a restart. It builds a manifest for a
 * world folder with a persist root set, then empties the in-memory map by reflection. It then
 * edits one file while keeping its size and modification time, and edits another so its size
 * changes. A second computeManifest must return the old entry for the first file and a fresh hash
 * for the second. The persist root goes back to null in finally, so no later test writes into this
 * temp folder.
 */
package com.cytalia.campfyre.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CampfyreManifestCacheTest {
    @TempDir
    Path tmp;

    /** What a restart does to the cache: the in-memory part is gone, the persisted files stay. */
    private static void restart() throws Exception {
        // The field is looked up by its name as a string, so renaming BY_DIRECTORY makes this
        // helper fail at runtime with NoSuchFieldException, not at compile time.
        Field memory = CampfyreManifestCache.class.getDeclaredField("BY_DIRECTORY");
        memory.setAccessible(true);
        ((Map<?, ?>) memory.get(null)).clear();
    }

    @Test
    void anUnchangedFileIsNotHashedAgainAfterARestartAndAChangedOneIs() throws Exception {
        Path world = Files.createDirectories(tmp.resolve("world"));
        Path kept = Files.writeString(world.resolve("level.dat"), "aaaa");
        Path changed = Files.writeString(world.resolve("r.0.0.mca"), "bbbb");
        CampfyreManifestCache.setPersistRoot(tmp.resolve("manifests"));
        try {
            Map<String, CampfyreManifestCache.FileMeta> before = CampfyreManifestCache.computeManifest(world);
            restart();
            // Same size and time, other bytes: only a remembered hash can still give the old one.
            FileTime time = Files.getLastModifiedTime(kept);
            Files.writeString(kept, "AAAA");
            // Writing the file moves its modification time, so the saved time is put back and size
            // and time both match what was recorded before the restart.
            Files.setLastModifiedTime(kept, time);
            // Five bytes instead of four, so the size alone already differs.
            Files.writeString(changed, "bbbbb");

            Map<String, CampfyreManifestCache.FileMeta> after = CampfyreManifestCache.computeManifest(world);
            assertEquals(before.get("level.dat"), after.get("level.dat"));
            // Compared with a direct streaming hash of the new five bytes, so the entry must have
            // been worked out again.
            assertEquals(CampfyreDirectTransfer.hashFileStreaming(changed), after.get("r.0.0.mca").hash());
        } finally {
            CampfyreManifestCache.setPersistRoot(null);
        }
    }
}
