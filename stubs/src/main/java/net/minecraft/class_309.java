// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** Keyboard: keeps the clipboard. {@link #clipboard} is the stand-in's own. */
public class class_309 {
    private String clipboard = "";

    public void method_1455(String text) {
        clipboard = text;
    }

    public String clipboard() {
        return clipboard;
    }
}
