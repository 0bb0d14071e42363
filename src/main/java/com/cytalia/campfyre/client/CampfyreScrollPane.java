package com.cytalia.campfyre.client;

import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

/**
 * A list of rows of any height, clipped to the pane and scrolled by the mouse wheel, with a thin
 * scroll bar when the rows are taller than the pane.
 */
@Environment(EnvType.CLIENT)
class CampfyreScrollPane extends class_339 {
    /** Space kept at the right for the scroll bar, so a row's width never depends on it. */
    private static final int BAR_GUTTER = 7;
    private static final int BAR_WIDTH = 3;
    private static final int SCROLL_STEP = 20;

    /** One row; its height may depend on the width it is drawn at. */
    @Environment(EnvType.CLIENT)
    interface Row {
        int height(int width);

        void render(class_332 context, int x, int y, int width, int mouseX, int mouseY, boolean hovered, float delta);
    }

    private final class_2561 emptyText;
    private final Supplier<List<Row>> source;
    private List<Row> rows;
    private int scroll;

    CampfyreScrollPane(int x, int y, int width, int height, class_2561 emptyText, Supplier<List<Row>> rows) {
        super(x, y, width, height, emptyText != null ? emptyText : class_2561.method_43470(""));
        this.emptyText = emptyText;
        this.source = rows;
        this.rows = rows.get();
    }

    /** Takes the rows again, keeping the scroll position within the new range. */
    void refresh() {
        rows = source.get();
        scroll = Math.min(scroll, maxScroll());
    }

    private int rowWidth() {
        return this.field_22758 - BAR_GUTTER;
    }

    private int contentHeight() {
        int total = 0;
        for (Row row : rows) {
            total += row.height(rowWidth());
        }
        return total;
    }

    private int maxScroll() {
        return Math.max(0, contentHeight() - this.field_22759);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.round(verticalAmount * SCROLL_STEP)));
        return true;
    }

    @Override
    public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int top = method_46427();
        int bottom = top + this.field_22759;
        if (rows.isEmpty()) {
            if (emptyText != null) {
                context.method_27534(class_310.method_1551().field_1772, emptyText, x + this.field_22758 / 2,
                        top + this.field_22759 / 2 - 4, 0xFF9A8B78);
            }
            return;
        }
        boolean inPane = method_25405(mouseX, mouseY);
        context.method_44379(x, top, x + this.field_22758, bottom);
        int y = top - scroll;
        for (Row row : rows) {
            int height = row.height(rowWidth());
            // Rows wholly outside the pane are skipped; the scissor clips the ones cut by an edge.
            if (y + height > top && y < bottom) {
                boolean hovered = inPane && mouseY >= y && mouseY < y + height && mouseX < x + rowWidth();
                row.render(context, x, y, rowWidth(), mouseX, mouseY, hovered, delta);
            }
            y += height;
        }
        context.method_44380();

        int content = y + scroll - top;
        if (content > this.field_22759) {
            int barLeft = x + this.field_22758 - BAR_WIDTH;
            int thumb = Math.max(12, this.field_22759 * this.field_22759 / content);
            int thumbTop = top + (this.field_22759 - thumb) * scroll / (content - this.field_22759);
            context.method_25294(barLeft, top, barLeft + BAR_WIDTH, bottom, 0x40000000);
            context.method_25294(barLeft, thumbTop, barLeft + BAR_WIDTH, thumbTop + thumb, 0xC0E0902F);
        }
    }

    @Override
    protected void method_47399(class_6382 builder) {
        // The rows are drawn text only; there is nothing to narrate beyond the pane itself.
    }
}
