// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

/** NetworkUtils. */
public final class class_3521 {
    private class_3521() {
    }

    /** A TCP port that is free right now. */
    public static int method_15302() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
