// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** ServerInfo. */
public class class_642 {
    public enum class_8678 {
        field_45609,
        field_45611
    }

    private final String name;
    private final String address;
    private final class_8678 type;

    public class_642(String name, String address, class_8678 type) {
        this.name = name;
        this.address = address;
        this.type = type;
    }
}
