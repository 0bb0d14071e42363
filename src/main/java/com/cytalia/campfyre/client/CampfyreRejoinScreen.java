/*
 * Draws a centred panel over a panorama backdrop that shows the rejoin headline, description and
 * footnote from CampfyreClient, with a sliding progress bar between them. Each tick asks the mod
 * whether the rejoin has stalled; if so, it reports the give-up and swaps to CampfyreStatusScreen.
 * Closing the screen, or pressing its single button, declines the rejoin and opens a new
 * class_442.
 */
package com.cytalia.campfyre.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_442;

/**
 * Full-screen "keeping the world going" page shown while a rejoin is in progress: a headline,
 * a description, an animated progress sweep and a footnote, all supplied by
 * {@link CampfyreClient}. Back to title declines the rejoin.
 */
@Environment(EnvType.CLIENT)
class CampfyreRejoinScreen extends class_437 {
    private static final int PANEL_HALF_WIDTH = 150;
    private static final int PANEL_PAD = 14;
    /**
     * Half the text width inside the padding: 150 - 14 = 136, so text wraps at 272 pixels.
     */
    private static final int CONTENT_HALF = PANEL_HALF_WIDTH - PANEL_PAD;
    private static final int PANEL_HEIGHT = 150;
    private static final int BAR_HEIGHT = 4;

    private final CampfyreClient mod;

    CampfyreRejoinScreen(CampfyreClient mod) {
        super(class_2561.method_43470("Keeping the world going"));
        this.mod = mod;
    }

    private int panelTop() {
        // Centres the 150-pixel panel vertically, so a 240-pixel-tall window gives a top of 45.
        return this.field_22790 / 2 - PANEL_HEIGHT / 2;
    }

    @Override
    protected void method_25426() {
        // The button sits 30 pixels above the panel's bottom edge, inside the panel. It routes
        // through method_25419, so it declines the rejoin the same way as closing the screen.
        this.method_37063(new CampfyreButton(this.field_22789 / 2 - 60, panelTop() + PANEL_HEIGHT - 30, 120, 20,
                class_2561.method_43470("Back to title"), button -> this.method_25419()));
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // The rejoin gave up on its own: move on to the status screen.
        if (this.mod.rejoinStalled()) {
            // The mod is told the rejoin gave up before the status screen replaces this one.
            this.mod.rejoinGaveUp();
            this.field_22787.method_1507(new CampfyreStatusScreen(this.mod, new class_442()));
        }
    }

    @Override
    public void method_25419() {
        this.mod.declineRejoin();
        this.field_22787.method_1507(new class_442());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float tickDelta) {
        CampfyreUi.renderPanoramaBackdrop(context, this.field_22789, this.field_22790, tickDelta);
        int centerX = this.field_22789 / 2;
        int panelTop = this.panelTop();
        int panelBottom = panelTop + PANEL_HEIGHT;
        CampfyreUi.drawPanel(context, centerX - PANEL_HALF_WIDTH, panelTop, centerX + PANEL_HALF_WIDTH, panelBottom);
        CampfyreUi.drawEmbers(context, centerX - PANEL_HALF_WIDTH, panelTop, centerX + PANEL_HALF_WIDTH, panelBottom);
        // Runs after the panel and embers, so the button is drawn on top of them.
        super.method_25394(context, mouseX, mouseY, tickDelta);

        CampfyreUi.drawTitle(context, this.field_22793, this.field_22785, centerX, panelTop + 10);
        CampfyreUi.drawDivider(context, centerX, panelTop + 26, PANEL_HALF_WIDTH * 2 - PANEL_PAD * 2);

        int y = panelTop + 36;
        // Each wrapped block returns the y below it, so a long headline pushes the later lines
        // down.
        y = CampfyreUi.drawCenteredWrapped(context, this.field_22793, this.mod.rejoinHeadline(), centerX, y, CONTENT_HALF * 2,
                0xFF9A8B78);
        y += 6;
        y = CampfyreUi.drawCenteredWrapped(context, this.field_22793, this.mod.describeRejoin(), centerX, y, CONTENT_HALF * 2,
                0xFFFFC266);
        y += 10;
        // Animated sweep — the "in motion" signal while the rejoin works.
        int barLeft = centerX - CONTENT_HALF + 20;
        int barRight = centerX + CONTENT_HALF - 20;
        int barWidth = barRight - barLeft;
        int sweepWidth = Math.max(18, barWidth / 4);
        // The bar is 272 - 40 = 232 wide and the sweep is max(18, 58) = 58, leaving 174 pixels of
        // travel; a breathe value of 0.5 puts the sweep at barLeft + 87.
        int sweepX = barLeft + (int) (CampfyreUi.breathe(1800L) * (barWidth - sweepWidth));
        // The dark track is filled first so the green sweep paints over it.
        context.method_25294(barLeft, y, barRight, y + BAR_HEIGHT, 0xFF17191C);
        context.method_25294(sweepX, y, sweepX + sweepWidth, y + BAR_HEIGHT, 0xFF8ED17F);
        y += BAR_HEIGHT + 10;
        CampfyreUi.drawCenteredWrapped(context, this.field_22793, this.mod.rejoinFootnote(), centerX, y, CONTENT_HALF * 2,
                0xFF9A8B78);
    }
}
