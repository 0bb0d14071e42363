// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** NarrationMessageBuilder (the stand-in narrates nothing). */
public interface class_6382 {
}
