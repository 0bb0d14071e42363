package com.cytalia.campfyre.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

/** A themed text field whose text sits vertically centered: while rendering, the field's y is shifted down by half the space between its height and one text line, then restored. */
@Environment(EnvType.CLIENT)
class CampfyreTextField extends class_342 {

    CampfyreTextField(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(textRenderer, x, y, width, height, message);
        CampfyreUi.styleTextField(this);
    }

    @Override
    public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // 8 = the height of one line of text.
        int y = method_46427();
        // Example: height 20 moves the field down (20 - 8) / 2 = 6 px. The finally restores y even
        // if rendering throws, so the shift never builds up across frames.
        method_46419(y + (method_25364() - 8) / 2);
        try {
            super.method_48579(context, mouseX, mouseY, delta);
        } finally {
            method_46419(y);
        }
    }
}
