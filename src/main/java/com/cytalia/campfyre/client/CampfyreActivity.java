package com.cytalia.campfyre.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Long-running jobs by key (such as a world transfer), reported from any thread and read by the
 * live {@link CampfyreToast}.
 *
 * <p>An activity runs from {@link #begin} until {@link #done} or {@link #fail}, then lingers for
 * {@link #LINGER_MS} (fading out over the last second) before its view is gone.
 */
@Environment(EnvType.CLIENT)
final class CampfyreActivity {
    private CampfyreActivity() {
    }

    /** How long a finished or failed activity stays visible. */
    private static final long LINGER_MS = 4_000;
    /** The closing part of the linger over which the fade falls from 1 to 0. */
    private static final long FADE_MS = 1_000;

    @Environment(EnvType.CLIENT)
    enum State {
        RUNNING,
        DONE,
        FAILED
    }

    /**
     * What to paint: {@code fraction} is -1 until progress is known; {@code elapsedMs} stops at
     * the finish; {@code fade} is 1 until the last second of the linger.
     */
    @Environment(EnvType.CLIENT)
    record View(String headline, String detail, float fraction, State state, long elapsedMs, float fade) {
    }

    /** Mutable; only touched while holding the class lock. */
    @Environment(EnvType.CLIENT)
    private static final class Entry {
        String headline;
        String detail;
        float fraction = -1f;
        State state = State.RUNNING;
        long startedAtMs;
        long finishedAtMs;
    }

    private static final Map<String, Entry> ACTIVITIES = new HashMap<>();

    /** Starts (or restarts) the activity {@code key}. */
    static synchronized void begin(String key, String headline, String detail) {
        Entry e = new Entry();
        e.headline = headline;
        e.detail = detail;
        e.startedAtMs = System.currentTimeMillis();
        ACTIVITIES.put(key, e);
    }

    /** A new detail line for a running activity. */
    static synchronized void step(String key, String detail) {
        Entry e = ACTIVITIES.get(key);
        if (e != null && e.state == State.RUNNING) {
            e.detail = detail;
        }
    }

    /** How far a running activity is, 0 to 1. */
    static synchronized void progress(String key, float fraction) {
        Entry e = ACTIVITIES.get(key);
        if (e != null && e.state == State.RUNNING) {
            e.fraction = Math.max(0f, Math.min(1f, fraction));
        }
    }

    static void done(String key, String headline, String detail) {
        finish(key, State.DONE, headline, detail);
    }

    static void fail(String key, String headline, String detail) {
        finish(key, State.FAILED, headline, detail);
    }

    /** Ends the activity and starts its linger; one never begun is shown from now. */
    private static synchronized void finish(String key, State state, String headline, String detail) {
        long now = System.currentTimeMillis();
        Entry e = ACTIVITIES.get(key);
        if (e == null) {
            e = new Entry();
            e.startedAtMs = now;
            ACTIVITIES.put(key, e);
        }
        e.state = state;
        e.headline = headline;
        e.detail = detail;
        e.finishedAtMs = now;
    }

    /** Drops the activity at once. */
    static synchronized void clear(String key) {
        ACTIVITIES.remove(key);
    }

    /** The activity as of {@code nowMs}, or null when there is none or it has lingered out. */
    static synchronized View view(String key, long nowMs) {
        Entry e = ACTIVITIES.get(key);
        if (e == null) {
            return null;
        }
        float fade = 1f;
        if (e.state != State.RUNNING) {
            long left = LINGER_MS - (nowMs - e.finishedAtMs);
            if (left <= 0) {
                ACTIVITIES.remove(key);
                return null;
            }
            // Example: 250 ms left gives 0.25.
            fade = Math.min(1f, (float) left / FADE_MS);
        }
        long end = e.state == State.RUNNING ? nowMs : e.finishedAtMs;
        return new View(e.headline, e.detail, e.fraction, e.state, Math.max(0L, end - e.startedAtMs), fade);
    }

    /** "0:07", "1:05", or past an hour "1:02:03". */
    static String formatElapsed(long ms) {
        long total = Math.max(0L, ms) / 1000;
        long h = total / 3600;
        long m = total / 60 % 60;
        long s = total % 60;
        // Built by hand, so no locale changes the digits.
        return h > 0 ? h + ":" + twoDigits(m) + ":" + twoDigits(s) : m + ":" + twoDigits(s);
    }

    private static String twoDigits(long n) {
        return n < 10 ? "0" + n : Long.toString(n);
    }
}
