// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ClientWorld: a map of block states (air where nothing was set), its players, and the sounds
 * played in it. The public constructor, {@link #setBlockState} and
 * {@link #playedSounds} are the stand-in's own.
 */
public class class_638 extends class_1937 {
    public record Sound(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) {}

    private final Key key;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final List<class_1657> players = new ArrayList<>();
    private final List<Sound> playedSounds = new ArrayList<>();

    public class_638(Key key) {
        this.key = key;
    }

    public Key method_27983() {
        return key;
    }

    public void setBlockState(class_2338 pos, class_2680 state) {
        blocks.put(pos, state);
    }

    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, class_2680.AIR);
    }

    /** True when no block above the position is set to something other than air. */
    public boolean method_8311(class_2338 pos) {
        return blocks.entrySet().stream().noneMatch(e -> e.getKey().x() == pos.x() && e.getKey().z() == pos.z()
                && e.getKey().y() > pos.y() && !e.getValue().method_26215());
    }

    public List<class_1657> method_18456() {
        return players;
    }

    public List<Sound> playedSounds() {
        return playedSounds;
    }

    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch, boolean useDistance) {
        playedSounds.add(new Sound(x, y, z, sound, category, volume, pitch));
    }
}
