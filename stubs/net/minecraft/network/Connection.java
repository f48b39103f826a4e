// Stand-in for Minecraft's Connection: an in-process pipe. Sending queues the packet at the peer, whose side's next
// tick reads what has arrived, in the order sent (channelRead0 passes each to that end's listener). With no peer
// (a remote player), sent packets are kept in a list.
package net.minecraft.network;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private final PacketFlow receiving;
    private Connection peer;
    private PacketListener listener;
    private ConnectionProtocol protocol = ConnectionProtocol.PLAY;
    /** Host-side: what was sent while there was no peer. */
    public final List<Packet<?>> kept = new ArrayList<>();
    /** Host-side: set once disconnected, with the reason. */
    public Component disconnectReason;
    /** Host-side: what has arrived and not yet been read. */
    private final Queue<Packet<?>> arrived = new ConcurrentLinkedQueue<>();

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    /** Host-side: joins two ends, client and server, into one pipe. */
    public static void pair(Connection client, Connection server) {
        client.peer = server;
        server.peer = client;
    }

    public void m_129498_(ConnectionProtocol protocol) { this.protocol = protocol; }

    public void m_129505_(PacketListener listener) { this.listener = listener; }

    /** Host-side. */
    public boolean isConnected() { return disconnectReason == null; }

    /** Host-side: sends a packet to the other end, which reads it on its next tick (or keeps it when there is none). */
    public void send(Packet<?> packet) {
        if (!isConnected()) return;
        if (peer == null) kept.add(packet);
        else peer.arrived.add(packet);
    }

    /** Host-side: this end's side ticks: what has arrived is read, in order. */
    public void tick() {
        for (Packet<?> packet; (packet = arrived.poll()) != null; ) channelRead0(null, packet);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Packet<?> packet) {
        if (isConnected() && listener != null) ((Packet<PacketListener>) packet).m_5797_(listener);
    }

    /** Host-side: closes both ends. */
    public void disconnect(String reason) {
        if (!isConnected()) return;
        disconnectReason = Component.m_237113_(reason);
        if (peer != null) peer.disconnect(reason);
    }
}
