// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** GameMode (the mod only passes null, which keeps the mode). */
public enum class_1934 {
}
