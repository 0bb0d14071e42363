// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** TitleScreen: only the game's name and version (the stand-in opens worlds by the launcher's {@code open}). */
public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Minecraft"));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        context.method_27534(field_22793, field_22785, field_22789 / 2, 30, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, deltaTicks);
        context.method_25303(field_22793, "Minecraft " + class_310.VERSION + " (stand-in)", 2, field_22790 - 10, 0xFFFFFFFF);
    }
}
