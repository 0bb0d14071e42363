// Stand-in for the game (Minecraft 1.21.10, intermediary name), not the real thing: only the members the mod calls.
package net.minecraft;

/** ServerAddress: host and port ("host:port", or the default port 25565). */
public record class_639(String host, int port) {
    public static class_639 method_2950(String address) {
        int colon = address.lastIndexOf(':');
        if (colon < 0) {
            return new class_639(address, 25565);
        }
        return new class_639(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }
}
