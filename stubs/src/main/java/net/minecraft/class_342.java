// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

import java.util.function.Consumer;

/** TextFieldWidget: a one-line field; typed characters go to its end while it is focused. */
public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private boolean drawsBackground = true;
    private int editableColor = 0xFFE0E0E0;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    public String method_1882() {
        return text;
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changed();
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            method_1852(text);
        }
    }

    public void method_1858(boolean drawsBackground) {
        this.drawsBackground = drawsBackground;
    }

    public void method_1868(int color) {
        this.editableColor = color;
    }

    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    @Override
    public boolean method_25400(class_11905 input) {
        int c = input.codepoint();
        if (!method_25370() || !field_22763 || c < ' ' || c == 127 || c == '\u00a7') {
            return false;
        }
        if (text.length() < maxLength) {
            // In this stub, characters always go at the end, unlike the game's field, which
            // inserts them at its cursor and replaces any selection.
            text += input.method_74226();
            changed();
        }
        return true;
    }

    private void changed() {
        if (changedListener != null) {
            changedListener.accept(text);
        }
    }

    /** Shows the end of the text that fits, where the cursor sits. */
    @Override
    public void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        int x = method_46426(), y = method_46427();
        if (drawsBackground) {
            context.method_25294(x - 1, y - 1, x + field_22758 + 1, y + field_22759 + 1, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
            context.method_25294(x, y, x + field_22758, y + field_22759, 0xFF000000);
        }
        int inner = drawsBackground ? field_22758 - 8 : field_22758;
        String shown = text;
        while (textRenderer.method_1727(shown) > inner) {
            shown = shown.substring(1);
        }
        // This stub draws no cursor or selection, unlike the game's field, which draws both.
        context.method_25303(textRenderer, shown, drawsBackground ? x + 4 : x, drawsBackground ? y + (field_22759 - 8) / 2 : y, editableColor);
    }

    @Override
    protected void method_47399(class_6382 builder) {
    }
}
