// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * ToastManager: keeps its toasts, updates them each tick (dropping those that say HIDE) and draws
 * them stacked down the top right corner. {@link #update} and {@link #draw} are the stand-in's own;
 * the time handed to a toast is the milliseconds since it was added.
 */
public class class_374 {
    private record Entry(class_368 toast, long addedMs) {}

    private final List<Entry> toasts = new ArrayList<>();

    public void method_1999(class_368 toast) {
        toasts.add(new Entry(toast, System.currentTimeMillis()));
    }

    public <T extends class_368> T method_1997(Class<? extends T> kind, Object type) {
        for (Entry entry : toasts) {
            if (kind.isInstance(entry.toast()) && type.equals(entry.toast().method_1987())) {
                return kind.cast(entry.toast());
            }
        }
        return null;
    }

    public void update() {
        long now = System.currentTimeMillis();
        for (Entry entry : List.copyOf(toasts)) {
            entry.toast().method_61989(this, now - entry.addedMs());
        }
        toasts.removeIf(entry -> entry.toast().method_61988() == class_368.class_369.field_2209);
    }

    public void draw(class_332 context, class_327 textRenderer, int screenWidth) {
        long now = System.currentTimeMillis();
        int y = 0;
        for (Entry entry : toasts) {
            class_368 toast = entry.toast();
            context.setOrigin(screenWidth - toast.method_29049(), y);
            toast.method_1986(context, textRenderer, now - entry.addedMs());
            y += toast.method_29050();
        }
        context.setOrigin(0, 0);
    }
}
