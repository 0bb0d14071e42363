package com.cytalia.campfyre.client;

import java.io.File;
import java.io.IOException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;

/**
 * File-based wrappers around the game's Path-based compressed NBT reader and
 * writer.
 */
@Environment(EnvType.CLIENT)
final class CampfyreNbtCompat {
    /**
     * Static helpers only; never instantiated.
     */
    private CampfyreNbtCompat() {}

    /**
     * Read a gzipped NBT file with the vanilla reader for this game. Throws so
     * callers can report the underlying cause.
     */
    static class_2487 readCompressed(File file) throws IOException {
        // The reader takes a Path and a size tracker.
        return class_2507.method_30613(file.toPath(), class_2505.method_53898());
    }

    /**
     * Write a gzipped NBT file with the vanilla writer for this game. Throws so
     * callers can report the underlying cause.
     */
    static void writeCompressed(class_2487 nbt, File file) throws IOException {
        // File is only adapted to Path here; the write and any IOException belong to the game's
        // writer and reach the caller unchanged.
        class_2507.method_30614(nbt, file.toPath());
    }
}
