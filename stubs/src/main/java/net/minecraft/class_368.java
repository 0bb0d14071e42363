// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** Toast. */
public interface class_368 {
    enum class_369 {
        field_2210,
        field_2209
    }

    Object method_1987();

    int method_29049();

    int method_29050();

    class_369 method_61988();

    void method_61989(class_374 manager, long time);

    void method_1986(class_332 context, class_327 textRenderer, long time);
}
