package com.zalletor.api;

import com.zalletor.ZalleTorMod;
import com.zalletor.server.RoleServer;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * The stable surface other mods call.
 *
 * <p>Everything here is deliberately narrow: trigger a role on a player, look up the clip assigned to a role, and
 * react when a player's assignments change.
 *
 * <p>All of it is server-side.
 */
public final class ArcApi {

    /** The major version of this API. */
    public static final int VERSION = 1;

    /**
     * Copy-on-write lets a listener register while fireBaselineChanged is iterating; each pass
     * sees the list as it was when it started.
     */
    private static final List<BaselineListener> LISTENERS = new CopyOnWriteArrayList<>();

    private ArcApi() {
    }

    /**
     * Plays a role on a player. A {@code null} options value plays with {@link RolePlayOptions#DEFAULT}.
     */
    public static void playRole(ServerPlayer player, ResourceLocation role, RolePlayOptions options) {
        // The role travels as "namespace:path", so a null role throws here.
        RoleServer.playRole(player, role.toString(), options == null ? RolePlayOptions.DEFAULT : options);
    }

    /**
     * The clip this player currently publishes for a role, if one is assigned.
     */
    public static Optional<String> assignedClip(ServerPlayer player, ResourceLocation role) {
        return RoleServer.assignedHash(player, role.toString());
    }

    /** Registers a listener that fires when a player's assignment changes. */
    public static void onBaselineChanged(BaselineListener listener) {
        // There is no removal, and a listener added twice fires twice.
        LISTENERS.add(listener);
    }

    public static void fireBaselineChanged(ServerPlayer player) {
        for (BaselineListener l : LISTENERS) {
            // A throwing listener is logged and the rest still run; Errors are not caught and stop
            // the loop.
            try {
                l.changed(player);
            } catch (RuntimeException e) {
                ZalleTorMod.LOGGER.error("[Arc] A baseline listener failed", e);
            }
        }
    }

    @FunctionalInterface
    public interface BaselineListener {
        void changed(ServerPlayer player);
    }
}
