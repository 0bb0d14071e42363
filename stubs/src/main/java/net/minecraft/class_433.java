// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** GameMenuScreen: the pause screen, with Back to Game and the way out of the world. */
public class class_433 extends class_437 {
    public class_433() {
        super(class_2561.method_43470("Game Menu"));
    }

    @Override
    protected void method_25426() {
        method_37063(new class_4185(field_22789 / 2 - 102, field_22790 / 4 + 8, 204, 20,
                class_2561.method_43470("Back to Game"), b -> method_25419(), class_4185.field_40754));
        String leave = field_22787.method_1576() != null ? "Save and Quit to Title" : "Disconnect";
        method_37063(new class_4185(field_22789 / 2 - 102, field_22790 / 4 + 104, 204, 20,
                class_2561.method_43470(leave), b -> field_22787.leaveWorld(), class_4185.field_40754));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        context.method_27534(field_22793, field_22785, field_22789 / 2, 40, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, deltaTicks);
    }
}
