// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * ConnectScreen: opens a TCP connection to the address, sends the session's UUID and name as its
 * first line and keeps the client in a world while the connection lasts. When the other end closes
 * it, the client leaves the world and shows the title screen.
 */
public class class_412 extends class_437 {
    private class_412() {
        super(class_2561.method_43470("Connecting to the server..."));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        context.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - 20, 0xFFFFFFFF);
    }

    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info, boolean quickPlay, class_9112 cookies) {
        class_412 screen = new class_412();
        client.method_1507(screen);
        Thread thread = new Thread(() -> {
            Socket socket;
            try {
                socket = new Socket(address.host(), address.port());
                socket.getOutputStream().write((client.method_1548().method_44717() + " " + client.method_1548().method_1676() + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
            } catch (IOException e) {
                client.execute(() -> {
                    System.out.println("Could not connect to " + address.host() + ":" + address.port() + ": " + e.getMessage());
                    if (client.field_1755 == screen) {
                        client.method_1507(parent);
                    }
                });
                return;
            }
            client.execute(() -> {
                if (client.field_1755 == screen) {
                    client.enterWorld(null, socket);
                    System.out.println("Joined the game at " + address.host() + ":" + address.port());
                } else {
                    close(socket);
                }
            });
            try (InputStream in = socket.getInputStream()) {
                while (in.read() >= 0) {
                    // The stand-in's game sends nothing worth reading; this waits for the end.
                }
            } catch (IOException ignored) {
                // Closed, here or there.
            }
            client.execute(() -> {
                if (client.guestSocket == socket) {
                    System.out.println("Connection lost: the other end closed it");
                    client.leaveWorld();
                }
            });
        }, "stand-in connection");
        thread.setDaemon(true);
        thread.start();
    }

    static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }
}
