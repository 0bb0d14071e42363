// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** ClickableWidget: a box with a message that can be drawn, hovered, focused and clicked. */
public abstract class class_339 implements class_4068, class_364, class_6379 {
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    protected int field_22758;
    protected int field_22759;
    private int x, y;
    private class_2561 message;
    private class_7919 tooltip;
    private boolean hovered, focused;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        if (field_22764) {
            hovered = method_25405(mouseX, mouseY);
            method_48579(context, mouseX, mouseY, deltaTicks);
        }
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks);

    protected abstract void method_47399(class_6382 builder);

    /** The stand-in's own hook: a left click landed on this widget. */
    protected void clicked() {
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // No click sound plays in this stub, unlike the game, whose widgets play the button press
        // sound on a click.
        if (click.method_74245() != 0 || !method_25405(click.x(), click.y())) {
            return false;
        }
        clicked();
        return true;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public void method_46421(int x) {
        this.x = x;
    }

    public void method_46419(int y) {
        this.y = y;
    }

    public int method_25368() {
        return field_22758;
    }

    public int method_25364() {
        return field_22759;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    /**
     * The tooltip is only stored in this stub and never drawn, unlike the game, which shows it
     * while the widget is hovered or focused.
     */
    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    public boolean method_25367() {
        return hovered;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }
}
