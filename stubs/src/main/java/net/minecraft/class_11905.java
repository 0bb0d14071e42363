// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** CharInput: one typed character. */
public record class_11905(int codepoint, int modifiers) {
    public String method_74226() {
        return Character.toString(codepoint);
    }
}
