// Stand-in for Forge's PacketDistributor: who a server message goes to. with(...) names the target:
// PLAYER one player; TRACKING_ENTITY_AND_SELF an entity's own player and every player tracking it
// (here: every player in the entity's level).
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(p -> List.of(p));
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(e -> {
        List<ServerPlayer> out = new ArrayList<>();
        if (e instanceof ServerPlayer self) out.add(self);
        for (Player p : e.m_9236_().m_6907_()) {
            if (p != e && p instanceof ServerPlayer sp) out.add(sp);
        }
        return out;
    });

    private final Function<T, List<ServerPlayer>> players;

    private PacketDistributor(Function<T, List<ServerPlayer>> players) { this.players = players; }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(() -> players.apply(input.get())); }

    /** The players a message goes to, found when it is sent. */
    public record PacketTarget(Supplier<List<ServerPlayer>> players) {}
}
