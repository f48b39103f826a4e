package com.zalletor.client.flash;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.network.protocol.game.ClientboundSetSimulationDistancePacket;
import net.minecraft.network.protocol.game.ClientboundUpdateEnabledFeaturesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateTagsPacket;

/**
 * Client-side capture of the <strong>static state</strong> of the game -- login, respawn,
 * enabled features, tags, view and simulation distance and the player list. Each value is
 * overwritten when a newer one arrives; the packets are then passed on to {@link FlashRecorder}.
 *
 * <p>The <strong>state of the entities</strong> is not captured here: it is <em>rebuilt</em>
 * by {@link FlashSnapshot}.
 */
public final class FlashTap {

    private FlashTap() {}

    /** Cap on the remembered player info packets. */
    private static final int MAX_PLAYER_INFO = 512;

    /** The original login. */
    static ClientboundLoginPacket login;
    /** The last respawn: seed, dimension and world flags. */
    static ClientboundRespawnPacket respawn;
    /** Enabled features. */
    static ClientboundUpdateEnabledFeaturesPacket features;
    /** Registry tags. */
    static ClientboundUpdateTagsPacket tags;
    /** Last known radius and simulation distance, -1 when unknown. */
    static int chunkRadius = -1;
    static int simulationDistance = -1;
    /** Player info updates and removals, in arrival order. */
    static final List<Packet<?>> playerInfo = new ArrayList<>();

    public static void onPacket(Packet<?> packet) {
        // Packets fed in by the replay itself are neither captured nor passed on to the recorder.
        if (FlashReplay.isApplying()) return;
        if (packet instanceof ClientboundLoginPacket l) {
            // A fresh login = new world: start over.
            reset();
            // reset runs first so nothing from the previous world survives. The distances then
            // start from the login's values.
            login = l;
            chunkRadius = l.f_132370_();
            simulationDistance = l.f_195761_();
        } else if (packet instanceof ClientboundRespawnPacket resp) respawn = resp;
        else if (packet instanceof ClientboundUpdateEnabledFeaturesPacket f) features = f;
        else if (packet instanceof ClientboundUpdateTagsPacket t) tags = t;
        else if (packet instanceof ClientboundSetChunkCacheRadiusPacket r) chunkRadius = r.m_133108_();
        else if (packet instanceof ClientboundSetSimulationDistancePacket s) simulationDistance = s.f_195796_();
        // Latency-only updates are not kept.
        else if (packet instanceof ClientboundPlayerInfoUpdatePacket up) {
            // A packet is dropped only when latency is its sole action; latency combined with any
            // other action is kept. Every packet still reaches the recorder below.
            if (up.m_246097_().size() != 1
                || !up.m_246097_().contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY))
                remember(up);
        } else if (packet instanceof ClientboundPlayerInfoRemovePacket rm)
            remember(rm);
        FlashRecorder.onPacket(packet);
    }

    /** Keeps a player info packet; once the cap is reached, the oldest that adds no player makes room. */
    private static void remember(Packet<?> p) {
        // At the cap, the oldest packet that is not an ADD_PLAYER update is removed, and removals
        // count as removable. If every kept packet adds a player, nothing is removed and the new
        // packet is discarded.
        if (playerInfo.size() >= MAX_PLAYER_INFO)
            playerInfo.stream().filter(k -> !(k instanceof ClientboundPlayerInfoUpdatePacket up
                    && up.m_246097_().contains(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER)))
                .findFirst().ifPresent(playerInfo::remove);
        if (playerInfo.size() < MAX_PLAYER_INFO) playerInfo.add(p);
    }

    /** Fresh world: empty out everything that belonged to the previous one. */
    static void reset() { login = null; respawn = null; features = null; tags = null; chunkRadius = -1; simulationDistance = -1; playerInfo.clear(); }
}
