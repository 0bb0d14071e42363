// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** SoundCategory (the one the mod plays in). */
public enum class_3419 {
    field_15248
}
