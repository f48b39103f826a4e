// Stand-in for Minecraft's ServerAddress: a host and port parsed from "host[:port]".
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    public static ServerAddress m_171864_(String address) {
        int colon = address.lastIndexOf(':');
        if (colon > 0 && address.indexOf(':') == colon) {
            try {
                return new ServerAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            } catch (NumberFormatException ignored) {
                // A bad port keeps the whole text as host; Minecraft gives an invalid address.
                return new ServerAddress(address, 25565);
            }
        }
        return new ServerAddress(address, 25565);
    }
}
