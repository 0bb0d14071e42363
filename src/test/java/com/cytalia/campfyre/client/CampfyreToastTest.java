/*
 * Tests how event cards are queued and shown. A second event with an existing title replaces that
 * card's text instead of adding another card. A toast handed to method_1999 more than four seconds
 * after it was created is never rendered.
 */
package com.cytalia.campfyre.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CampfyreToastTest {
    @TempDir
    Path dir;

    private static int count(String text, String part) {
        // split with limit -1 keeps trailing empty pieces, so a match at the very end still
        // counts; for example "a Fay joined b Fay joined" splits into three pieces, giving 2.
        return text.split(part, -1).length - 1;
    }

    @Test
    void aSecondEventWithTheSameTitleRefreshesTheCard() {
        class_310 client = new class_310(dir, "Ann", UUID.randomUUID());
        CampfyreToast.showEvent("Fay joined", "first visit");
        // The tick between the two Fay events lets the first card show before the second one
        // arrives.
        client.tick();
        CampfyreToast.showEvent("Fay joined", "second visit");
        CampfyreToast.showEvent("Gil joined", "hello");
        client.tick();
        String shown = client.renderToText();
        assertEquals(1, count(shown, "Fay joined"), shown);
        assertTrue(shown.contains("second visit") && !shown.contains("first visit"), shown);
        assertEquals(1, count(shown, "Gil joined"), shown);
    }

    @Test
    void anEventQueuedTooLongClosesUnseen() throws Exception {
        class_310 client = new class_310(dir, "Ann", UUID.randomUUID());
        CampfyreToast late = new CampfyreToast("Hal left", "a while ago");
        // Waits past four seconds after the toast is created and before it is handed over.
        Thread.sleep(4_100);
        client.method_1566().method_1999(late);
        client.tick();
        assertFalse(client.renderToText().contains("Hal left"));
    }
}
