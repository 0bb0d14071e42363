// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** TextRenderer: every character is 6 px wide, a line 9 px high. */
public class class_327 {
    private static final int CHAR_WIDTH = 6;
    public final int field_2000 = 9;

    public int method_1727(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int method_27525(class_5348 text) {
        return method_1727(text.getString());
    }

    /** The longest start of the text that fits the width. */
    public String method_27523(String text, int width) {
        int chars = Math.max(0, width / CHAR_WIDTH);
        return text.codePointCount(0, text.length()) <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Splits on words to the width (a word longer than the width is cut); a newline always breaks. */
    public List<class_5481> method_1728(class_5348 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (method_1727(candidate) <= width) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) {
                    add(lines, line.toString());
                }
                while (method_1727(word) > width && width >= CHAR_WIDTH) {
                    String head = method_27523(word, width);
                    add(lines, head);
                    word = word.substring(head.length());
                }
                line.setLength(0);
                line.append(word);
            }
            add(lines, line.toString());
        }
        return lines;
    }

    private static void add(List<class_5481> lines, String line) {
        lines.add(() -> line);
    }
}
