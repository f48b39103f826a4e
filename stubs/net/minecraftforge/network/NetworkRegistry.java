// Stand-in for Forge's NetworkRegistry: the named channels with their protocol versions. The host's
// connections hand every custom payload they receive to receive(), which finds the channel and has it
// decode and handle the message; handshake() is the version check of a joining client.
package net.minecraftforge.network;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    /** What a peer without the channel announces. */
    public static final String ABSENT = "ABSENT";

    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();
    /** Connections whose other end is known to have a channel. */
    private static final Map<Connection, Set<ResourceLocation>> REMOTE = new WeakHashMap<>();

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name, version, clientAcceptedVersions, serverAcceptedVersions);
        if (CHANNELS.putIfAbsent(name, channel) != null) {
            throw new IllegalArgumentException("Network channel " + name + " already registered");
        }
        return channel;
    }

    /** Accepts a peer without the channel, or one on exactly this version. */
    public static Predicate<String> acceptMissingOr(String version) {
        return v -> ABSENT.equals(v) || version.equals(v);
    }

    /**
     * Host: the login check between a client and the server, both in this process and so holding the
     * same channels: each side's acceptance rule is asked about the other's version. Returns null when
     * both accept, else why the client is refused; on success both ends know the other has the channels.
     */
    public static String handshake(Connection clientEnd, Connection serverEnd) {
        for (SimpleChannel c : CHANNELS.values()) {
            String v = c.version();
            // Both ends share this process, so each rule is tested against the channel's own
            // version; Forge tests the peer's announced version.
            if (!c.clientAccepts(v) || !c.serverAccepts(v)) {
                return "Channel " + c.name() + " refused version " + v;
            }
        }
        for (SimpleChannel c : CHANNELS.values()) {
            markPresent(clientEnd, c.name());
            markPresent(serverEnd, c.name());
        }
        return null;
    }

    static synchronized void markPresent(Connection connection, ResourceLocation name) {
        REMOTE.computeIfAbsent(connection, k -> ConcurrentHashMap.newKeySet()).add(name);
    }

    public static synchronized boolean isPresent(Connection connection, ResourceLocation name) {
        Set<ResourceLocation> names = REMOTE.get(connection);
        return names != null && names.contains(name);
    }

    /**
     * Host: a custom payload {@code data} arrived on {@code connection} for channel {@code name};
     * {@code sender} is the sending player on the server, null on the client. Returns whether a
     * channel of that name took it.
     */
    public static boolean receive(Connection connection, ResourceLocation name, FriendlyByteBuf data, ServerPlayer sender) {
        SimpleChannel channel = CHANNELS.get(name);
        if (channel == null) return false;
        markPresent(connection, name);
        channel.handle(data, sender);
        return true;
    }

    /** Host: the message a payload for channel {@code name} carries, decoded from a copy (null if unknown). */
    public static Object decode(ResourceLocation name, FriendlyByteBuf data) {
        SimpleChannel channel = CHANNELS.get(name);
        return channel == null ? null : channel.decode(new FriendlyByteBuf(data.unwrap().duplicate()));
    }
}
