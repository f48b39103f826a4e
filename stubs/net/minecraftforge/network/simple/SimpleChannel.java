// Stand-in for Forge's SimpleChannel: messages registered by class with an index, encoder, decoder and
// consumer. Sending writes the index and the encoded message into a FriendlyByteBuf, wrapped in a custom
// payload packet on the player's connection (to the client) or the client's connection (to the server);
// the receiving side's NetworkRegistry.receive brings it back here to decode and hand to its consumer.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;

/**
 * Keeps registered messages in two maps, by class for sending and by index for receiving, both
 * filled by MessageBuilder.add; sendTo encodes and wraps a payload, and handle decodes it and runs
 * its consumer on the calling thread.
 */
public class SimpleChannel {
    private record Message<M>(Class<M> type, int index, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {}

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepts, serverAccepts;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepts,
                         Predicate<String> serverAccepts) {
        this.name = name;
        this.version = version;
        this.clientAccepts = clientAccepts;
        this.serverAccepts = serverAccepts;
    }

    public ResourceLocation name() { return name; }

    public String version() { return version.get(); }

    public boolean clientAccepts(String serverVersion) { return clientAccepts.test(serverVersion); }

    public boolean serverAccepts(String clientVersion) { return serverAccepts.test(clientVersion); }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index) { return new MessageBuilder<>(this, type, index, null); }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    /** Whether the other end of this connection has this channel. */
    public boolean isRemotePresent(Connection connection) { return NetworkRegistry.isPresent(connection, name); }

    public void sendToServer(Object message) {
        ClientPacketListener listener = Minecraft.m_91087_().m_91403_();
        if (listener == null) throw new IllegalStateException("Not connected to a server");
        sendTo(message, listener.m_104910_(), NetworkDirection.PLAY_TO_SERVER);
    }

    public void send(PacketDistributor.PacketTarget target, Object message) {
        for (ServerPlayer p : target.players().get()) {
            // A player nobody is connected as has no one to send to.
            if (p.f_8906_ != null) sendTo(message, p.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        }
    }

    public void sendTo(Object message, Connection connection, NetworkDirection direction) {
        FriendlyByteBuf data = encode(message, direction);
        connection.send(direction == NetworkDirection.PLAY_TO_CLIENT
                ? new ClientboundCustomPayloadPacket(name, data)
                : new ServerboundCustomPayloadPacket(name, data));
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message, NetworkDirection direction) {
        Message<M> m = (Message<M>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        if (m.direction() != null && m.direction() != direction) {
            throw new IllegalStateException(message.getClass().getSimpleName() + " may only be sent " + m.direction());
        }
        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());
        // Writes the index as a VarInt, where Forge writes it as a single unsigned byte.
        data.m_130130_(m.index());
        m.encoder().accept(message, data);
        return data;
    }

    /** Decodes a received payload and runs its consumer, then the work the consumer queued. */
    @SuppressWarnings("unchecked")
    public void handle(FriendlyByteBuf data, ServerPlayer sender) {
        NetworkDirection direction = sender == null ? NetworkDirection.PLAY_TO_CLIENT : NetworkDirection.PLAY_TO_SERVER;
        Message<Object> m = (Message<Object>) byIndex.get(data.m_130242_());
        // Throws on an unknown index, where Forge logs the error and drops the message.
        if (m == null) throw new IllegalArgumentException("Unknown message index on " + name);
        if (m.direction() != null && m.direction() != direction) {
            throw new IllegalStateException(m.type().getSimpleName() + " arrived going " + direction);
        }
        Object message = m.decoder().apply(data);
        NetworkEvent.Context ctx = new NetworkEvent.Context(direction, sender);
        m.consumer().accept(message, () -> ctx);
        // Queued work runs at once on this thread, where Forge hands it to the receiving side's
        // main thread.
        ctx.runWork();
    }

    /** Host: decodes a payload without handling it (null for an unknown index). */
    public Object decode(FriendlyByteBuf data) {
        Message<?> m = byIndex.get(data.m_130242_());
        return m == null ? null : m.decoder().apply(data);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The consumer runs as queued work on the receiving side, and the message counts as handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (msg, ctx) -> {
                ctx.get().enqueueWork(() -> handler.accept(msg, ctx));
                ctx.get().setPacketHandled(true);
            };
            return this;
        }

        /** The consumer runs as the message arrives. */
        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = handler;
            return this;
        }

        public void add() {
            Message<M> m = new Message<>(type, index, direction, encoder, decoder, consumer);
            if (channel.byIndex.putIfAbsent(index, m) != null || channel.byType.putIfAbsent(type, m) != null) {
                throw new IllegalArgumentException("Message " + type.getName() + " or index " + index + " registered twice on " + channel.name);
            }
        }
    }
}
