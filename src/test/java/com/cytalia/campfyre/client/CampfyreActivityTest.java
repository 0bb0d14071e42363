/*
 * Drives the shared activity registry, keyed by name, through its lifecycle and checks what view
 * reports at chosen times. The cases cover running with no known fraction, progress and step
 * updates, done or failed states that freeze the elapsed time, and a fade-out that ends with the
 * activity gone. The elapsed-time formatting is checked too. The last test shows that
 * CampfyreTransferProgress writes to the same registry under its ACTIVITY key, so a toast reading
 * that key sees transfer progress.
 */
package com.cytalia.campfyre.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CampfyreActivityTest {
    /**
     * view takes the time as an argument, so a test can pass now() or a shifted value to look
     * ahead without sleeping.
     */
    private static long now() {
        return System.currentTimeMillis();
    }

    @Test
    void runsThroughProgressToDoneThenLingersOut() {
        CampfyreActivity.begin("a", "Fetching", "asking");
        CampfyreActivity.View v = CampfyreActivity.view("a", now());
        assertEquals(CampfyreActivity.State.RUNNING, v.state());
        // A fraction of -1 means no fraction is known yet, because progress has not been called.
        assertEquals(-1f, v.fraction());
        assertEquals(1f, v.fade());
        // Elapsed time comes from the time passed to view, so asking five seconds ahead reports at
        // least 5000 ms.
        assertTrue(CampfyreActivity.view("a", now() + 5_000).elapsedMs() >= 5_000);

        CampfyreActivity.progress("a", 0.25f);
        CampfyreActivity.step("a", "1 of 4");
        v = CampfyreActivity.view("a", now());
        assertEquals(0.25f, v.fraction());
        assertEquals("1 of 4", v.detail());

        CampfyreActivity.done("a", "Fetched", "all there");
        long after = now();
        // A step that arrives after done must not replace the final detail, as the asserts below
        // require.
        CampfyreActivity.step("a", "late");
        v = CampfyreActivity.view("a", after + 1_000);
        assertEquals(CampfyreActivity.State.DONE, v.state());
        assertEquals("Fetched", v.headline());
        assertEquals("all there", v.detail());
        assertEquals(1f, v.fade());
        // Once done, elapsed stops growing: a view one second later returns the same value.
        assertEquals(v.elapsedMs(), CampfyreActivity.view("a", after + 2_000).elapsedMs());
        // At 3.6 s after done the fade must be partway, above 0 and at most 0.4, and at 4 s the
        // view must be gone.
        float fading = CampfyreActivity.view("a", after + 3_600).fade();
        assertTrue(fading > 0f && fading <= 0.4f, "fade " + fading);
        assertNull(CampfyreActivity.view("a", after + 4_000));
        assertNull(CampfyreActivity.view("a", after));
    }

    @Test
    void failedActivityAndClearAndElapsedText() {
        CampfyreActivity.begin("f", "Fetching", "asking");
        CampfyreActivity.fail("f", "Couldn't fetch", "host left");
        CampfyreActivity.View v = CampfyreActivity.view("f", now());
        assertEquals(CampfyreActivity.State.FAILED, v.state());
        assertEquals("Couldn't fetch", v.headline());
        CampfyreActivity.clear("f");
        assertNull(CampfyreActivity.view("f", now()));
        // Partial seconds are dropped, so 7999 ms shows as 0:07. Seconds are always two digits,
        // and the hours field appears for 3723000 ms, which is 1 h 2 min 3 s.
        assertEquals("0:07", CampfyreActivity.formatElapsed(7_999));
        assertEquals("1:05", CampfyreActivity.formatElapsed(65_000));
        assertEquals("1:02:03", CampfyreActivity.formatElapsed(3_723_000));
    }

    @Test
    void transferProgressDrivesTheActivityTheLiveToastReads() {
        String key = CampfyreTransferProgress.ACTIVITY;
        CampfyreTransferProgress.begin("Getting the world", "Comparing files");
        assertEquals("Comparing files", CampfyreActivity.view(key, now()).detail());
        // 512 of 1024 bytes gives a fraction of exactly 0.5, and the detail starts with both sizes
        // in readable units.
        CampfyreTransferProgress.update(512, 1024, 1, 2, "region/r.0.0.mca");
        CampfyreActivity.View v = CampfyreActivity.view(key, now());
        assertEquals(0.5f, v.fraction());
        assertTrue(v.detail().startsWith("512 B of 1 KB"), v.detail());
        CampfyreTransferProgress.finish("World ready");
        v = CampfyreActivity.view(key, now());
        assertEquals(CampfyreActivity.State.DONE, v.state());
        // After finish the headline stays the one given to begin, and the finish text becomes the
        // detail.
        assertEquals("Getting the world", v.headline());
        assertEquals("World ready", v.detail());
        CampfyreTransferProgress.clear();
        assertNull(CampfyreActivity.view(key, now()));
    }
}
