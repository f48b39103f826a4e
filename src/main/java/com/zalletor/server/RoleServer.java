package com.zalletor.server;

import com.zalletor.api.RolePlayOptions;
import com.zalletor.core.baseline.PackDefaults;
import com.zalletor.core.baseline.Role;
import com.zalletor.core.baseline.RoleKind;
import com.zalletor.core.baseline.RoleRegistry;
import com.zalletor.network.BaselinePackets;
import com.zalletor.network.RolePlayPacket;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/**
 * Plays roles on players: pushes a role to the player and to everyone
 * watching them.
 *
 * <p>The player themselves gets the clip from their own map; watchers
 * get the clip from what is shown of that player.
 */
public final class RoleServer {
    private RoleServer() {}

    /** Plays a role on a player. Throws if no mod registered the role. */
    public static void playRole(
      ServerPlayer player, String roleId, RolePlayOptions options) {
        Role role = RoleRegistry.get(roleId);
        if (role == null) {
            throw new IllegalArgumentException(
              "No mod registered the role " + roleId);
        }
        BaselineServer baselines = BaselineServer.get(player.f_8924_);
        ClipTransfers transfers = ClipTransfers.get(player.f_8924_);
        // An explicit loop option overrides the role's own kind.
        boolean loop = options.loop() != null
          ? options.loop()
          : role.kind() == RoleKind.LOOP;

        // The player comes first. The set drops the player if they also show up among their own
        // watchers.
        Set<ServerPlayer> to = new LinkedHashSet<>();
        to.add(player);
        to.addAll(baselines.watchersOf(player.m_20148_()));
        for (ServerPlayer viewer : to) {
            Map<String, BaselinePackets.Entry> map =
              viewer == player
                ? baselines.mapOf(player.m_20148_())
                : baselines.shownOf(player.m_20148_());
            String hash = resolve(map, baselines.pack(), transfers, roleId);
            // With an empty hash nothing is pushed, but the play packet still goes out carrying
            // the empty hash. push also skips a clip this viewer was already sent.
            if (!hash.isEmpty()) transfers.push(viewer, hash);
            // the note queues behind the clip push so its clip arrives first
            transfers.sendAfterQueued(
              viewer,
              new RolePlayPacket(
                player.m_20148_(), roleId,
                hash,
                options.layer() == RolePlayOptions.Layer.UPPER,
                options.speed(), loop,
                options.blendSeconds(), options.startTick()));
            // send right away rather than waiting for the next tick
            transfers.sendNow(viewer);
        }
    }

    /** The slot's hash, or the pack's default when the slot is empty or its clip isn't stored. */
    static String resolve(
      Map<String, BaselinePackets.Entry> map,
      PackDefaults.Loaded pack,
      ClipTransfers transfers, String roleId) {
        BaselinePackets.Entry chosen = map.get(roleId);
        // A chosen clip the store lacks falls back to the pack default. That default is not
        // checked against the store.
        if (chosen != null && transfers.store().has(chosen.hash())) {
            return chosen.hash();
        }
        PackDefaults.Entry packed =
          pack.roles().get(roleId);
        return packed != null ? packed.hash() : "";
    }

    /**
     * The hash granted to a player for a role slot.
     *
     * @return empty when the slot is empty
     */
    public static Optional<String> assignedHash(
      ServerPlayer player, String roleId) {
        BaselinePackets.Entry e =
          BaselineServer.get(player.f_8924_)
          .mapOf(player.m_20148_()).get(roleId);
        // Unlike resolve, this does not check that the store holds the clip, and there is no pack
        // fallback.
        return e == null
          ? Optional.empty()
          : Optional.of(e.hash());
    }
}
