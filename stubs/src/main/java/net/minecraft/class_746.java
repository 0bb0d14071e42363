// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** ClientPlayerEntity. */
public class class_746 extends class_1657 {
    public class_746(double x, double y, double z) {
        super(x, y, z);
    }
}
