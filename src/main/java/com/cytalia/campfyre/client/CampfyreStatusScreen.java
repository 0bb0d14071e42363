/*
 * Builds one centred panel with two widget layouts, one for when the client holds no campfyre code
 * and one for when it does, and switches between them by toggling visibility rather than
 * rebuilding. Setup creates every widget into outWidgets or inWidgets, then follow() reads the
 * live client state and sets visibility, labels and the member list; it runs after each button
 * action and on every tick. The member pane pulls its rows from memberRows on each refresh, and
 * each row reads the mesh again when drawn. Rendering puts the code field's frame under the
 * widgets and the texts over them.
 */
package com.cytalia.campfyre.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;

/**
 * The mod's own screen. Out of a campfyre it starts one or joins a friend's by code; in one it
 * shows the invite code, who is in it and who hosts, the world action, the diagnostics and a way
 * out. It follows the live state each tick.
 */
@Environment(EnvType.CLIENT)
class CampfyreStatusScreen extends class_437 {
    private static final int PANEL_HALF_WIDTH = 160;
    private static final int PANEL_PAD = 14;
    /**
     * 160 - 14 = 146, so centred content spans 292 px.
     */
    private static final int CONTENT_HALF = PANEL_HALF_WIDTH - PANEL_PAD;
    private static final int DESIRED_PANEL_HEIGHT = 280;
    private static final int MIN_PANEL_HEIGHT = 230;
    private static final int MEMBER_ROW_HEIGHT = 14;
    /** The code field's frame, measured from the centre line; Join sits right of it. */
    private static final int FIELD_LEFT = 100;
    private static final int FIELD_WIDTH = 140;
    private static final int FIELD_TOP = 114;
    private static final String NOT_A_CODE = "That isn't an invite code. Type the code your friend sent you.";

    private final CampfyreClient mod;
    private final class_437 parent;
    /** What each layout shows; only one of the two is visible at a time. */
    private final List<class_339> outWidgets = new ArrayList<>();
    private final List<class_339> inWidgets = new ArrayList<>();
    private CampfyreTextField codeField;
    private CampfyreButton copyButton;
    private CampfyreButton worldButton;
    private CampfyreScrollPane members;
    /** A refusal or a bad code, shown until the next action or a change of campfyre. */
    private String message;
    private boolean wasIn;
    private long copiedUntilMs = 0;

    CampfyreStatusScreen(CampfyreClient mod, class_437 parent) {
        super(class_2561.method_43470("Campfyre"));
        this.mod = mod;
        this.parent = parent;
    }

    /**
     * Screen height less 20, clamped to 230..280: a height of 260 gives 240, 600 gives 280, and
     * 200 gives 230, which is taller than the screen, so panelTop goes negative (100 - 115 = -15).
     */
    private int panelHeight() {
        return Math.max(MIN_PANEL_HEIGHT, Math.min(DESIRED_PANEL_HEIGHT, this.field_22790 - 20));
    }

    private int panelTop() {
        return this.field_22790 / 2 - panelHeight() / 2;
    }

    @Override
    protected void method_25426() {
        // Setup can run again on the same screen, so both lists are emptied to hold only the
        // widgets added below.
        outWidgets.clear();
        inWidgets.clear();
        int centerX = this.field_22789 / 2;
        int top = panelTop();
        int bottom = top + panelHeight();

        // Out of a campfyre.
        outWidgets.add(this.method_37063(new CampfyreButton(centerX - FIELD_LEFT, top + 66, 200, 20,
                class_2561.method_43470("Start a campfyre"), button -> start(), true)));
        // The text is drawn 5 px inside the frame, which the panel draws.
        codeField = this.method_37063(new CampfyreTextField(this.field_22793, centerX - FIELD_LEFT + 5,
                top + FIELD_TOP, FIELD_WIDTH - 10, 20, class_2561.method_43470("Friend's invite code")));
        outWidgets.add(codeField);
        outWidgets.add(this.method_37063(new CampfyreButton(centerX - FIELD_LEFT + FIELD_WIDTH + 6, top + FIELD_TOP,
                200 - FIELD_WIDTH - 6, 20, class_2561.method_43470("Join"), button -> join())));

        // In a campfyre.
        copyButton = this.method_37063(new CampfyreButton(centerX - 70, top + 46, 140, 20,
                class_2561.method_43470("Copy invite code"), button -> {
                    // Opens a 1.5 s window; follow() compares the clock with copiedUntilMs on each
                    // tick, so the label shows "Copied!" and then turns back by itself.
                    this.field_22787.field_1774.method_1455(mod.code());
                    copiedUntilMs = System.currentTimeMillis() + 1500L;
                }));
        inWidgets.add(copyButton);
        // The width is 292 plus the pane's 7 px bar gutter, so each row gets exactly 292. The
        // height runs from top+84 to bottom-110, never under one row: a 280 panel gives 86 px, a
        // 230 panel 36.
        members = this.method_37063(new CampfyreScrollPane(centerX - CONTENT_HALF, top + 84, CONTENT_HALF * 2 + 7,
                Math.max(MEMBER_ROW_HEIGHT, bottom - 110 - (top + 84)),
                class_2561.method_43470("Nobody has been seen yet"), this::memberRows));
        inWidgets.add(members);
        worldButton = this.method_37063(new CampfyreButton(centerX - 100, bottom - 80, 200, 20,
                class_2561.method_43470(""), button -> message = mod.pressWorldButton(), true));
        inWidgets.add(worldButton);
        inWidgets.add(this.method_37063(new CampfyreButton(centerX - CONTENT_HALF, bottom - 54, CONTENT_HALF - 4, 20,
                class_2561.method_43470("What's happening"),
                button -> this.field_22787.method_1507(new CampfyreDiagnosticsScreen(mod, this)))));
        inWidgets.add(this.method_37063(new CampfyreButton(centerX + 4, bottom - 54, CONTENT_HALF - 4, 20,
                class_2561.method_43470("Leave campfyre"), button -> {
                    // follow() runs at once so the layout swaps without waiting for the next tick.
                    mod.leaveCampfyre();
                    follow();
                })));

        // Back is in neither list, so it stays visible in both layouts.
        this.method_37063(new CampfyreButton(centerX - 50, bottom - 28, 100, 20, class_2561.method_43470("Back"),
                button -> method_25419()));
        // wasIn is seeded here, so the first follow() sees no change and keeps the focus set on
        // the next line.
        wasIn = mod.code() != null;
        // Typing goes to the code field from the start.
        codeField.method_25365(!wasIn);
        follow();
    }

    /** A new code, and the client starts the campfyre with it. */
    private void start() {
        // follow() right away swaps to the in-campfyre layout as soon as the client reports a
        // code.
        mod.startCampfyre(CampfyreCrypto.generateGroupId());
        follow();
    }

    /** Joins with the typed code when it checks out; otherwise says what is wrong with it. */
    private void join() {
        String code = codeField.method_1882().trim();
        // VALID and LEGACY both join; TYPO and MALFORMED only set the message and stay in the join
        // layout. A message left from earlier is cleared by follow() once the join flips the
        // state.
        switch (CampfyreCrypto.checkCode(code)) {
            case VALID, LEGACY -> mod.startCampfyre(code);
            case TYPO -> message = CampfyreCrypto.typoMessage();
            case MALFORMED -> message = NOT_A_CODE;
        }
        follow();
    }

    /** Shows the layout for the current state and brings the live parts up to date. */
    private void follow() {
        boolean in = mod.code() != null;
        // Focus also moves with the state: the field takes typing only while out.
        if (in != wasIn) {
            // A message belongs to the layout it was given in.
            message = null;
            wasIn = in;
            codeField.method_25365(!in);
        }
        outWidgets.forEach(widget -> widget.field_22764 = !in);
        inWidgets.forEach(widget -> widget.field_22764 = in);
        boolean copied = System.currentTimeMillis() < copiedUntilMs;
        copyButton.method_25355(class_2561.method_43470(copied ? "Copied!" : "Copy invite code"));
        copyButton.setShowCheckmark(copied);
        // The loop above has just made worldButton visible with the rest of inWidgets; this line
        // overrides it, so a null label hides it even while in. Swapping the order would leave it
        // showing with no label.
        String worldLabel = in ? mod.worldButtonLabel() : null;
        worldButton.field_22764 = worldLabel != null;
        if (worldLabel != null) {
            worldButton.method_25355(class_2561.method_43470(worldLabel));
        }
        // Pulls fresh rows and clamps the scroll, so joins and departures show within a tick.
        members.refresh();
    }

    @Override
    public void method_25393() {
        super.method_25393();
        follow();
    }

    /** One row per member of the log: a status dot, the name, and how they are doing. */
    private List<CampfyreScrollPane.Row> memberRows() {
        List<CampfyreScrollPane.Row> out = new ArrayList<>();
        // State is only read while a code is held; an empty list makes the pane show its "Nobody
        // has been seen yet" text.
        CampfyreGossipLog.GroupState state = mod.code() != null ? mod.state() : null;
        if (state == null) {
            return out;
        }
        // The host gets the same row as the others, with hosts set so its dot and status mark it.
        for (String id : state.members()) {
            out.add(memberRow(id, id.equals(state.hostId())));
        }
        return out;
    }

    private CampfyreScrollPane.Row memberRow(String id, boolean hosts) {
        return new CampfyreScrollPane.Row() {
            @Override
            public int height(int width) {
                return MEMBER_ROW_HEIGHT;
            }

            @Override
            public void render(class_332 context, int x, int y, int width,
                               int mouseX, int mouseY, boolean hovered, float delta) {
                // The mesh is looked up at draw time, so a row's status follows the live link
                // rather than the moment the row was built.
                CampfyreMesh mesh = mod.mesh();
                CampfyreMesh.Peer peer = mesh == null ? null : mesh.peer(id);
                boolean self = id.equals(mod.selfId());
                int dotColor;
                String status;
                // Self wins over any peer entry; then a missing peer reads "not here", a suspect
                // one "not answering", else "linked". A host gets a prefix, e.g. "hosting, not
                // answering".
                if (self) {
                    dotColor = 0xFF8ED17F;
                    status = "you";
                } else if (peer == null) {
                    dotColor = 0xFF6E655A;
                    status = "not here";
                } else if (peer.suspect()) {
                    dotColor = 0xFFFFC266;
                    status = "not answering";
                } else {
                    dotColor = 0xFF8ED17F;
                    status = "linked";
                }
                if (hosts) {
                    status = "hosting, " + status;
                }
                if (hovered) {
                    // The highlight is 12 px tall inside the 14 px row, leaving a 2 px gap between
                    // hovered rows.
                    context.method_25294(x, y, x + width, y + MEMBER_ROW_HEIGHT - 2, 0x18FFFFFF);
                }
                CampfyreUi.drawStatusDot(context, x + 5, y + 5, dotColor, hosts);
                // Status is right-aligned 4 px from the edge; the name starts at x+16 and is
                // trimmed to width-30-statusWidth, leaving about 10 px before the status.
                int statusWidth = field_22793.method_1727(status);
                context.method_25303(field_22793, status, x + width - 4 - statusWidth, y + 1,
                        hosts ? 0xFFF2B25C : 0xFF9A8B78);
                context.method_25303(field_22793,
                        CampfyreUi.trimWithEllipsis(field_22793, mod.nameOf(id), width - 30 - statusWidth),
                        x + 16, y + 1, 0xFFD8C3A5);
            }
        };
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        CampfyreUi.renderPanoramaBackdrop(context, this.field_22789, this.field_22790, delta);
        int centerX = this.field_22789 / 2;
        int top = panelTop();
        int bottom = top + panelHeight();
        CampfyreUi.drawPanel(context, centerX - PANEL_HALF_WIDTH, top, centerX + PANEL_HALF_WIDTH, bottom);
        CampfyreUi.drawEmbers(context, centerX - PANEL_HALF_WIDTH, top, centerX + PANEL_HALF_WIDTH, bottom);
        String code = mod.code();
        if (code == null) {
            // The code field's frame goes under the field, which draws its text only.
            int left = centerX - FIELD_LEFT;
            // Drawn before the widgets because the field draws only its text; the border turns
            // orange while the field has focus.
            context.method_25294(left, top + FIELD_TOP, left + FIELD_WIDTH, top + FIELD_TOP + 20, 0xFF120E0B);
            context.method_73198(left, top + FIELD_TOP, FIELD_WIDTH, 20,
                    codeField.method_25370() ? 0xFFE0902F : 0xFF4A3218);
        }
        super.method_25394(context, mouseX, mouseY, delta);

        CampfyreUi.drawTitle(context, this.field_22793, this.field_22785, centerX, top + 10);
        CampfyreUi.drawDivider(context, centerX, top + 26, CONTENT_HALF * 2);
        if (code == null) {
            CampfyreUi.drawCenteredWrapped(context, this.field_22793,
                    "Start a campfyre and send its code to your friends, or type a friend's code to join theirs.",
                    centerX, top + 36, CONTENT_HALF * 2, 0xFFD8C3A5);
            CampfyreUi.drawCenteredWrapped(context, this.field_22793, "Have a friend's code?",
                    centerX, top + 100, CONTENT_HALF * 2, 0xFF9A8B78);
            // Placeholder text only while the field is empty and unfocused, so it disappears as
            // soon as typing can start.
            if (codeField.method_1882().isEmpty() && !codeField.method_25370()) {
                context.method_25303(this.field_22793, "Friend's invite code", centerX - FIELD_LEFT + 5,
                        top + FIELD_TOP + 6, 0xFF6E655A);
            }
            // Out of a campfyre the message sits below the join row; in one it goes at bottom-104,
            // between the list's end (bottom-110) and the world button (bottom-80).
            CampfyreUi.drawCenteredWrapped(context, this.field_22793, message, centerX, top + 142,
                    CONTENT_HALF * 2, 0xFFE86A6A);
        } else {
            context.method_27534(this.field_22793, class_2561.method_43470("Invite code: " + code),
                    centerX, top + 34, 0xFFF2B25C);
            context.method_27534(this.field_22793, class_2561.method_43470("Who's here"),
                    centerX, top + 72, 0xFF9A8B78);
            CampfyreUi.drawCenteredWrapped(context, this.field_22793, message, centerX, bottom - 104,
                    CONTENT_HALF * 2, 0xFFE86A6A);
        }
    }

    @Override
    public void method_25419() {
        // Back and Escape both return to the screen that opened this one.
        this.field_22787.method_1507(parent);
    }
}
