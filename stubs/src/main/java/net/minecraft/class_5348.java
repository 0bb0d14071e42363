// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** StringVisitable. */
public interface class_5348 {
    String getString();

    static class_5348 method_29430(String text) {
        return () -> text;
    }
}
