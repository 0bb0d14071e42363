// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** OrderedText: one wrapped line. {@code text()} is the stand-in's own accessor. */
public interface class_5481 {
    String text();
}
