// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

import java.io.IOException;

/** IntegratedServerLoader: opens saves/LEVEL under the client's game folder. */
public class class_7196 {
    private final class_310 client;

    class_7196(class_310 client) {
        this.client = client;
    }

    public void method_57784(String levelName, Runnable onCancel) {
        if (client.field_1687 != null) {
            client.leaveWorld();
        }
        try {
            client.enterWorld(new class_1132(client.method_1548(), client.gameDir().resolve("saves").resolve(levelName)), null);
        } catch (IOException | RuntimeException e) {
            System.out.println("Could not open the world " + levelName + ": " + e);
            onCancel.run();
            return;
        }
        System.out.println("Opened the world " + levelName);
    }
}
