/*
 * Registers every message on the mod's single Forge channel and adds two server-side send helpers.
 * register() binds each packet class to its encoder, decoder and handler under a discriminator
 * taken from a shared counter in call order, so both sides must run the same registration sequence
 * before any message is sent. The connection handshake checks the announced version string with
 * the predicates in Protocol. Server code then reaches clients through sendToPlayer or
 * sendToTrackingAndSelf, and client-to-server messages arrive on the same channel.
 */
package com.zalletor.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkHandler {
    /**
     * Announced to the peer during the handshake; the server accepts only a string equal to
     * Protocol.VERSION, so a client can connect only while the two values are equal.
     */
    private static final String PROTOCOL_VERSION = "4";
    /**
     * Built when the class loads, so the channel exists before register() adds any message to it.
     */
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("zalletor", "main"),
            () -> PROTOCOL_VERSION,
            // Version acceptance rules live in Protocol.
            Protocol.CLIENT_ACCEPTS,
            Protocol.SERVER_ACCEPTS
    );

    /**
     * Never reset, so a second register() call would keep counting upward from the last id instead
     * of starting again at zero.
     */
    private static int packetId = 0;

    public static void register() {
        // Gets discriminator 0, and each later registration takes the next number, up to 24 for
        // SharePackets.Given, 25 messages in all. A message is known on the wire only by this
        // number, so inserting or moving a registration shifts every later id and breaks decoding
        // with a peer built from the old order.
        INSTANCE.messageBuilder(OpenEditorPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenEditorPacket::encode)
                .decoder(OpenEditorPacket::decode)
                .consumerMainThread(OpenEditorPacket::handle)
                .add();

        // consumerMainThread runs handle on the game thread, and PLAY_TO_CLIENT limits the message
        // to server-to-client traffic.
        INSTANCE.messageBuilder(PlayAnimationPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PlayAnimationPacket::encode)
                .decoder(PlayAnimationPacket::decode)
                .consumerMainThread(PlayAnimationPacket::handle)
                .add();

        INSTANCE.messageBuilder(StopAnimationPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StopAnimationPacket::encode)
                .decoder(StopAnimationPacket::decode)
                .consumerMainThread(StopAnimationPacket::handle)
                .add();

        INSTANCE.messageBuilder(PlayAdditivePacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PlayAdditivePacket::encode)
                .decoder(PlayAdditivePacket::decode)
                .consumerMainThread(PlayAdditivePacket::handle)
                .add();

        // Discriminator 4; GraphControlPacket and HelloPacket follow as 5 and 6.
        INSTANCE.messageBuilder(StopAdditivePacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StopAdditivePacket::encode)
                .decoder(StopAdditivePacket::decode)
                .consumerMainThread(StopAdditivePacket::handle)
                .add();

        // S→C controller control: graphs, blackboard values, triggers, forced states.
        INSTANCE.messageBuilder(GraphControlPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GraphControlPacket::encode)
                .decoder(GraphControlPacket::decode)
                .consumerMainThread(GraphControlPacket::handle)
                .add();

        // Server policy and roles; see HelloPacket.
        INSTANCE.messageBuilder(HelloPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(HelloPacket::encode)
                .decoder(HelloPacket::decode)
                .consumerNetworkThread(HelloPacket::handle)
                .add();

        // The clip delivery protocol. Have and Chunk travel in both directions.
        INSTANCE.messageBuilder(DeliveryPackets.Offer.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(DeliveryPackets.Offer::encode).decoder(DeliveryPackets.Offer::decode)
                .consumerNetworkThread(DeliveryPackets.Offer::handle).add();
        // A network-thread consumer runs handle on the connection thread, so the handler has to
        // move any game-state work to the main thread itself, as HelloPacket.handle does with
        // enqueueWork.
        INSTANCE.messageBuilder(DeliveryPackets.Need.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DeliveryPackets.Need::encode).decoder(DeliveryPackets.Need::decode)
                .consumerNetworkThread(DeliveryPackets.Need::handle).add();
        // No direction is passed, so Have and Chunk are not restricted to one direction and either
        // side may send them.
        INSTANCE.messageBuilder(DeliveryPackets.Have.class, packetId++)
                .encoder(DeliveryPackets.Have::encode).decoder(DeliveryPackets.Have::decode)
                .consumerNetworkThread(DeliveryPackets.Have::handle).add();
        INSTANCE.messageBuilder(DeliveryPackets.Chunk.class, packetId++)
                .encoder(DeliveryPackets.Chunk::encode).decoder(DeliveryPackets.Chunk::decode)
                .consumerNetworkThread(DeliveryPackets.Chunk::handle).add();
        // Stored and Rejected are the server's two answers back to the client, as ids 11 and 12.
        INSTANCE.messageBuilder(DeliveryPackets.Stored.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DeliveryPackets.Stored::encode).decoder(DeliveryPackets.Stored::decode)
                .consumerNetworkThread(DeliveryPackets.Stored::handle).add();
        INSTANCE.messageBuilder(DeliveryPackets.Rejected.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DeliveryPackets.Rejected::encode).decoder(DeliveryPackets.Rejected::decode)
                .consumerNetworkThread(DeliveryPackets.Rejected::handle).add();
        // Discriminator 13, the last delivery message; the baseline messages start at 14.
        INSTANCE.messageBuilder(DeliveryPackets.Request.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(DeliveryPackets.Request::encode).decoder(DeliveryPackets.Request::decode)
                .consumerNetworkThread(DeliveryPackets.Request::handle).add();

        // Baseline packs.
        INSTANCE.messageBuilder(BaselinePackets.Assign.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BaselinePackets.Assign::encode).decoder(BaselinePackets.Assign::decode)
                .consumerNetworkThread(BaselinePackets.Assign::handle).add();
        // MapOf and PackDefaults go server to client after the client-sent Assign.
        INSTANCE.messageBuilder(BaselinePackets.MapOf.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BaselinePackets.MapOf::encode).decoder(BaselinePackets.MapOf::decode)
                .consumerNetworkThread(BaselinePackets.MapOf::handle).add();
        INSTANCE.messageBuilder(BaselinePackets.PackDefaults.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BaselinePackets.PackDefaults::encode).decoder(BaselinePackets.PackDefaults::decode)
                .consumerNetworkThread(BaselinePackets.PackDefaults::handle).add();

        // Role playback.
        INSTANCE.messageBuilder(RolePlayPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RolePlayPacket::encode).decoder(RolePlayPacket::decode)
                .consumerNetworkThread(RolePlayPacket::handle).add();

        // Sharing between players.
        INSTANCE.messageBuilder(SharePackets.Offer.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SharePackets.Offer::encode).decoder(SharePackets.Offer::decode)
                .consumerNetworkThread(SharePackets.Offer::handle).add();
        // The share exchange alternates direction: Offer, Answer and Give go to the server, while
        // Incoming, Closed, Outcome and Given go to clients.
        INSTANCE.messageBuilder(SharePackets.Incoming.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SharePackets.Incoming::encode).decoder(SharePackets.Incoming::decode)
                .consumerNetworkThread(SharePackets.Incoming::handle).add();
        INSTANCE.messageBuilder(SharePackets.Closed.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SharePackets.Closed::encode).decoder(SharePackets.Closed::decode)
                .consumerNetworkThread(SharePackets.Closed::handle).add();
        INSTANCE.messageBuilder(SharePackets.Answer.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SharePackets.Answer::encode).decoder(SharePackets.Answer::decode)
                .consumerNetworkThread(SharePackets.Answer::handle).add();
        // Discriminator 22.
        INSTANCE.messageBuilder(SharePackets.Outcome.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SharePackets.Outcome::encode).decoder(SharePackets.Outcome::decode)
                .consumerNetworkThread(SharePackets.Outcome::handle).add();
        INSTANCE.messageBuilder(SharePackets.Give.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SharePackets.Give::encode).decoder(SharePackets.Give::decode)
                .consumerNetworkThread(SharePackets.Give::handle).add();
        // Discriminator 24, the last one registered; a new message added after this line takes 25
        // and leaves every existing id unchanged.
        INSTANCE.messageBuilder(SharePackets.Given.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SharePackets.Given::encode).decoder(SharePackets.Given::decode)
                .consumerNetworkThread(SharePackets.Given::handle).add();
    }

    /**
     * Sends to exactly one player; meant to be called on the server, since the message travels as
     * play-to-client.
     */
    public static void sendToPlayer(Object message, ServerPlayer player) {
        // sendTo takes the connection itself, which is why the player's connection is read here
        // rather than passing the player.
        INSTANCE.sendTo(message, player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Reaches every client tracking the entity and, when the entity is a player, that player as
     * well, so a player sees their own animation alongside everyone watching them.
     */
    public static void sendToTrackingAndSelf(Object message, Entity entity) {
        // The supplier is read by the distributor when sending, so it gives the entity the caller
        // passed.
        INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), message);
    }
}
