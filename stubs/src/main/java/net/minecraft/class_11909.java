// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** Click: a mouse press at a point with a button (0 = left). */
public record class_11909(double x, double y, int buttonCode) {
    public int method_74245() {
        return buttonCode;
    }
}
