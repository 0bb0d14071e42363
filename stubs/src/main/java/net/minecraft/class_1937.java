// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** World. {@link Key} (the dimension's key) is the stand-in's own. */
public abstract class class_1937 {
    public record Key(String id) {}

    public static final Key field_25179 = new Key("minecraft:overworld");
}
