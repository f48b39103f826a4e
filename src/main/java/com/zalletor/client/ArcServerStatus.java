package com.zalletor.client;

import com.zalletor.ZalleTorMod;
import com.zalletor.client.baseline.LocalBaselines;
import com.zalletor.network.HelloPacket;
import com.zalletor.network.NetworkHandler;
import com.zalletor.network.ServerPolicy;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.server.IntegratedServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * What the connected server permits, as we learned it.
 */
@Mod.EventBusSubscriber(modid = "zalletor", value = Dist.CLIENT)
public final class ArcServerStatus {

    /**
     * The server's last hello, or null when none arrived on this connection.
     */
    private static volatile HelloPacket hello;

    /** Local play, or an Arc server with custom animations on or off. */
    public enum State { LOCAL, CUSTOM_ON, CUSTOM_OFF }

    private ArcServerStatus() {}

    /**
     * Each hello replaces the stored one. The baseline upload and the log line happen only for the
     * first hello on a connection.
     */
    public static void onHello(HelloPacket packet) {
        // Read before the assignment below; checked after it, this would never see null.
        boolean first = hello == null;
        hello = packet;
        // Upload the local baselines once per connection.
        if (first) {
            LocalBaselines.uploadAll();

            ZalleTorMod.LOGGER.info("[Arc] This server has Arc: custom animations {}, sharing {}",
                    packet.policy().customAnimations() ? "on" : "off",
                    packet.policy().sharing() ? "on" : "off");
        }
    }

    /** Forget the server's hello on disconnect. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing here makes the next connection's first hello count as first again, so baselines
        // are uploaded anew.
        hello = null;
    }

    public static ServerPolicy policy() {
        // The volatile field is read once, so a disconnect between the null check and the use
        // cannot leave a null to dereference.
        HelloPacket h = hello;
        return h == null ? null : h.policy();
    }

    /** The server's roles, empty without a hello. */
    public static List<String> serverRoles() {
        HelloPacket h = hello;
        return h == null ? List.of() : h.roles();
    }

    /**
     * Whether the server has Arc's network channel.
     */
    public static boolean serverHasArc() {
        // This looks only at the network channel and needs no hello, unlike policy() and state().
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        return conn != null && NetworkHandler.INSTANCE.isRemotePresent(conn.m_104910_());
    }

    public static State state() {
        Minecraft mc = Minecraft.m_91087_();
        IntegratedServer local = mc.m_91092_();

        // Alone in single player: an integrated server not opened to LAN.
        ServerPolicy p = policy();
        // Without a hello the server counts as non-Arc, so the result stays LOCAL until a hello
        // arrives.
        return state(
                p != null,
                p != null && p.customAnimations(),
                local != null && !local.m_6992_());
    }

    /**
     * The rule behind {@link #state()}: the server's custom-animation setting
     * counts only on an Arc server, and not when playing alone in single player.
     */
    public static State state(boolean arcServer, boolean customOn, boolean aloneInSinglePlayer) {
        // Example: an Arc server with custom animations off gives CUSTOM_OFF, but a world not
        // opened to LAN gives LOCAL whatever the setting.
        if (!arcServer || aloneInSinglePlayer) return State.LOCAL;
        return customOn ? State.CUSTOM_ON : State.CUSTOM_OFF;
    }
}
