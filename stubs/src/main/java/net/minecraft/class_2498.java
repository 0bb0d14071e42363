// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** BlockSoundGroup. The constructor is the stand-in's own. */
public class class_2498 {
    public static final class_2498 field_11544 = new class_2498(1.0F, 1.0F, new class_3414("block.stone.step"));

    private final float volume, pitch;
    private final class_3414 stepSound;

    public class_2498(float volume, float pitch, class_3414 stepSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.stepSound = stepSound;
    }

    public float method_10597() {
        return volume;
    }

    public float method_10599() {
        return pitch;
    }

    public class_3414 method_10594() {
        return stepSound;
    }
}
