// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** PressableWidget: a plain button face with its message centred. */
public abstract class class_4264 extends class_339 {
    private static final class_327 TEXT_RENDERER = new class_327();

    public class_4264(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        context.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, 0xFF6F6F6F);
        method_48589(context, TEXT_RENDERER, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    public void method_48589(class_332 context, class_327 textRenderer, int color) {
        context.method_27534(textRenderer, method_25369(), method_46426() + field_22758 / 2,
                method_46427() + (field_22759 - 8) / 2, color);
    }

    @Override
    protected void method_47399(class_6382 builder) {
    }
}
