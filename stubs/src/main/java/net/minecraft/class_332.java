// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * DrawContext: records what is drawn instead of drawing it. Each string (with its position and
 * colour) and each fill is kept; a string drawn wholly outside the enabled scissor rectangle, or
 * with a fully transparent colour, is not kept, as it would not show. The stand-in's own members:
 * the public constructor, {@link #setOrigin}, {@link #strings}, {@link #fills} and
 * {@link #textTopToBottom}.
 */
public class class_332 {
    public record Drawn(String text, int x, int y, int color) {}

    public record Fill(int x1, int y1, int x2, int y2, int color) {}

    private final List<Drawn> strings = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private int originX, originY;

    public class_332() {
    }

    /** Where (0, 0) lands for what is drawn next (what the game does with its matrix stack). */
    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public List<Drawn> strings() {
        return strings;
    }

    public List<Fill> fills() {
        return fills;
    }

    /** The kept strings top to bottom, one line a row; strings on one row are joined left to right. */
    public String textTopToBottom() {
        TreeMap<Integer, List<Drawn>> rows = new TreeMap<>();
        for (Drawn d : strings) {
            rows.computeIfAbsent(d.y(), y -> new ArrayList<>()).add(d);
        }
        return rows.values().stream()
                .map(row -> row.stream().sorted(Comparator.comparingInt(Drawn::x)).map(Drawn::text).collect(Collectors.joining("  ")))
                .collect(Collectors.joining("\n"));
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        int[] box = clip(Math.min(x1, x2) + originX, Math.min(y1, y2) + originY, Math.max(x1, x2) + originX, Math.max(y1, y2) + originY);
        if (box != null) {
            fills.add(new Fill(box[0], box[1], box[2], box[3], color));
        }
    }

    public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {
        method_25294(x1, y1, x2, y2, colorStart);
    }

    public void method_73198(int x, int y, int width, int height, int color) {
        method_25294(x, y, x + width, y + 1, color);
        method_25294(x, y + height - 1, x + width, y + height, color);
        method_25294(x, y + 1, x + 1, y + height - 1, color);
        method_25294(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void method_25303(class_327 renderer, String text, int x, int y, int color) {
        if (text.isEmpty() || color >>> 24 == 0) {
            return;
        }
        int left = x + originX, top = y + originY;
        if (clip(left, top, left + renderer.method_1727(text), top + renderer.field_2000) != null) {
            strings.add(new Drawn(text, left, top, color));
        }
    }

    public void method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        method_25303(renderer, text.getString(), x, y, color);
    }

    public void method_35720(class_327 renderer, class_5481 text, int x, int y, int color) {
        method_25303(renderer, text.text(), x, y, color);
    }

    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        method_25303(renderer, text, centerX - renderer.method_1727(text) / 2, y, color);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_25300(renderer, text.getString(), centerX, y, color);
    }

    public void method_35719(class_327 renderer, class_5481 text, int centerX, int y, int color) {
        method_25300(renderer, text.text(), centerX, y, color);
    }

    /** Nested scissors keep only their overlap, as in the game. */
    public void method_44379(int x1, int y1, int x2, int y2) {
        int[] box = {x1 + originX, y1 + originY, x2 + originX, y2 + originY};
        int[] outer = scissors.peek();
        if (outer != null) {
            box = new int[]{Math.max(box[0], outer[0]), Math.max(box[1], outer[1]), Math.min(box[2], outer[2]), Math.min(box[3], outer[3])};
        }
        scissors.push(box);
    }

    public void method_44380() {
        scissors.pop();
    }

    /** The part of the box inside the scissor rectangle, or null when nothing of it is. */
    private int[] clip(int x1, int y1, int x2, int y2) {
        int[] s = scissors.peek();
        if (s != null) {
            x1 = Math.max(x1, s[0]);
            y1 = Math.max(y1, s[1]);
            x2 = Math.min(x2, s[2]);
            y2 = Math.min(y2, s[3]);
        }
        return x1 < x2 && y1 < y2 ? new int[]{x1, y1, x2, y2} : null;
    }
}
