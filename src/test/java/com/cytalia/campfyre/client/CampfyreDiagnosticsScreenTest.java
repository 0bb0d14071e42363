/*
 * Drives the diagnostics screen through a test game object and a mod whose report is replaced by
 * 30 identical-looking rows. The test checks that scrolling is clamped at both ends, and that the
 * copy button shows a check for a delay and then returns to its label. Every assertion reads the
 * strings drawn by one render.
 */
package com.cytalia.campfyre.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_442;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The diagnostics screen as a player sees it, with more rows than its list shows at once. */
class CampfyreDiagnosticsScreenTest {
    /**
     * JUnit supplies a fresh temporary directory per test, used as both the game and the mod
     * directory.
     */
    @TempDir
    Path dir;
    private class_310 game;

    @BeforeEach
    void open() {
        game = new class_310(dir, "Ann", UUID.randomUUID());
        // Overriding buildDiagnostics gives 30 rows, more than the list shows at once, so there is
        // something to scroll.
        CampfyreClient mod = new CampfyreClient(game, dir) {
            @Override
            List<Diagnostic> buildDiagnostics() {
                List<Diagnostic> rows = new ArrayList<>();
                for (int i = 0; i < 30; i++) {
                    rows.add(new Diagnostic("Row " + i, "value " + i, "", Health.GOOD));
                }
                return rows;
            }
        };
        // The screen is handed to the game together with a class_442 instance and ticked once
        // before any render.
        game.method_1507(new CampfyreDiagnosticsScreen(mod, new class_442()));
        game.tick();
    }

    private List<String> shown() {
        return game.renderScreen().strings().stream().map(class_332.Drawn::text).toList();
    }

    private void scroll(double amount) {
        // The first CampfyreScrollPane among the current screen's children; orElseThrow fails the
        // test if there is none.
        CampfyreScrollPane pane = (CampfyreScrollPane) game.field_1755.method_25396().stream()
                .filter(c -> c instanceof CampfyreScrollPane).findFirst().orElseThrow();
        // Scrolls at an offset of 10 from the pane's position so the event lands inside it. A
        // negative amount moves toward the last row.
        game.field_1755.method_25401(pane.method_46426() + 10, pane.method_46427() + 10, 0, amount);
    }

    @Test
    void theListScrollsToItsLastRowAndNoFurther() {
        assertTrue(shown().contains("Row 0") && !shown().contains("Row 29"), shown().toString());
        // Far past the end: unclamped, no row would be left in view.
        scroll(-1000);
        assertTrue(shown().containsAll(List.of("Row 29", "value 29")) && !shown().contains("Row 0"),
                shown().toString());
        scroll(1000);
        assertTrue(shown().contains("Row 0") && !shown().contains("Row 29"), shown().toString());
    }

    @Test
    void copyShowsItsCheckUntilTheDelayPasses() throws Exception {
        // Before any scrolling, the clipboard already holds "value 29". Copy takes every row, not
        // only the visible ones.
        assertTrue(game.click("Copy report"));
        assertTrue(game.field_1774.clipboard().contains("value 29"), game.field_1774.clipboard());
        game.tick();
        assertTrue(shown().contains("\u2714 Copied!"), shown().toString());
        // 1.6 seconds is taken to be past the label delay. The tick after it restores "Copy
        // report" and removes every trace of the check.
        Thread.sleep(1_600);
        game.tick();
        assertTrue(shown().contains("Copy report"), shown().toString());
        assertFalse(shown().stream().anyMatch(s -> s.contains("Copied!") || s.contains("\u2714")), shown().toString());
    }
}
