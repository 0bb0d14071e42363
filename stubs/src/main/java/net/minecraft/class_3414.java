// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** SoundEvent, named by its id. */
public record class_3414(String id) {
}
