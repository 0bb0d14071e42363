/*
 * Overrides a single draw method of the vanilla button class it extends. It picks one of three
 * color sets: a dim one when `field_22763` is false, an ember one for primary buttons, and a plain
 * one otherwise, each with a lit variant. It then paints the background and border and centers the
 * label, which is trimmed to fit and can be prefixed with a check mark.
 */
package com.cytalia.campfyre.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/**
 * The game's button in Campfyre's look: dark with an ember edge on hover, or ember filled when
 * primary. Its message and tooltip are kept as the vanilla button keeps them.
 */
@Environment(EnvType.CLIENT)
class CampfyreButton extends class_4185 {
    private static final String CHECKMARK = "\u2714 ";

    private final boolean primary;
    private boolean showCheckmark;

    CampfyreButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
        this(x, y, width, height, message, onPress, false);
    }

    CampfyreButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress,
                   boolean primary) {
        super(x, y, width, height, message, onPress, class_4185.field_40754);
        this.primary = primary;
    }

    /** While true, a check is drawn before the label. */
    void setShowCheckmark(boolean showCheckmark) {
        this.showCheckmark = showCheckmark;
    }

    @Override
    public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        int top;
        int bottom;
        int border;
        int text;
        // Either of the two widget checks lights the button.
        boolean lit = method_25367() || method_25370();
        // In the dim set, `lit` is ignored and every color is fixed.
        if (!this.field_22763) {
            top = 0xFF1E1915;
            bottom = 0xFF1A1512;
            border = 0xFF2E2620;
            text = 0xFF6E655A;
        } else if (primary) {
            top = lit ? 0xFFD57A2A : 0xFFB8641F;
            bottom = lit ? 0xFFA9581B : 0xFF8F4A16;
            border = lit ? 0xFFF2B25C : 0xFFE0902F;
            text = 0xFFFFF1DC;
        } else {
            top = lit ? 0xFF3D2E20 : 0xFF2E241B;
            bottom = lit ? 0xFF2C2118 : 0xFF221A14;
            border = lit ? 0xFFE0902F : 0xFF4A3218;
            text = lit ? 0xFFF2B25C : 0xFFD8C3A5;
        }
        // Both calls cover the widget's full bounds: the first takes the top and bottom colors,
        // the second the border color.
        context.method_25296(x, y, x + this.field_22758, y + this.field_22759, top, bottom);
        context.method_73198(x, y, this.field_22758, this.field_22759, border);

        class_327 textRenderer = class_310.method_1551().field_1772;
        String label = (showCheckmark ? CHECKMARK : "") + method_25369().getString();
        // Trimmed to the width minus 8, so a 100-wide button leaves 92 for text.
        label = CampfyreUi.trimWithEllipsis(textRenderer, label, this.field_22758 - 8);
        // `(height - 8) / 2` offsets the text: a 20-tall button draws it at y + 6.
        context.method_25300(textRenderer, label, x + this.field_22758 / 2, y + (this.field_22759 - 8) / 2, text);
    }
}
