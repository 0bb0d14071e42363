/*
 * Tests how transfer progress is formatted and how its rate is measured. formatBytes and formatEta
 * are checked against fixed pairs. The timed test calls update twice against the wall clock,
 * checking that the first reading sets the rate and a later one is blended with it. The static
 * progress state is cleared in finally so it does not leak into other tests.
 */
package com.cytalia.campfyre.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CampfyreTransferProgressTest {
    @Test
    void bytesAndTimeLeftReadNaturally() {
        // 1048575 is one byte under a mebibyte and still prints as 1024 KB; 3565158 / 1048576 is
        // about 3.40 and shows as 3.4 MB; 1320702444 / 1073741824 is about 1.23 GB.
        String[][] bytes = {{"0", "0 B"}, {"1023", "1023 B"}, {"1024", "1 KB"}, {"1048575", "1024 KB"},
                {"3565158", "3.4 MB"}, {"1320702444", "1.23 GB"}};
        for (String[] b : bytes) {
            assertEquals(b[1], CampfyreTransferProgress.formatBytes(Long.parseLong(b[0])));
        }
        // An empty string when the total is zero, the rate is zero, or everything is done.
        assertEquals("", CampfyreTransferProgress.formatEta(0, 0, 100));
        assertEquals("", CampfyreTransferProgress.formatEta(10, 100, 0));
        assertEquals("", CampfyreTransferProgress.formatEta(100, 100, 100));
        // The arguments read as done, total and rate: 10 bytes left at 20 per second is half a
        // second, shown as almost done; 12,500 at 1000 is 12.5 s, shown as 12s; 207 s is 3m 27s;
        // 3930 s shows as 1h 5m, with seconds dropped.
        assertEquals("almost done", CampfyreTransferProgress.formatEta(90, 100, 20));
        assertEquals("12s left", CampfyreTransferProgress.formatEta(0, 12_500, 1000));
        assertEquals("3m 27s left", CampfyreTransferProgress.formatEta(0, 207_000_000, 1_000_000));
        assertEquals("1h 5m left", CampfyreTransferProgress.formatEta(0, 3_930, 1));
    }

    @Test
    void theRateIsPrimedEarlyThenSmoothed() throws Exception {
        CampfyreTransferProgress.begin("Getting the world", "Starting");
        try {
            long start = System.currentTimeMillis();
            Thread.sleep(600);
            CampfyreTransferProgress.update(600_000, 10_000_000, 0, 1, "region/r.0.0.mca");
            double first = CampfyreTransferProgress.snapshot().bytesPerSecond();
            long span = System.currentTimeMillis() - start;
            // 600,000 bytes after at least 600 ms means at most 1 MB/s, and the lower bound uses
            // the span actually measured.
            assertTrue(first <= 1_000_000 && first >= 600_000_000.0 / span, "primed at " + first);

            // Sleeps until about 3.05 s after start, counting from start, so time already spent is
            // not added again.
            Thread.sleep(Math.max(0, start + 3_050 - System.currentTimeMillis()));
            CampfyreTransferProgress.update(9_000_000, 10_000_000, 0, 1, "region/r.0.0.mca");
            span = System.currentTimeMillis() - start;
            double smoothed = CampfyreTransferProgress.snapshot().bytesPerSecond();
            // 40% of the first reading and 60% of this window's 9 MB over about 3 s.
            double low = 0.4 * first + 0.6 * 9_000_000_000.0 / span;
            // high uses the shortest possible span, 3.05 s, and low uses the measured one; the
            // 0.99 factor gives 1% slack below low.
            double high = 0.4 * first + 0.6 * 9_000_000_000.0 / 3_050;
            assertTrue(smoothed >= low * 0.99 && smoothed <= high, smoothed + " not in " + low + ".." + high);
        } finally {
            CampfyreTransferProgress.clear();
        }
    }
}
