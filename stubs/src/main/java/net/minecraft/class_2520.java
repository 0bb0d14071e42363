// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** NbtElement (in the stand-in only compounds are elements; strings and ints are kept as Java values). */
public interface class_2520 {
}
