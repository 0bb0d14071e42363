/*
 * Drives the status screen for one player from a CampfyrePlayers harness. Each test opens the
 * screen over a class_442 with method_1507, clicks buttons and types text by their labels, and
 * checks the rendered text and the mod's code. shown ticks the game once before rendering, so the
 * text reflects the last action. The tests cover refusals of an empty code and a code with one
 * wrong character, a typed valid code joining and then leaving, and Start making a valid code that
 * can be copied. The last test also opens the diagnostics screen and backs out with escape.
 */
package com.cytalia.campfyre.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_442;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The status screen driven as a player would, through the stand-in client, on loopback. */
class CampfyreStatusScreenTest {
    @TempDir
    Path root;

    private static String shown(class_310 game) {
        // Ticks before rendering so the screen catches up with the last click or typed text.
        game.tick();
        return game.renderToText();
    }

    @Test
    void badCodesShowTheirMessageAndStartNothing() throws Exception {
        try (CampfyrePlayers p = new CampfyrePlayers(root, "Alex")) {
            class_310 game = p.games.get(0);
            game.method_1507(new CampfyreStatusScreen(p.mods.get(0), new class_442()));
            // Nothing has been typed yet, so Join must show the not-an-invite message.
            assertTrue(game.click("Join"));
            assertTrue(shown(game).contains("That isn't an invite code."), shown(game));
            String code = CampfyreCrypto.generateGroupId();
            // Swaps the last character: A becomes B and anything else becomes A, so the code
            // differs from a valid one in exactly one place.
            char last = code.charAt(code.length() - 1);
            game.type(code.substring(0, code.length() - 1) + (last == 'A' ? 'B' : 'A'));
            game.click("Join");
            assertTrue(shown(game).contains("That code has a typo in it."), shown(game));
            // Neither refused code left a group code on the mod.
            assertNull(p.mods.get(0).code());
        }
    }

    @Test
    void aTypedCodeJoinsAndTheScreenFollows() throws Exception {
        try (CampfyrePlayers p = new CampfyrePlayers(root, "Alex")) {
            class_310 game = p.games.get(0);
            CampfyreClient mod = p.mods.get(0);
            game.method_1507(new CampfyreStatusScreen(mod, new class_442()));
            String code = CampfyreCrypto.generateGroupId();
            assertTrue(game.type(code));
            game.click("Join");
            assertEquals(code, mod.code());
            String text = shown(game);
            // The screen must show the code and list the player's own name marked as you.
            assertTrue(text.contains("Invite code: " + code) && text.contains("Alex") && text.contains("you"), text);
            assertTrue(game.click("Leave campfyre"));
            assertNull(mod.code());
            // After leaving, the start button is shown again.
            assertTrue(shown(game).contains("Start a campfyre"), shown(game));
        }
    }

    @Test
    void startMakesAValidCodeToCopyAndOpensDiagnostics() throws Exception {
        try (CampfyrePlayers p = new CampfyrePlayers(root, "Alex")) {
            class_310 game = p.games.get(0);
            CampfyreClient mod = p.mods.get(0);
            game.method_1507(new CampfyreStatusScreen(mod, new class_442()));
            assertTrue(game.click("Start a campfyre"));
            String code = mod.code();
            assertEquals(CampfyreCrypto.CodeCheck.VALID, CampfyreCrypto.checkCode(code));
            assertTrue(shown(game).contains(code), shown(game));
            assertTrue(game.click("Copy invite code"));
            // The copied text is read back from game.field_1774.
            assertEquals(code, game.field_1774.clipboard());
            assertTrue(game.click("What's happening"));
            assertInstanceOf(CampfyreDiagnosticsScreen.class, game.field_1755);
            // Each escape goes back one screen: diagnostics to status, then status to the
            // class_442 it was opened over.
            game.esc();
            assertInstanceOf(CampfyreStatusScreen.class, game.field_1755);
            game.esc();
            assertInstanceOf(class_442.class, game.field_1755);
        }
    }
}
