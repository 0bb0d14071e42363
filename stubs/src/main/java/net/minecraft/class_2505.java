// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** NbtSizeTracker (the stand-in sets no limit). */
public final class class_2505 {
    private class_2505() {
    }

    public static class_2505 method_53898() {
        return new class_2505();
    }
}
