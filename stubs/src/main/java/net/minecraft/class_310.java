// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * MinecraftClient. Several may live in one JVM: {@link #method_1551} answers the current one (the
 * last constructed, or the last to {@link #makeCurrent}, which {@link #tick} does first). Stand-in's
 * own members: the constructor, {@link #VERSION}, {@link #WIDTH}, {@link #HEIGHT},
 * {@link #gameDir}, {@link #makeCurrent}, {@link #tick}, {@link #leaveWorld}, {@link #stop},
 * {@link #renderScreen}, {@link #renderToText}, {@link #click}, {@link #type}, {@link #esc}.
 */
public class class_310 {
    public static final String VERSION = "1.21.10";
    /** The scaled window size every screen is given. */
    public static final int WIDTH = 427, HEIGHT = 240;

    private static volatile class_310 current;

    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;
    public final class_309 field_1774 = new class_309();
    public final class_327 field_1772 = new class_327();
    private final Path gameDir;
    private final class_320 session;
    private final class_374 toastManager = new class_374();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_1132 server;
    Socket guestSocket;

    public class_310(Path gameDir, String username, UUID uuid) {
        this.gameDir = gameDir;
        this.session = new class_320(username, uuid);
        makeCurrent();
    }

    public static class_310 method_1551() {
        return current;
    }

    public void makeCurrent() {
        current = this;
    }

    public Path gameDir() {
        return gameDir;
    }

    public class_320 method_1548() {
        return session;
    }

    public class_374 method_1566() {
        return toastManager;
    }

    public class_1132 method_1576() {
        return server;
    }

    public class_7196 method_41735() {
        return new class_7196(this);
    }

    /** Paused: a screen is open in a world of our own that is not open to LAN. */
    public boolean method_1493() {
        return field_1755 != null && server != null && !server.method_3860();
    }

    /** Queues the task for the client thread's next {@link #tick}. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Shows the screen; null means playing in the world, or the title screen out of one. */
    public void method_1507(class_437 screen) {
        if (screen == null && field_1687 == null) {
            screen = new class_442();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, WIDTH, HEIGHT);
        }
    }

    /** One client tick: queued tasks, the screen's tick, the toasts, then the end-of-tick callbacks. */
    public void tick() {
        makeCurrent();
        for (int n = tasks.size(); n > 0; n--) {
            tasks.poll().run();
        }
        if (field_1755 != null) {
            field_1755.method_25393();
        }
        toastManager.update();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    void enterWorld(class_1132 server, Socket guestSocket) {
        this.server = server;
        this.guestSocket = guestSocket;
        field_1687 = new class_638(class_1937.field_25179);
        field_1724 = new class_746(0, 64, 0);
        field_1687.method_18456().add(field_1724);
        method_1507(null);
    }

    /** Leaves the world (saving it when it is ours) and shows the title screen. */
    public void leaveWorld() {
        closeWorld();
        method_1507(new class_442());
    }

    private void closeWorld() {
        if (server != null) {
            try {
                server.stop();
            } catch (IOException e) {
                System.out.println("Could not save the world: " + e);
            }
            server = null;
        }
        if (guestSocket != null) {
            class_412.close(guestSocket);
            guestSocket = null;
        }
        if (field_1687 != null) {
            System.out.println("Left the world");
        }
        field_1687 = null;
        field_1724 = null;
    }

    /** The client-stopping callbacks, then out of the world. */
    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        closeWorld();
    }

    /** Draws the current screen (background, then the screen) into a new recording draw context. */
    public class_332 renderScreen() {
        class_332 context = new class_332();
        if (field_1755 != null) {
            field_1755.method_25420(context, -1, -1, 0);
            field_1755.method_25394(context, -1, -1, 0);
        }
        return context;
    }

    /** The screen's strings top to bottom, then the toasts' under a "-- toasts --" line. */
    public String renderToText() {
        String text = field_1755 != null ? renderScreen().textTopToBottom()
                : field_1687 != null ? "(in the world, no screen)" : "(no screen)";
        class_332 toasts = new class_332();
        toastManager.draw(toasts, field_1772, WIDTH);
        String toastText = toasts.textTopToBottom();
        return toastText.isEmpty() ? text : text + "\n-- toasts --\n" + toastText;
    }

    /** Presses the visible button with this label: a left click at its centre, through the screen. */
    public boolean click(String label) {
        if (field_1755 == null) {
            return false;
        }
        for (class_364 child : List.copyOf(field_1755.method_25396())) {
            if (child instanceof class_339 w && w.field_22764 && w.method_25369() != null && label.equals(w.method_25369().getString())) {
                return field_1755.method_25402(new class_11909(w.method_46426() + w.method_25368() / 2.0,
                        w.method_46427() + w.method_25364() / 2.0, 0), false);
            }
        }
        return false;
    }

    /** Types into the focused text field (focusing the screen's first visible one when none is). */
    public boolean type(String text) {
        if (field_1755 == null) {
            return false;
        }
        if (!(field_1755.focusedChild() instanceof class_342)) {
            for (class_364 child : field_1755.method_25396()) {
                if (child instanceof class_342 field && field.field_22764) {
                    field_1755.focus(field);
                    break;
                }
            }
        }
        boolean typed = false;
        for (int c : text.codePoints().toArray()) {
            typed |= field_1755.method_25400(new class_11905(c, 0));
        }
        return typed;
    }

    /** Escape: closes the current screen, or opens the pause screen while playing. */
    public void esc() {
        if (field_1755 != null) {
            field_1755.method_25404(new class_11908(256, 0, 0));
        } else if (field_1687 != null) {
            method_1507(new class_433());
        }
    }
}
