// Stand-in for Minecraft's PlayerList: the players on the server; placing one logs it in over a connection.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundAddPlayerPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.chunk.LevelChunk;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /**
     * Returns a copy, unlike Minecraft, which returns the live list.
     */
    public List<ServerPlayer> m_11314_() { return new ArrayList<>(players); }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /**
     * Host-side: logs a player in over {@code connection} (its server end): the player is made, put in the
     * overworld at its spawn, given a listener, and sent the login, the world's chunks and its position; it and
     * the players already there are told of each other (tab list and entity).
     */
    public ServerPlayer placeNewPlayer(Connection connection, GameProfile profile, GameType mode) {
        ServerLevel level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, profile);
        player.gameMode = mode;
        player.m_6034_(level.spawn.m_123341_() + 0.5, level.spawn.m_123342_(), level.spawn.m_123343_() + 0.5);
        player.m_8119_();
        player.f_8906_ = new ServerGamePacketListenerImpl(server, connection, player);
        connection.m_129505_(player.f_8906_);
        players.add(player);
        level.entities.put(player.m_19879_(), player);
        player.f_8906_.send(new ClientboundLoginPacket(player.m_19879_(), false, mode, null, Set.of(level.dimension), null,
            level.dimensionType, level.dimension, 0L, 20, 12, 12, false, true, false, false, java.util.Optional.empty(), 0));
        // Sends every chunk the level holds, unlike Minecraft, which sends only those within view
        // distance.
        for (long chunk : level.chunks) { // the world's chunks, all in view
            player.f_8906_.send(new ClientboundLevelChunkWithLightPacket(
                new LevelChunk(level, new ChunkPos(ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk))), null, null, null));
        }
        player.f_8906_.send(new ClientboundPlayerPositionPacket(player.m_20185_(), player.m_20186_(), player.m_20189_(),
            player.m_146908_(), player.m_146909_(), Set.of(), 0));
        // Everyone learns of the newcomer, and the newcomer of everyone.
        for (ServerPlayer other : players) {
            other.f_8906_.send(info(player));
            if (other == player) continue;
            player.f_8906_.send(info(other));
            other.f_8906_.send(new ClientboundAddPlayerPacket(player));
            player.f_8906_.send(new ClientboundAddPlayerPacket(other));
        }
        return player;
    }

    private static ClientboundPlayerInfoUpdatePacket info(ServerPlayer p) {
        return new ClientboundPlayerInfoUpdatePacket(EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER),
            List.of(new ClientboundPlayerInfoUpdatePacket.Entry(p.m_20148_(), p.m_36316_().getName(), p.gameMode, 0)));
    }

    /** Host-side: the player leaves; its connection closes and the others are told. */
    public void remove(ServerPlayer player) {
        players.remove(player);
        player.disconnected = true;
        player.removed = true;
        server.m_129783_().entities.remove(player.m_19879_());
        // Closes the connection too; Minecraft's remove leaves that to the caller.
        if (player.f_8906_ != null) player.f_8906_.f_9742_.disconnect("left the game");
        for (ServerPlayer other : players) {
            other.f_8906_.send(new ClientboundPlayerInfoRemovePacket(List.of(player.m_20148_())));
            other.f_8906_.send(new ClientboundRemoveEntitiesPacket(new int[] { player.m_19879_() }));
        }
    }
}
