package com.cytalia.campfyre.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

/**
 * The drawing helpers Campfyre's screens, toasts and text field share: a warm dark look, a near
 * black panel with ember orange accents, and a few things that move with the clock.
 */
@Environment(EnvType.CLIENT)
final class CampfyreUi {
    /** Ember orange, the accent. */
    static final int EMBER = 0xE0902F;
    static final int TITLE_COLOR = 0xFFF2B25C;
    static final int PANEL_TOP_COLOR = 0xF02A2018;
    static final int PANEL_BOTTOM_COLOR = 0xF01B1512;
    static final int PANEL_BORDER = 0xFF4A3218;
    private static final int FIELD_TEXT_COLOR = 0xFFD8C3A5;
    private static final int EMBER_COUNT = 7;
    private static final int LINE_HEIGHT = 10;
    /** The flame's size, so callers can centre it. */
    static final int ICON_HEIGHT = 14;
    private static final int ICON_WIDTH = 12;

    private CampfyreUi() {
    }

    /** Darkens the whole screen, warmer towards the bottom as if lit by a fire below. */
    static void renderPanoramaBackdrop(class_332 context, int width, int height, float delta) {
        context.method_25296(0, 0, width, height, 0xE00E0B09, 0xF0160F0B);
        context.method_25296(0, height * 2 / 3, width, height, withAlpha(EMBER, 0), withAlpha(EMBER, 28));
    }

    /** The near-black panel with its border and a faint ember line along the top. */
    static void drawPanel(class_332 context, int left, int top, int right, int bottom) {
        context.method_25296(left, top, right, bottom, PANEL_TOP_COLOR, PANEL_BOTTOM_COLOR);
        context.method_73198(left, top, right - left, bottom - top, PANEL_BORDER);
        context.method_25294(left + 1, top + 1, right - 1, top + 2, withAlpha(EMBER, 90));
    }

    /**
     * A few small specks rising from the panel's bottom and fading as they go, each on its own
     * period so they never move in step.
     */
    static void drawEmbers(class_332 context, int left, int top, int right, int bottom) {
        long now = System.currentTimeMillis();
        int span = bottom - top - 8;
        int across = right - left - 12;
        if (span <= 0 || across <= 0) {
            return;
        }
        for (int i = 0; i < EMBER_COUNT; i++) {
            long period = 5_000L + i * 1_300L;
            // The offset spreads the specks over their cycles instead of starting them together.
            float rise = ((now + i * 2_357L) % period) / (float) period;
            int sway = (int) (3 * Math.sin((now / 700.0) + i));
            int x = left + 6 + (i * 53 + 17) % 97 * across / 97 + sway;
            int y = bottom - 4 - (int) (rise * span);
            int alpha = (int) (150 * (1f - rise));
            int size = i % 3 == 0 ? 2 : 1;
            context.method_25294(x, y, x + size, y + size, withAlpha(i % 2 == 0 ? EMBER : 0xFFC266, alpha));
        }
    }

    /** The title centred at {@code centerX}, with the flame to its left. */
    static void drawTitle(class_332 context, class_327 textRenderer, class_2561 title, int centerX, int y) {
        int half = textRenderer.method_27525(title) / 2;
        drawCampfyreIcon(context, centerX - half - ICON_WIDTH - 4, y + 4 - ICON_HEIGHT / 2);
        context.method_27534(textRenderer, title, centerX, y, TITLE_COLOR);
    }

    /** A one-pixel ember line, brighter in its middle third. */
    static void drawDivider(class_332 context, int centerX, int y, int width) {
        context.method_25294(centerX - width / 2, y, centerX + width / 2, y + 1, withAlpha(EMBER, 70));
        context.method_25294(centerX - width / 6, y, centerX + width / 6, y + 1, withAlpha(EMBER, 170));
    }

    /**
     * Word-wraps {@code text} to {@code width} and draws each line centred; returns the y below
     * the last line ({@code y} itself for no text).
     */
    static int drawCenteredWrapped(class_332 context, class_327 textRenderer, String text, int centerX, int y,
                                   int width, int color) {
        if (text == null || text.isEmpty()) {
            return y;
        }
        for (class_5481 line : textRenderer.method_1728(class_5348.method_29430(text), width)) {
            context.method_35719(textRenderer, line, centerX, y, color);
            y += LINE_HEIGHT;
        }
        return y;
    }

    /** Goes from 0 to 1 and back once every {@code periodMs}, by the clock. */
    static float breathe(long periodMs) {
        double phase = (System.currentTimeMillis() % periodMs) / (double) periodMs;
        return (float) (0.5 - 0.5 * Math.cos(phase * 2 * Math.PI));
    }

    /** A small round dot centred on (x, y); {@code pulse} adds a slowly breathing halo. */
    static void drawStatusDot(class_332 context, int x, int y, int color, boolean pulse) {
        if (pulse) {
            context.method_25294(x - 3, y - 3, x + 4, y + 4, withAlpha(color, 30 + (int) (70 * breathe(1_600))));
        }
        context.method_25294(x - 2, y - 1, x + 3, y + 2, color);
        context.method_25294(x - 1, y - 2, x + 2, y + 3, color);
    }

    /** {@code text} as is when it fits {@code maxWidth}, else cut to fit with "..." at its end. */
    static String trimWithEllipsis(class_327 textRenderer, String text, int maxWidth) {
        if (textRenderer.method_1727(text) <= maxWidth) {
            return text;
        }
        int room = Math.max(0, maxWidth - textRenderer.method_1727("..."));
        return textRenderer.method_27523(text, room) + "...";
    }

    /** The packed colour {@code rgb} with {@code alpha} (0 to 255) as its alpha. */
    static int withAlpha(int rgb, int alpha) {
        return (alpha & 0xFF) << 24 | rgb & 0xFFFFFF;
    }

    /** A small campfire, {@code ICON_HEIGHT} tall, with (x, y) its top left corner. */
    static void drawCampfyreIcon(class_332 context, int x, int y) {
        // Flame, outer to inner.
        context.method_25294(x + 5, y, x + 7, y + 2, 0xFFE0902F);
        context.method_25294(x + 4, y + 2, x + 8, y + 4, 0xFFE0902F);
        context.method_25294(x + 3, y + 4, x + 9, y + 7, 0xFFE0902F);
        context.method_25294(x + 2, y + 7, x + 10, y + 11, 0xFFE0902F);
        context.method_25294(x + 4, y + 6, x + 8, y + 11, 0xFFFFC266);
        context.method_25294(x + 5, y + 8, x + 7, y + 11, 0xFFFFF1DC);
        // Logs.
        context.method_25294(x, y + 11, x + ICON_WIDTH, y + 13, 0xFF6B4426);
        context.method_25294(x + 2, y + 13, x + ICON_WIDTH - 2, y + ICON_HEIGHT, 0xFF4A3218);
    }

    /** Drops the vanilla box: the panel draws the field's frame around it. */
    static void styleTextField(class_342 field) {
        field.method_1858(false);
        field.method_1868(FIELD_TEXT_COLOR);
    }
}
