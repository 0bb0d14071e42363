// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** CookieStorage (the mod passes null). */
public final class class_9112 {
    private class_9112() {
    }
}
