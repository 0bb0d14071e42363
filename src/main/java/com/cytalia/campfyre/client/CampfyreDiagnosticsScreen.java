/*
 * Shows the mod's current diagnostics as coloured, wrapped rows in a scroll pane inside a centred
 * panel, with buttons to retry now, copy a text report, and go back. The layout comes from
 * panelHeight and panelTop, which both the widget-building method and the drawing method recompute
 * from field_22790, so widgets and the drawn panel line up. Rows come from the buildRows callback,
 * which asks mod.buildDiagnostics afresh each time. The per-tick method swaps button labels based
 * on stored timestamps and refreshes the pane.
 */
package com.cytalia.campfyre.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5348;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

/**
 * "What's happening": the mod's diagnostics, one plain-language row each, in a scrollable list,
 * with fixed actions to retry now and to copy a report.
 */
@Environment(EnvType.CLIENT)
class CampfyreDiagnosticsScreen extends class_437 {
    /**
     * The panel is 400 wide, and content spans CONTENT_HALF on each side of centre, 186, so 372
     * px.
     */
    private static final int PANEL_HALF_WIDTH = 200;
    private static final int PANEL_PAD = 14;
    private static final int CONTENT_HALF = PANEL_HALF_WIDTH - PANEL_PAD;

    private static final int DESIRED_PANEL_HEIGHT = 300;
    private static final int MIN_PANEL_HEIGHT = 190;
    private static final int TEXT_LEFT = 16;
    private static final int TEXT_RIGHT_PAD = 6;
    private static final int LABEL_HEIGHT = 12;
    private static final int LINE_HEIGHT = 10;
    private static final int ROW_GAP = 9;

    /** Footer line above Back. */
    private static final int FOOTER_UP = 68;
    /** Copy and Retry, the actions, above Back. */
    private static final int ACTIONS_UP = 54;
    /**
     * All the *_UP offsets are measured upward from the panel's bottom edge.
     */
    private static final int BACK_UP = 28;
    /** Bottom of the scrollable list, measured up from the panel's bottom. */
    private static final int PANE_BOTTOM_UP = 74;

    private final CampfyreClient mod;
    private final class_437 parent;
    private CampfyreButton copyButton;
    private CampfyreButton retryButton;
    private CampfyreScrollPane rows;
    /**
     * These are wall-clock deadlines in milliseconds, and 0 is always in the past, so the default
     * labels show until a button is pressed.
     */
    private long copiedUntilMs = 0;
    private long retriedUntilMs = 0;

    CampfyreDiagnosticsScreen(CampfyreClient mod, class_437 parent) {
        super(class_2561.method_43470("What's happening"));
        this.mod = mod;
        this.parent = parent;
    }

    /** Fixed, so the list's height never depends on how many rows this run happens to have. */
    private int panelHeight() {
        // Example: with field_22790 at 250 the result is min(300, 230) = 230; at 180 it is
        // min(300, 160) = 160, raised to the 190 floor.
        return Math.max(MIN_PANEL_HEIGHT, Math.min(DESIRED_PANEL_HEIGHT, this.field_22790 - 20));
    }

    private int panelTop() {
        return this.field_22790 / 2 - panelHeight() / 2;
    }

    @Override
    protected void method_25426() {
        int centerX = this.field_22789 / 2;
        int panelTop = panelTop();
        int panelBottom = panelTop + panelHeight();

        // Starting 32 below the panel top leaves room for the title at +10 and the divider at +25.
        int paneTop = panelTop + 32;
        int paneBottom = panelBottom - PANE_BOTTOM_UP;
        // With a 300-high panel the pane is 300 - 74 - 32 = 194 tall; the 40 floor keeps it usable
        // when the panel shrinks to its minimum.
        rows = this.method_37063(new CampfyreScrollPane(
                centerX - CONTENT_HALF, paneTop,
                379, Math.max(40, paneBottom - paneTop),
                null, this::buildRows));

        // Retry spans centerX - 186 to centerX - 4 and Copy spans centerX + 4 to centerX + 186, an
        // 8 px gap matching the content edges.
        retryButton = this.method_37063(new CampfyreButton(
                centerX - CONTENT_HALF, panelBottom - ACTIONS_UP, 182, 20,
                class_2561.method_43470("Try again now"),
                button -> {
                    mod.retryNow();
                    // The tick method shows "Checking..." until this deadline, two seconds after
                    // the press.
                    retriedUntilMs = System.currentTimeMillis() + 2000L;
                }, true));
        retryButton.method_47400(class_7919.method_47407(class_2561.method_43470("Campfyre checks in every few seconds on "
                + "its own. Use this if you just changed something (turned on UPnP, turned off a "
                + "VPN, or a friend just launched the game).")));

        copyButton = this.method_37063(new CampfyreButton(
                centerX + 4, panelBottom - ACTIONS_UP, 182, 20,
                class_2561.method_43470("Copy report"),
                button -> {
                    // The report text is built at press time, so it reflects the diagnostics as
                    // they are at that moment.
                    this.field_22787.field_1774.method_1455(mod.buildDiagnosticReport());
                    copiedUntilMs = System.currentTimeMillis() + 1500L;
                }));
        copyButton.method_47400(class_7919.method_47407(class_2561.method_43470(
                "Copies everything on this screen as text, for a bug report. No invite code or "
                        + "addresses are included, so it's safe to post publicly.")));

        // Back is 100 wide and centred, on its own row below the actions.
        this.method_37063(new CampfyreButton(
                centerX - 50, panelBottom - BACK_UP, 100, 20, class_2561.method_43470("Back"),
                button -> method_25419()));
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Both labels are recomputed against the clock on every call, so they revert without any
        // timer.
        boolean copied = System.currentTimeMillis() < copiedUntilMs;
        copyButton.method_25355(class_2561.method_43470(copied ? "Copied!" : "Copy report"));
        copyButton.setShowCheckmark(copied);
        retryButton.method_25355(class_2561.method_43470(
                System.currentTimeMillis() < retriedUntilMs ? "Checking..." : "Try again now"));
        // The guard covers a call that arrives before the pane has been created.
        if (rows != null) {
            rows.refresh();
        }
    }

    /** One row per current diagnostic; supplied to the scroll pane. */
    private List<CampfyreScrollPane.Row> buildRows() {
        // The list is rebuilt from scratch on each call, so rows that appear or disappear between
        // calls are picked up.
        List<CampfyreScrollPane.Row> out = new ArrayList<>();
        for (CampfyreClient.Diagnostic d : mod.buildDiagnostics()) {
            out.add(diagnosticRow(d));
        }
        return out;
    }

    /**
     * A row's height is a function of the width it is drawn at, since its value and explanation
     * wrap to that width.
     */
    private CampfyreScrollPane.Row diagnosticRow(CampfyreClient.Diagnostic d) {
        return new CampfyreScrollPane.Row() {
            // The text column leaves TEXT_LEFT for the status dot and TEXT_RIGHT_PAD on the right,
            // 22 px in all.
            private int textWidth(int width) {
                return width - TEXT_LEFT - TEXT_RIGHT_PAD;
            }

            private int lines(String text, int width) {
                // An empty value or explanation adds no lines, so such a row is just the label
                // plus the gap.
                if (text == null || text.isEmpty()) {
                    return 0;
                }
                return field_22793.method_1728(class_5348.method_29430(text), textWidth(width)).size();
            }

            @Override
            public int height(int width) {
                // Example: a value that wraps to 2 lines and an explanation that wraps to 3 give 5
                // × 10 + 12 + 9 = 71 px.
                int body = (lines(d.value(), width) + lines(d.explanation(), width)) * LINE_HEIGHT;
                return LABEL_HEIGHT + body + ROW_GAP;
            }

            @Override
            public void render(class_332 context, int x, int y, int width,
                               int mouseX, int mouseY, boolean hovered, float delta) {
                // Each health value maps to its own dot colour.
                int dotColor = switch (d.health()) {
                    case GOOD -> 0xFF8ED17F;
                    case WARN -> 0xFFFFC266;
                    case BAD -> 0xFFE86A6A;
                    case NEUTRAL -> 0xFF6E655A;
                };
                CampfyreUi.drawStatusDot(context, x + 5, y + 4, dotColor, false);
                context.method_27535(field_22793, class_2561.method_43470(d.label()),
                        x + TEXT_LEFT, y, 0xFFF2B25C);

                // Red for BAD, the usual value colour otherwise.
                int valueColor = switch (d.health()) {
                    // WARN and NEUTRAL fall through to the same colour as GOOD, so only BAD
                    // changes the value text.
                    case GOOD -> 0xFFD8C3A5;
                    case BAD -> 0xFFE86A6A;
                    default -> 0xFFD8C3A5;
                };
                // Value lines start under the label, and the explanation continues from the same
                // running lineY, matching the sum height() reports.
                int lineY = y + LABEL_HEIGHT;
                for (class_5481 line : field_22793.method_1728(class_5348.method_29430(d.value()),
                        textWidth(width))) {
                    context.method_35720(field_22793, line, x + TEXT_LEFT, lineY, valueColor);
                    lineY += LINE_HEIGHT;
                }
                for (class_5481 line : field_22793.method_1728(class_5348.method_29430(d.explanation()),
                        textWidth(width))) {
                    context.method_35720(field_22793, line, x + TEXT_LEFT, lineY,
                            0xFF9A8B78);
                    lineY += LINE_HEIGHT;
                }
            }
        };
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Drawing order matters: backdrop, panel and embers go beneath the super call's output,
        // while the title, divider and footer are drawn after it.
        CampfyreUi.renderPanoramaBackdrop(context, this.field_22789, this.field_22790, delta);

        int centerX = this.field_22789 / 2;
        int panelTop = panelTop();
        int panelBottom = panelTop + panelHeight();

        CampfyreUi.drawPanel(context, centerX - PANEL_HALF_WIDTH, panelTop,
                centerX + PANEL_HALF_WIDTH, panelBottom);
        CampfyreUi.drawEmbers(context, centerX - PANEL_HALF_WIDTH, panelTop,
                centerX + PANEL_HALF_WIDTH, panelBottom);
        super.method_25394(context, mouseX, mouseY, delta);

        CampfyreUi.drawTitle(context, this.field_22793, this.field_22785, centerX, panelTop + 10);
        CampfyreUi.drawDivider(context, centerX, panelTop + 25, CONTENT_HALF * 2);

        // Version footer, so a report says exactly what is running.
        String footer = "Campfyre " + CampfyreClient.modVersionString()
                + " on Minecraft " + CampfyreClient.minecraftVersionString();
        // The footer is trimmed to the 372 px content width and sits 68 above the bottom, between
        // the pane's bottom at 74 and the action buttons at 54.
        context.method_27534(field_22793,
                class_2561.method_43470(CampfyreUi.trimWithEllipsis(field_22793, footer, CONTENT_HALF * 2)),
                centerX, panelBottom - FOOTER_UP, 0xFF9A8B78);
    }

    @Override
    public void method_25419() {
        // Returns to the screen passed in at construction; the Back button also routes through
        // here.
        this.field_22787.method_1507(parent);
    }
}
