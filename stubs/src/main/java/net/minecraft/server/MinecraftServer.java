// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.class_5218;

/** MinecraftServer: a world folder and a port. */
public abstract class MinecraftServer {
    protected final Path worldDir;
    protected int serverPort = -1;

    protected MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    public Path method_27050(class_5218 path) {
        return worldDir.resolve(path.relativePath()).normalize();
    }

    public int method_3756() {
        return serverPort;
    }
}
