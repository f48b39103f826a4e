package com.zalletor.client.baseline;

import com.zalletor.client.delivery.ClientDelivery;
import com.zalletor.core.baseline.Baselines;
import com.zalletor.core.baseline.RoleResolver;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.zalletor.core.runtime.PlayerAnimationController;
import com.zalletor.core.serialization.AnimationStorage;
import com.zalletor.forge.ForgePaths;
import com.zalletor.network.BaselinePackets;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * THE BASELINES EVERYONE ELSE IS WEARING, as the server reports them.
 *
 * <p>Each {@link BaselinePackets.MapOf} replaces a player's map. Clips not yet cached are awaited,
 * and the player's roles are rebound when they arrive; until then the resolver falls back to the
 * pack.
 */
@Mod.EventBusSubscriber(modid = "zalletor", value = Dist.CLIENT)
public final class RemoteBaselines {

    private static final Map<UUID, Map<String, Baselines.Assignment>> maps = new HashMap<>();

    private static final Map<UUID, RoleResolver> resolvers = new HashMap<>();

    private RemoteBaselines() {}

    public static void onMap(BaselinePackets.MapOf packet) {
        Map<String, Baselines.Assignment> map = new java.util.LinkedHashMap<>();
        // The hash is passed where the clip goes. That is why a.clip() is awaited below, and why
        // the resolver looks clips up with ClientDelivery::cached.
        packet.map().forEach((role, e) -> map.put(role, new Baselines.Assignment(e.hash(), e.pace())));
        UUID who = packet.player();
        // This replaces the whole map, so roles missing from the packet are dropped.
        maps.put(who, map);

        // Their bytes arriving later is the common case on a fresh join.
        for (Baselines.Assignment a : map.values()) {
            ClientDelivery.whenAvailable(a.clip(), clip -> rebind(who));
        }

        // Rebinding now lets the pack fallback apply to roles whose bytes are still missing.
        rebind(who);
    }

    private static void rebind(UUID who) {
        PlayerAnimationController c = AnimationRuntimeManager.getInstance().peekController(who);
        if (c != null) {
            c.rebindRoles();
        }
    }

    /** What an animating thing should use for them. */
    public static RoleResolver resolverFor(UUID player) {
        // The supplier reads maps on every resolve, so a later onMap takes effect without
        // rebuilding the resolver.
        return resolvers.computeIfAbsent(player, who -> Baselines.resolver(
                () -> maps.getOrDefault(who, Map.of()),
                ClientDelivery::cached,
                id -> AnimationStorage.loadAnimation(id, ForgePaths.getAnimationDirectory()),
                PackClient::clipFor
        ));
    }

    /** Their baselines as last received, or {@code null} if none have been received yet. */
    public static Map<String, Baselines.Assignment> mapOf(UUID player) {
        return maps.get(player);
    }

    /** No map survives the server that wrote it. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Both are cleared together. Resolvers are rebuilt on demand by resolverFor.
        maps.clear();
        resolvers.clear();
    }
}
