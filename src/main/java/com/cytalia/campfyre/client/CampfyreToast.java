package com.cytalia.campfyre.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_368;
import net.minecraft.class_374;
import net.minecraft.class_437;

/** A self-expiring corner toast. Two modes:
 *
 *  <ul>
 *  <li><b>Event</b>: a card with a title and a wrapped description that dismisses itself {@link #DISPLAY_MS} after it is first shown. Repeating an event whose title is already on screen refreshes that card in place instead of stacking a duplicate ({@link #showEvent}).
 *  <li><b>Live</b>: a card that paints a {@link CampfyreActivity} by key and stays while that activity has a view ({@link #showLive}).
 *  </ul>
 *
 *  All toast-manager access is posted to the client thread, so callers may invoke these from any thread. */
@Environment(EnvType.CLIENT)
class CampfyreToast implements class_368 {

    /** How long an Event toast stays once shown. */
    private static final long DISPLAY_MS = 6_000;

    /** An Event toast that waited longer than this before first being shown closes instead. */
    private static final long STALE_MS = 4_000;

    private static final int WIDTH = 200, HEIGHT = 42;

    /** Maximum number of description lines; the last one is ellipsized when text remains. */
    private static final int MAX_DESCRIPTION_LINES = 2;

    /** The bottom progress bar's height. */
    private static final int BAR_HEIGHT = 4;

    private volatile String title;
    private volatile String description;
    /** Live-mode key (null for an Event toast). */
    private final String activityKey;
    private final Object type;
    private final long createdAtMs;
    /** When an Event toast dismisses itself; 0 until it is first shown. */
    private volatile long showUntilMs;
    private class_368.class_369 visibility = class_368.class_369.field_2210;

    /** Event constructor. */
    CampfyreToast(String title, String description) {
        this.title = title;
        this.description = description;
        this.activityKey = null;
        // The type is the lookup key showEvent uses, so two events with the same title share one
        // card. The "event:" and "live:" prefixes keep event titles and activity keys apart.
        this.type = "event:" + title;
        this.createdAtMs = System.currentTimeMillis();
    }

    /** Live constructor: everything shown is read from the activity at render time. */
    private CampfyreToast(String activityKey) {
        this.title = "";
        this.description = "";
        this.activityKey = activityKey;
        this.type = "live:" + activityKey;
        this.createdAtMs = System.currentTimeMillis();
    }

    /** Show an event toast, or refresh the one with the same title already on screen. */
    static void showEvent(String title, String description) {
        class_310 client = class_310.method_1551();
        // Posted to the client thread, which is why callers on any thread may use this.
        client.execute(() -> {
            class_374 toastManager = client.method_1566();
            CampfyreToast existing = toastManager.method_1997(CampfyreToast.class, "event:" + title);
            if (existing != null) {
                existing.refresh(description);
            } else {
                toastManager.method_1999(new CampfyreToast(title, description));
            }
        });
    }

    /** Show a live card for {@code activityKey} unless one is already on screen. */
    static void showLive(String activityKey) {
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            class_374 toastManager = client.method_1566();
            if (toastManager.method_1997(CampfyreToast.class, "live:" + activityKey) != null) return;
            toastManager.method_1999(new CampfyreToast(activityKey));
        });
    }

    /** New description; if the card is already showing, its dismissal is pushed out a full {@link #DISPLAY_MS}. */
    private void refresh(String newDescription) {
        description = newDescription;
        // Before the first show, showUntilMs stays 0, so the clock still starts at the first
        // check.
        if (showUntilMs > 0) {
            showUntilMs = System.currentTimeMillis() + DISPLAY_MS;
        }
    }

    @Override
    public Object method_1987() {
        return type;
    }

    @Override
    public int method_29049() {
        return WIDTH;
    }

    @Override
    public int method_29050() {
        return HEIGHT;
    }

    /** A Live toast shows while its activity has a view. An Event toast's clock starts at its first check; one that waited past {@link #STALE_MS} before that closes at once. */
    private boolean stillShowing() {
        long now = System.currentTimeMillis();
        if (activityKey != null) {
            return CampfyreActivity.view(activityKey, now) != null;
        }
        if (showUntilMs == 0) {
            // An event queued behind other toasts for more than 4 s closes without its full
            // display time.
            if (now - createdAtMs > STALE_MS) {
                return false;
            }
            // The first check starts the 6 s clock.
            showUntilMs = now + DISPLAY_MS;
        }
        return now < showUntilMs;
    }

    @Override
    public class_368.class_369 method_61988() {
        return visibility;
    }

    @Override
    public void method_61989(class_374 manager, long time) {
        // Visibility is recomputed here and read back by method_61988 and method_1986.
        visibility = stillShowing() ? class_368.class_369.field_2210 : class_368.class_369.field_2209;
    }

    @Override
    public void method_1986(class_332 context, class_327 tr, long time) {
        if (visibility == class_368.class_369.field_2209) {
            return;
        }
        drawCampfyreToast(context, tr);
    }

    /** True while one of Campfyre's own screens is open. */
    private static boolean campfyreWindowOpen() {
        class_437 screen = class_310.method_1551().field_1755;
        // Any screen whose class is in the com.cytalia.campfyre. package counts.
        return screen != null && screen.getClass().getName().startsWith("com.cytalia.campfyre.");
    }

    /** Paint the toast; nothing is drawn while a Campfyre screen is open. */
    private void drawCampfyreToast(class_332 context, class_327 tr) {
        // Only drawing is skipped. The event clock keeps running, so a toast hidden this way can
        // expire unseen.
        if (campfyreWindowOpen()) return;
        if (activityKey != null) {
            CampfyreActivity.View view = CampfyreActivity.view(activityKey, System.currentTimeMillis());
            if (view == null) return;
            drawLive(context, tr, view);
            return;
        }
        drawCard(context, 255);
        int textX = 25; // past the icon at 7 and a small gap
        // 200 - 25 - 6 = 169 px of text width.
        int maxW = WIDTH - textX - 6;
        drawTitle(context, tr, title, textX, maxW, CampfyreUi.TITLE_COLOR);
        // Description lines sit at y 18 and 28, 10 px apart, so two lines fit inside the 42 px
        // card.
        int y = 18;
        for (String l : wrapDescription(tr, description, maxW)) {
            context.method_25303(tr, l, textX, y, 0xFFD8C3A5);
            y += 10;
        }
    }

    /** The card background, border, pulsing left strip, top sheen and icon, all scaled by {@code alpha}/255. */
    private static void drawCard(class_332 context, int alpha) {
        context.method_25296(0, 0, WIDTH, HEIGHT, fade(CampfyreUi.PANEL_TOP_COLOR, alpha), fade(CampfyreUi.PANEL_BOTTOM_COLOR, alpha));
        context.method_73198(0, 0, WIDTH, HEIGHT, fade(CampfyreUi.PANEL_BORDER, alpha));
        // Accent strip down the left edge, slowly pulsing.
        int stripAlpha = 200 + (int) (55f * CampfyreUi.breathe(2_600));
        // Math.min caps the pulse at 255 before the card alpha scales it.
        context.method_25294(1, 1, 3, HEIGHT - 1, CampfyreUi.withAlpha(CampfyreUi.EMBER, Math.min(255, stripAlpha) * alpha / 255));
        // Faint sheen over the top half.
        context.method_25296(1, 1, WIDTH - 1, HEIGHT / 2, CampfyreUi.withAlpha(0xFFFFFF, 14 * alpha / 255), 0xFFFFFF);
        CampfyreUi.drawCampfyreIcon(context, 7, (HEIGHT - CampfyreUi.ICON_HEIGHT) / 2);
    }

    /** Scale a packed {@code 0xAARRGGBB}'s alpha by {@code alpha}/255. */
    private static int fade(int color, int alpha) {
        // The unsigned shift keeps negative packed colours correct. Example: card alpha 128 turns
        // a colour alpha of 255 into 255 * 128 / 255 = 128.
        int a = (color >>> 24 & 0xFF) * alpha / 255;
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /** One title line, trimmed to {@code maxWidth}. */
    private static void drawTitle(class_332 context, class_327 tr, String title, int x, int maxWidth, int color) {
        context.method_25303(tr, tr.method_27523(title, maxWidth), x, 6, color);
    }

    /** The live card: headline with an elapsed timer while running, a detail line, and a progress bar along the bottom that sweeps when the fraction is unknown. */
    private static void drawLive(class_332 context, class_327 tr, CampfyreActivity.View view) {
        int alpha = Math.max(0, Math.min(255, (int) (view.fade() * 255)));
        // Below alpha 16 the card is skipped entirely rather than drawn nearly invisible.
        if (alpha < 16) return;
        drawCard(context, alpha);
        int textX = 25, right = WIDTH - 7;
        boolean live = view.state() == CampfyreActivity.State.RUNNING;
        String timer = live ? CampfyreActivity.formatElapsed(view.elapsedMs()) : "";
        // The timer's width plus a 6 px gap is taken from the headline's space.
        int timerW = timer.isEmpty() ? 0 : tr.method_1727(timer) + 6;
        int headlineColor = view.state() == CampfyreActivity.State.FAILED ? 0xFFE86A6A : CampfyreUi.TITLE_COLOR;
        drawTitle(context, tr, view.headline(), textX, right - textX - timerW, fade(headlineColor, alpha));
        if (!timer.isEmpty()) {
            context.method_25303(tr, timer, right - tr.method_1727(timer), 7, fade(0xFF9A8B78, alpha));
        }
        String detail = view.detail() != null ? view.detail() : "";
        context.method_25303(tr, tr.method_27523(detail, right - textX), textX, 19, fade(0xFFD8C3A5, alpha));
        int barY = 33;
        context.method_25294(textX, barY, right, barY + BAR_HEIGHT, fade(0xFF17191C, alpha));
        int span = right - textX;
        int segmentColor = view.state() == CampfyreActivity.State.FAILED ? 0xFFE86A6A : 0xFF8ED17F;
        int segLeft;
        int segRight;
        if (live && view.fraction() < 0f) {
            // Indeterminate: a segment sweeping back and forth.
            int sweep = Math.max(18, span / 4);
            segLeft = textX + (int) (CampfyreUi.breathe(1_800) * (span - sweep));
            segRight = segLeft + sweep;
        } else {
            // Determinate while running; a full bar once finished or failed.
            float f = view.state() == CampfyreActivity.State.RUNNING ? Math.max(0f, view.fraction()) : 1f;
            segLeft = textX;
            segRight = textX + (int) (span * Math.min(1f, f));
        }
        // A zero-width segment is not drawn.
        if (segRight > segLeft) context.method_25294(segLeft, barY, segRight, barY + BAR_HEIGHT, fade(segmentColor, alpha));
    }

    /** Word-wrap {@code text} into at most {@link #MAX_DESCRIPTION_LINES} lines of {@code maxWidth} pixels, ellipsizing the last line when words remain. */
    private static List<String> wrapDescription(class_327 tr, String text, int maxWidth) {
        // Splitting on single spaces means an empty text gives one empty line, and repeated spaces
        // give empty words.
        String[] words = text.split(" ");
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        int i = 0;
        for (String word : words) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            // A word wider than maxWidth on an empty line is still placed whole. Only the last
            // line is ever trimmed.
            if (tr.method_1727(candidate) > maxWidth && !line.isEmpty()) {
                // Breaking before i++ leaves i as the number of words placed, so i < words.length
                // below means text was cut.
                if (lines.size() + 1 >= MAX_DESCRIPTION_LINES) break; // the current line is the last allowed one
                lines.add(line.toString());
                line = new StringBuilder(word);
                i++;
            } else {
                line = new StringBuilder(candidate);
                i++;
            }
        }
        lines.add(line.toString());
        if (i < words.length) {
            // Trim the last line to make room for the ellipsis.
            int last = lines.size() - 1;
            int ellipsisW = tr.method_1727("...");
            // The Math.max floor keeps the trim width non-negative when maxWidth is narrower than
            // the ellipsis.
            String trimmed = tr.method_27523(lines.get(last), Math.max(0, maxWidth - ellipsisW));
            lines.set(last, trimmed + "...");
        }
        return lines;
    }
}
