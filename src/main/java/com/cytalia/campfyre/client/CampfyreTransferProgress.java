package com.cytalia.campfyre.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The world-transfer progress, reported as the {@link CampfyreActivity} {@link #ACTIVITY} (which the live {@link CampfyreToast} paints) and kept as plain fields for {@link #snapshot()}. {@link #update} only stores values, folds the throughput estimate, and forwards a progress line to the activity.
 */
@Environment(EnvType.CLIENT)
final class CampfyreTransferProgress {

    private CampfyreTransferProgress() {}

    /** How long a finished/failed transfer stays visible in the snapshot. */
    private static final long RESULT_LINGER_MS = 8_000;
    /** Moving-average window for the throughput estimate. */
    private static final long SPEED_WINDOW_MS = 3_000;

    // Per-thread switch: while on, begin/phase/update/finish/fail do nothing on this thread; clear() is not affected.
    private static final ThreadLocal<Boolean> QUIET = ThreadLocal.withInitial(() -> false);
    /**
     * The flag stays on for this thread until quiet(false) is called on it.
     */
    static void quiet(boolean on) { QUIET.set(on); }

    /** The activity key used for transfers. */
    static final String ACTIVITY = "world";

    private static volatile String title = "";
    private static volatile String phase = "";
    private static volatile long bytesDone, bytesTotal;
    private static volatile int filesDone, filesTotal;
    private static volatile long startedAtMs, finishedAtMs;
    private static volatile boolean failed;
    private static volatile boolean active;

    // Throughput estimate: a short moving average, so the rate and the ETA derived from it stay steady.
    private static volatile long windowStartMs, windowStartBytes;
    private static volatile double bytesPerSecond;

    /** Start a transfer: reset the meters and begin the activity. */
    static synchronized void begin(String t, String initialPhase) {
        if (QUIET.get()) return;
        title = t;
        phase = initialPhase;
        bytesDone = 0; bytesTotal = 0; filesDone = 0; filesTotal = 0;
        startedAtMs = System.currentTimeMillis();
        finishedAtMs = 0;
        failed = false;
        // The first throughput window starts at begin with zero bytes.
        windowStartMs = startedAtMs; windowStartBytes = 0; bytesPerSecond = 0;
        active = true;
        CampfyreActivity.begin(ACTIVITY, t, initialPhase);
    }

    /** Set the phase line without touching the byte meters. No-op unless a transfer is active. */
    static void phase(String p) {
        if (QUIET.get()) return;
        if (!active) return;
        phase = p;
        CampfyreActivity.step(ACTIVITY, p);
    }

    /** Report done/total bytes and files and the current file; recomputes the smoothed throughput. */
    static void update(long bytesDone, long bytesTotal, int filesDone, int filesTotal, String currentFile) {
        if (QUIET.get()) return;
        if (!active) return;
        CampfyreTransferProgress.bytesDone = bytesDone;
        CampfyreTransferProgress.bytesTotal = bytesTotal;
        CampfyreTransferProgress.filesDone = filesDone;
        CampfyreTransferProgress.filesTotal = filesTotal;

        long now = System.currentTimeMillis();
        long span = now - windowStartMs;
        if (span >= SPEED_WINDOW_MS) {
            // Example: 3,000,000 bytes over 3,000 ms gives 1,000,000 B/s.
            double inst = (bytesDone - windowStartBytes) * 1000.0 / span;
            // The first reading is taken as is. After that the blend is 40% old and 60% new;
            // example: 1,000,000 and 2,000,000 give 1,600,000.
            bytesPerSecond = bytesPerSecond <= 0 ? inst : bytesPerSecond * 0.4 + inst * 0.6;
            windowStartMs = now;
            windowStartBytes = bytesDone;
        } else if (bytesPerSecond <= 0 && span > 500) {
            bytesPerSecond = (bytesDone - windowStartBytes) * 1000.0 / span; // prime the first reading early
        }
        // A null file keeps the previous phase line.
        if (currentFile != null) phase = shortenPath(currentFile);
        // Only report progress to the activity once a total is known.
        if (bytesTotal > 0) {
            // Dividing as double avoids integer division. The clamp holds the bar at 1 if the
            // reported done exceeds the total.
            CampfyreActivity.progress(ACTIVITY, Math.min(1f, (float) ((double) bytesDone / bytesTotal)));
            StringBuilder line = new StringBuilder(formatBytes(bytesDone)).append(" of ").append(formatBytes(bytesTotal));
            String eta = formatEta(bytesDone, bytesTotal, bytesPerSecond);
            if (!eta.isEmpty()) line.append(", ").append(eta);
            CampfyreActivity.step(ACTIVITY, line.toString());
        }
    }

    /** Mark the transfer finished. No-op unless a transfer is active. */
    static synchronized void finish(String message) {
        if (QUIET.get()) return;
        if (!active) return;
        phase = message;
        failed = false;
        finishedAtMs = System.currentTimeMillis();
        CampfyreActivity.done(ACTIVITY, title, message);
    }

    /** Mark the transfer failed. No-op unless a transfer is active. */
    static synchronized void fail(String message) {
        if (QUIET.get()) return;
        if (!active) return;
        phase = message;
        failed = true;
        finishedAtMs = System.currentTimeMillis();
        CampfyreActivity.fail(ACTIVITY, title, message);
    }

    /** Drop the transfer immediately rather than waiting out the linger. */
    static synchronized void clear() {
        // Unlike the reporting methods, clear is not silenced by quiet.
        active = false;
        finishedAtMs = 0;
        CampfyreActivity.clear(ACTIVITY);
    }

    /** Immutable view of the current transfer for the UI. {@link #fraction} is {@code -1} when the total is unknown. */
    @Environment(EnvType.CLIENT)
    record Snapshot(String title, String phase, long bytesDone, long bytesTotal, int filesDone, int filesTotal,
                    double bytesPerSecond, boolean finished, boolean failed, float fadeAlpha) {
        float fraction() {
            return bytesTotal <= 0 ? -1f : Math.min(1f, (float) ((double) bytesDone / bytesTotal));
        }
    }

    /** The current transfer, or {@code null} when none is active. A finished/failed result fades over the last second of {@link #RESULT_LINGER_MS} and then deactivates. */
    static synchronized Snapshot snapshot() {
        if (!active) return null;
        // Read once, so both the age check and the finished flag use the same value.
        long finishedAtMs = CampfyreTransferProgress.finishedAtMs;
        float fadeAlpha = 1f;
        if (finishedAtMs > 0) {
            long age = System.currentTimeMillis() - finishedAtMs;
            if (age > RESULT_LINGER_MS) {
                // After this, phase and update are ignored until the next begin.
                active = false;
                return null;
            }
            long left = RESULT_LINGER_MS - age;
            // Example: 400 ms left gives fadeAlpha 0.4.
            if (left < 1000) fadeAlpha = left / 1000f;
        }
        return new Snapshot(title, phase, bytesDone, bytesTotal, filesDone, filesTotal, bytesPerSecond,
                finishedAtMs > 0, failed, fadeAlpha);
    }

    /** "512 B" / "12 KB" / "3.4 MB" / "1.23 GB", in binary units. */
    static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // Values just under 1 MB round up; example: 1,048,575 bytes gives "1024 KB".
        if (bytes < 1024L * 1024) return Math.round(bytes / 1024.0) + " KB";
        if (bytes < 1024L * 1024 * 1024) return fixed(bytes / (1024.0 * 1024), 1) + " MB";
        return fixed(bytes / (1024.0 * 1024 * 1024), 2) + " GB";
    }

    /** {@code value} with exactly {@code decimals} fraction digits (1 or 2; anything else rounds to a whole number), without locale-dependent formatting. */
    static String fixed(double value, int decimals) {
        // Example: fixed(3.456, 1) scales to 35 and gives "3.5".
        long scale = decimals == 1 ? 10 : decimals == 2 ? 100 : 1;
        long scaled = Math.round(value * scale);
        if (scale == 1) return Long.toString(scaled);
        String frac = Long.toString(Math.abs(scaled % scale));
        while (frac.length() < decimals) frac = "0" + frac;
        // Integer division drops the sign of results between -1 and 0. Example: -0.5 scales to -5,
        // -5 / 10 = 0, so the "-" is added back to give "-0.5".
        return (scaled < 0 && scaled / scale == 0 ? "-" : "") + (scaled / scale) + "." + frac;
    }

    /** "340 KB/s", or "" when no rate is known yet. */
    static String formatRate(double bytesPerSecond) {
        if (bytesPerSecond <= 0) return "";
        // The rate is truncated to whole bytes before formatting.
        return formatBytes((long) bytesPerSecond) + "/s";
    }

    /** "12s left" / "3m 27s left" / "1h 5m left", or "" when there is no estimate (no total, no rate, or already done). */
    static String formatEta(long bytesDone, long bytesTotal, double bytesPerSecond) {
        if (bytesTotal <= 0 || bytesPerSecond <= 0 || bytesDone >= bytesTotal) return "";
        // Truncated to whole seconds. Example: 207,000,000 bytes left at 1,000,000 B/s gives 207
        // s, shown as "3m 27s left".
        long totalSec = (long) ((bytesTotal - bytesDone) / bytesPerSecond);
        if (totalSec < 1) return "almost done";
        if (totalSec < 60) return totalSec + "s left";
        long min = totalSec / 60, sec = totalSec % 60;
        if (min < 60) return min + "m " + sec + "s left";
        // Past an hour the seconds are dropped.
        return (min / 60) + "h " + (min % 60) + "m left";
    }

    /** Keep only the last directory and the file name. */
    private static String shortenPath(String relPath) {
        int slash = relPath.lastIndexOf('/');
        if (slash < 0) return relPath;
        // Only '/' counts as a separator. Example: "a/b/c.mca" gives "b/c.mca". A path with one
        // slash, or one starting with '/', comes back whole.
        int slash2 = relPath.lastIndexOf('/', slash - 1);
        return relPath.substring(slash2 + 1);
    }
}
