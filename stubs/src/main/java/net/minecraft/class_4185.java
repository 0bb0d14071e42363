// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** ButtonWidget: runs its press action when clicked. */
public class class_4185 extends class_4264 {
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** NarrationSupplier (the stand-in narrates nothing). */
    public interface class_7841 {
    }

    public static final class_7841 field_40754 = new class_7841() {
    };

    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override
    protected void clicked() {
        onPress.onPress(this);
    }
}
