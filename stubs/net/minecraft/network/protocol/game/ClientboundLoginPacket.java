// Stand-in for Minecraft's ClientboundLoginPacket: the player joins a level; a plain record of its fields,
// written to and read from a FriendlyByteBuf (the registry holder is not carried).
package net.minecraft.network.protocol.game;

import java.util.Optional;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public record ClientboundLoginPacket(int playerId, boolean f_132362_, GameType gameType, GameType previousGameType,
        Set<ResourceKey<Level>> f_132365_, Object f_132366_, ResourceKey<DimensionType> dimensionType,
        ResourceKey<Level> dimension, long f_132361_, int f_132369_, int f_132370_, int f_195761_,
        boolean reducedDebugInfo, boolean showDeathScreen, boolean f_132373_, boolean f_132374_,
        Optional<?> lastDeathLocation, int portalCooldown) implements Packet<ClientGamePacketListener> {

    /**
     * lastDeathLocation is never written and always reads back empty, and the registry holder
     * reads back null, while the game sends both.
     */
    public ClientboundLoginPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readBoolean(), GameType.values()[buf.readByte()], readType(buf),
            new java.util.LinkedHashSet<>(buf.<ResourceKey<Level>>readList(buf::readKey)), null, buf.readKey(), buf.readKey(),
            buf.readLong(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean(), buf.readBoolean(),
            buf.readBoolean(), buf.readBoolean(), Optional.empty(), buf.m_130242_());
    }

    private static GameType readType(FriendlyByteBuf buf) {
        int t = buf.readByte();
        return t < 0 ? null : GameType.values()[t];
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(playerId);
        buf.writeBoolean(f_132362_);
        buf.writeByte(gameType.ordinal());
        buf.writeByte(previousGameType == null ? -1 : previousGameType.ordinal());
        buf.writeList(f_132365_ == null ? Set.of() : f_132365_, buf::writeKey);
        buf.writeKey(dimensionType);
        buf.writeKey(dimension);
        buf.writeLong(f_132361_);
        buf.m_130130_(f_132369_);
        buf.m_130130_(f_132370_);
        buf.m_130130_(f_195761_);
        buf.writeBoolean(reducedDebugInfo);
        buf.writeBoolean(showDeathScreen);
        buf.writeBoolean(f_132373_);
        buf.writeBoolean(f_132374_);
        buf.m_130130_(portalCooldown);
    }
}
