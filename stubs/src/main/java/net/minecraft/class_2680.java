// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** BlockState: air or a block with a sound group. The constructor and {@link #AIR} are the stand-in's own. */
public class class_2680 {
    public static final class_2680 AIR = new class_2680(true, class_2498.field_11544);

    private final boolean air;
    private final class_2498 soundGroup;

    public class_2680(boolean air, class_2498 soundGroup) {
        this.air = air;
        this.soundGroup = soundGroup;
    }

    public boolean method_26215() {
        return air;
    }

    public class_2498 method_26231() {
        return soundGroup;
    }
}
