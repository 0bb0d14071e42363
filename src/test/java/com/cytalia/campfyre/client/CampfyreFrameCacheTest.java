package com.cytalia.campfyre.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2498;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CampfyreFrameCacheTest {
    @TempDir
    Path dir;
    private class_310 client;
    private class_638 world;

    /** One end-of-tick of the encounters: called directly, because in this JVM the end-of-tick event
     *  may already hold it several times over (every started client registers it again). */
    private void tick() throws Exception {
        Method tick = CampfyreFrameCache.class.getDeclaredMethod("tick", class_310.class);
        tick.setAccessible(true);
        tick.invoke(null, client);
    }

    /** Alone in a cave: a ceiling over the player's head and a stone floor running 14 blocks behind them. */
    @BeforeEach
    void caveWithAPlayer() throws Exception {
        FabricLoader.setGameDir(dir);
        client = new class_310(dir, "Ann", UUID.randomUUID());
        world = new class_638(class_1937.field_25179);
        class_746 player = new class_746(0.5, 20, 0.5);
        world.method_18456().add(player);
        client.field_1687 = world;
        client.field_1724 = player;
        class_2680 stone = new class_2680(false, class_2498.field_11544);
        world.setBlockState(new class_2338(0, 30, 0), stone);
        for (int z = -14; z <= 0; z++) {
            world.setBlockState(new class_2338(0, 19, z), stone);
        }
        for (int i = 0; i < 500 && (CampfyreFrameCache.isActive() || CampfyreFrameCache.stepsPlayingForLab() >= 0); i++) {
            tick();
        }
    }

    private Path stateFile() {
        return dir.resolve("config/campfyre-framecache.bin");
    }

    @Test
    void forcedStepsComeOneByOneEachNearer() throws Exception {
        assertTrue(CampfyreFrameCache.forceForLab("steps"));
        assertArrayEquals(new byte[] {0, 0}, Files.readAllBytes(stateFile()), "a forced encounter is not counted");
        int heard = 0;
        for (int i = 0; i < 100 && CampfyreFrameCache.stepsPlayingForLab() >= 0; i++) {
            tick();
            assertTrue(world.playedSounds().size() - heard <= 1, "two steps in one tick");
            heard = world.playedSounds().size();
        }
        List<class_638.Sound> steps = world.playedSounds();
        assertEquals(9, steps.size());
        for (int i = 1; i < steps.size(); i++) {
            assertTrue(Math.abs(steps.get(i).z() - 0.5) < Math.abs(steps.get(i - 1).z() - 0.5), "step " + i);
        }
        assertEquals(3.0, Math.abs(steps.get(8).z() - 0.5), 1e-9);
    }

    @Test
    void aForcedStareWritesNothing() {
        assertTrue(CampfyreFrameCache.forceForLab("stare"));
        assertTrue(CampfyreFrameCache.isActive());
        assertFalse(Files.exists(stateFile()));
    }

    @Test
    void stateWrittenWhenAnEncounterIsUsedUpIsReadBack() throws Exception {
        restart();
        rollWithFirstDrawZero(72_000);
        assertTrue(CampfyreFrameCache.isActive());
        assertArrayEquals(new byte[] {1, 0}, Files.readAllBytes(stateFile()));
        while (CampfyreFrameCache.isActive()) {
            tick();
        }
        // After a restart the stare stays spent (its roll is skipped) and the steps are still free.
        restart();
        rollWithFirstDrawZero(36_000);
        assertFalse(CampfyreFrameCache.isActive());
        assertTrue(CampfyreFrameCache.stepsPlayingForLab() >= 0);
        assertArrayEquals(new byte[] {1, 1}, Files.readAllBytes(stateFile()));
    }

    /** What a new start looks like: nothing loaded yet, everything assumed used until it is. */
    private static void restart() throws Exception {
        set("loaded", false);
        set("stareUsed", true);
        set("stepsUsed", 3);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = CampfyreFrameCache.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A second of play with the encounter dice loaded so that the first roll against {@code bound} hits. */
    private void rollWithFirstDrawZero(int bound) throws Exception {
        long seed = 0;
        while (new Random(seed).nextInt(bound) != 0) {
            seed++;
        }
        Field rng = CampfyreFrameCache.class.getDeclaredField("RNG");
        rng.setAccessible(true);
        ((Random) rng.get(null)).setSeed(seed);
        for (int i = 0; i < 20; i++) {
            tick();
        }
    }
}
