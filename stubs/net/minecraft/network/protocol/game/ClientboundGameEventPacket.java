// Stand-in for Minecraft's ClientboundGameEventPacket: a game event (rain starts or stops, rain and thunder levels) with a value.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/**
 * Only four of the game's event types exist here; an id read that matches none gets a fresh Type,
 * which equals no constant.
 */
public class ClientboundGameEventPacket implements Packet<ClientGamePacketListener> {
    /** Raining. */
    public static final Type f_132154_ = new Type(1);
    /** Not raining. */
    public static final Type f_132155_ = new Type(2);
    /** The rain level. */
    public static final Type f_132160_ = new Type(7);
    /** The thunder level. */
    public static final Type f_132161_ = new Type(8);
    private static final Type[] TYPES = { f_132154_, f_132155_, f_132160_, f_132161_ };

    private final Type type;
    public final float param;

    public ClientboundGameEventPacket(Type type, float param) {
        this.type = type;
        this.param = param;
    }

    public ClientboundGameEventPacket(FriendlyByteBuf buf) {
        int id = buf.readUnsignedByte();
        Type found = null;
        for (Type t : TYPES) if (t.id == id) found = t;
        this.type = found == null ? new Type(id) : found;
        this.param = buf.readFloat();
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeByte(type.id);
        buf.writeFloat(param);
    }

    public Type m_132178_() { return type; }

    public static class Type {
        final int id;

        Type(int id) { this.id = id; }
    }
}
