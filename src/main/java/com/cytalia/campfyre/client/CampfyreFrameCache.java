package com.cytalia.campfyre.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2498;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * Rare client-side encounters:
 *
 * <ul>
 *   <li><b>The Stare</b> — a one-time effect lasting {@code STARE_DURATION_TICKS}, exposed
 *       through {@link #isActive()}. It can happen at most once, ever.</li>
 *   <li><b>The Steps</b> — while alone deep underground in the overworld, 5–9 footsteps play
 *       in the world, starting behind the player and approaching them. At most
 *       {@code STEPS_LIFETIME_MAX} times, ever.</li>
 * </ul>
 *
 * <p>Encounters are based on playtime, not real time. They roll once per second, and only
 * while the player is actually here: no screen open and not paused.
 *
 * <p>State lives in one file under the config directory. It is written when an encounter
 * is used up, so it can never replay.
 */
@Environment(EnvType.CLIENT)
public final class CampfyreFrameCache {
    private CampfyreFrameCache() {
    }

    // How rare the encounters are, and how often they attempt to roll
    private static final int TICKS_PER_ROLL = 20; // once per second
    private static final int STARE_DENOMINATOR = 72000;
    private static final int STEPS_DENOMINATOR = 36000;
    private static final int STEPS_LIFETIME_MAX = 3;

    private static final int STARE_DURATION_TICKS = 10 * 20;
    private static final int STEP_INTERVAL_TICKS = 5;
    private static final double STEP_LENGTH = 1.25; // blocks apart
    private static final int MAX_STEPS = 9;
    private static final int MIN_STEPS = 5;
    private static final double STEP_END_DISTANCE = 3.0; // clearance from the player
    private static final int CAVE_MAX_Y = 50;
    private static final double ALONE_RADIUS = 48.0;

    private static final String STATE_FILE = "campfyre-framecache.bin";

    private static final Random RNG = new Random();

    // --- Live state -----------------------------------------------------------------
    private static int tickCounter = 0; // counts client ticks until the next second-roll

    private static int stareTicksRemaining = 0;

    private static int stepsPlayed = -1; // the step in progress, -1 when none
    private static int stepTickCountdown = 0; // ticks until the next step falls

    private static double stepDirX; // the direction from the player out to the steps
    private static double stepDirZ;
    private static double stepOriginX; // the player's feet when they were sampled
    private static double stepOriginZ;
    private static int[] stepGroundY; // each step's floor, farthest first
    private static int stepCount; // number of steps in this encounter

    // --- Persisted ------------------------------------------------------------------
    private static boolean loaded = false; // state is loaded lazily on the first roll
    // Until loaded, assume everything is used up.
    private static boolean stareUsed = true;
    private static int stepsUsed = STEPS_LIFETIME_MAX;

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(CampfyreFrameCache::tick);
    }

    private static void tick(class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) {
            // No world loaded: reset everything.
            tickCounter = 0;
            stareTicksRemaining = 0;
            stepsPlayed = -1;
            return;
        }

        // A running encounter keeps advancing even when the game isn't live.
        if (stareTicksRemaining > 0) {
            stareTicksRemaining--;
            return;
        }
        if (stepsPlayed >= 0) {
            tickSteps(client.field_1687);
            return;
        }

        // A screen open or the game paused is not live play.
        if (client.field_1755 != null || client.method_1493()) {
            tickCounter = 0;
            return;
        }

        // Random rolling for the potential of a noise.
        if (++tickCounter < TICKS_PER_ROLL) {
            return;
        }
        tickCounter = 0;
        rollOncePerSecond(client);
    }

    private static void rollOncePerSecond(class_310 client) {
        if (!loaded) {
            load();
        }

        if (!stareUsed && RNG.nextInt(STARE_DENOMINATOR) == 0) {
            startStare();
            return;
        }

        if (stepsUsed < STEPS_LIFETIME_MAX
                && aloneUnderground(client.field_1687, client.field_1724)
                && RNG.nextInt(STEPS_DENOMINATOR) == 0) {
            startSteps(client.field_1687, client.field_1724);
        }
    }

    private static void startStare() {
        // At most one, ever.
        stareUsed = true;
        if (!save()) {
            return;
        }
        stareTicksRemaining = STARE_DURATION_TICKS;
    }

    private static boolean aloneUnderground(class_638 world, class_746 player) {
        if (world.method_27983() != class_1937.field_25179) {
            return false;
        }
        class_2338 head = class_2338.method_49637(player.method_23317(), player.method_23320(), player.method_23321());
        if (head.method_10264() > CAVE_MAX_Y || world.method_8311(head)) {
            return false; // Too high, or under open sky.
        }
        double radiusSquared = ALONE_RADIUS * ALONE_RADIUS;
        for (class_1657 other : world.method_18456()) {
            if (other != player && other.method_5858(player) < radiusSquared) {
                return false;
            }
        }
        return true;
    }

    private static void startSteps(class_638 world, class_746 player) {
        double yaw = Math.toRadians(player.method_36454());
        double behindX = Math.sin(yaw); // direction behind the player
        double behindZ = -Math.cos(yaw);

        // Try a line (straight back from you, to start). If the way is shut, steer gently.
        int[] turns = {0, 30, -30, 60, -60};
        for (int turn : turns) {
            double angle = Math.toRadians(turn);
            double dx = behindX * Math.cos(angle) - behindZ * Math.sin(angle);
            double dz = behindX * Math.sin(angle) + behindZ * Math.cos(angle);

            int[] groundY = openFloorAlong(world, player, dx, dz);
            if (groundY == null) {
                continue;
            }

            stepsUsed++;
            if (!save()) {
                return; // If it can't be committed it must not exist: better than a replay.
            }

            stepDirX = dx;
            stepDirZ = dz;
            stepOriginX = player.method_23317();
            stepOriginZ = player.method_23321();
            stepGroundY = groundY;
            stepCount = groundY.length;
            stepsPlayed = 0;
            stepTickCountdown = 0;
            return;
        }
    }

    private static int[] openFloorAlong(class_638 world, class_746 player, double dx, double dz) {
        // Floors are collected outward from the player, nearest first, each one searched near the
        // height of the previous one.
        int[] outward = new int[MAX_STEPS];
        int lastY = class_3532.method_15357(player.method_23318());
        int found = 0;
        for (int k = 0; k < MAX_STEPS; k++) {
            double d = STEP_END_DISTANCE + k * STEP_LENGTH;
            int x = class_3532.method_15357(player.method_23317() + dx * d);
            int z = class_3532.method_15357(player.method_23321() + dz * d);

            // A cliff or a wall ends the line here.
            Integer y = floorNear(world, x, lastY, z);
            if (y == null) {
                break;
            }
            outward[k] = y;
            lastY = y;
            found++;
        }
        if (found < MIN_STEPS) {
            return null; // At least MIN_STEPS must fit.
        }

        int[] ys = new int[found];
        for (int i = 0; i < found; i++) {
            ys[i] = outward[found - 1 - i];
        }
        // Farthest first, so the steps approach the player. The distances are not stored; they're
        // recomputed from STEP_END_DISTANCE and STEP_LENGTH every time.
        return ys;
    }

    private static double stepDistance(int step) {
        // Regenerated from the same constants, not from anything saved.
        return STEP_END_DISTANCE + (stepCount - 1 - step) * STEP_LENGTH;
    }

    private static Integer floorNear(class_638 world, int x, int feetY, int z) {
        for (int y = feetY + 1; y >= feetY - 1; y--) {
            class_2338 feet = new class_2338(x, y, z);
            // Air at feet and head, something solid below.
            if (world.method_8320(feet).method_26215()
                    && world.method_8320(feet.method_10084()).method_26215()
                    && !world.method_8320(feet.method_10074()).method_26215()) {
                return y;
            }
        }
        return null; // No standable floor within one block up or down.
    }

    private static void tickSteps(class_638 world) {
        // A footfall every STEP_INTERVAL_TICKS.
        if (stepTickCountdown-- > 0) {
            return;
        }

        double d = stepDistance(stepsPlayed);
        double x = stepOriginX + stepDirX * d;
        double z = stepOriginZ + stepDirZ * d;
        int groundY = stepGroundY[stepsPlayed];

        class_2338 below = class_2338.method_49637(x, groundY - 1, z);
        class_2680 ground = world.method_8320(below);
        class_2498 group = ground.method_26215() ? class_2498.field_11544 : ground.method_26231();

        float volume = group.method_10597() * 0.15F; // Very quiet.
        float pitch = group.method_10599() * (0.92F + RNG.nextFloat() * 0.12F);
        world.method_8486(x, groundY, z, group.method_10594(), class_3419.field_15248, volume, pitch, false);

        stepsPlayed++;
        stepTickCountdown = STEP_INTERVAL_TICKS - 1;
        if (stepsPlayed >= stepCount) {
            stepsPlayed = -1; // All steps played.
        }
    }

    /**
     * Whether the stare is currently running.
     */
    public static boolean isActive() {
        return stareTicksRemaining > 0;
    }

    private static Path stateFile() {
        return FabricLoader.getInstance().getConfigDir().resolve(STATE_FILE);
    }

    private static void load() {
        loaded = true;
        try {
            Path file = stateFile();
            if (!Files.exists(file)) {
                // No file is the expected first launch, not a failure.
                stareUsed = false;
                stepsUsed = 0;
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            if (bytes.length != 2) {
                return; // Unexpected size: keep the worst-case defaults.
            }
            stareUsed = bytes[0] != 0;
            stepsUsed = Math.max(0, Math.min(STEPS_LIFETIME_MAX, bytes[1]));
        } catch (Exception ignored) {
            // Unreadable: keep the worst-case defaults.
        }
    }

    private static boolean save() {
        try {
            Files.write(stateFile(), new byte[]{(byte) (stareUsed ? 1 : 0), (byte) stepsUsed});
            return true;
        } catch (Exception ignored) {
            // Played out in memory; anything less and the encounter could
            // reroll.
            stareUsed = true;
            stepsUsed = STEPS_LIFETIME_MAX;
            return false;
        }
    }

    /**
     * Forces an encounter for the lab.
     */
    static boolean forceForLab(String which) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null) {
            return false;
        }
        switch (which) {
            case "stare" -> {
                // Deliberately writes NOTHING. A test must not cost a player their sound.
                stareTicksRemaining = STARE_DURATION_TICKS;
                return true;
            }
            case "steps" -> {
                // Bypasses the lifetime cap for this one attempt.
                if (!loaded) {
                    load();
                }
                int before = stepsUsed;
                stepsUsed = 0;
                startSteps(client.field_1687, client.field_1724);
                boolean started = stepsPlayed >= 0;
                stepsUsed = before;
                // startSteps saved the forced count; the file keeps the real one.
                save();
                return started;
            }
            default -> {
                return false;
            }
        }
    }

    static int stepsPlayingForLab() {
        return stepsPlayed;
    }
}
