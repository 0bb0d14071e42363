// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

import java.util.List;

/** ParentElement. */
public interface class_4069 extends class_364 {
    List<? extends class_364> method_25396();
}
