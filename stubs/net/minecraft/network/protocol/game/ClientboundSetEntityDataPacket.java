// Stand-in for Minecraft's ClientboundSetEntityDataPacket: data values for an entity; values are written as
// byte, int, float, boolean or string (anything else by its text).
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) implements Packet<ClientGamePacketListener> {
    public ClientboundSetEntityDataPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readList(() -> {
            int key = buf.readByte();
            Object v = switch (buf.readByte()) {
                case 0 -> buf.readByte();
                case 1 -> buf.readInt();
                case 2 -> buf.readFloat();
                case 3 -> buf.readBoolean();
                // Any other value type is sent as its text and read back as a String, unlike
                // Minecraft, whose entity data serializers keep each value's type.
                default -> buf.m_130136_(32767);
            };
            return new SynchedEntityData.DataValue<>(key, v);
        }));
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(id);
        buf.writeList(packedItems, d -> {
            buf.writeByte(d.id());
            Object v = d.value();
            if (v instanceof Byte b) { buf.writeByte(0); buf.writeByte(b); }
            else if (v instanceof Integer i) { buf.writeByte(1); buf.writeInt(i); }
            else if (v instanceof Float f) { buf.writeByte(2); buf.writeFloat(f); }
            else if (v instanceof Boolean b) { buf.writeByte(3); buf.writeBoolean(b); }
            else { buf.writeByte(4); buf.m_130072_(String.valueOf(v), 32767); }
        });
    }
}
