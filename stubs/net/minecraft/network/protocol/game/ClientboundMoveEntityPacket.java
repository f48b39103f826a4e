// Stand-in for Minecraft's ClientboundMoveEntityPacket: an entity moves by a step (in 4096ths of a block) and/or turns (in 256ths of a turn).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public abstract class ClientboundMoveEntityPacket implements Packet<ClientGamePacketListener> {
    public final int id;
    public final short xa, ya, za;
    public final byte yRot, xRot;
    public final boolean onGround, hasPos, hasRot;

    protected ClientboundMoveEntityPacket(int id, short xa, short ya, short za, byte yRot, byte xRot, boolean onGround, boolean hasPos, boolean hasRot) {
        this.id = id; this.xa = xa; this.ya = ya; this.za = za; this.yRot = yRot; this.xRot = xRot;
        this.onGround = onGround; this.hasPos = hasPos; this.hasRot = hasRot;
    }

    protected ClientboundMoveEntityPacket(FriendlyByteBuf buf, boolean hasPos, boolean hasRot) {
        this(buf.m_130242_(), hasPos ? buf.readShort() : 0, hasPos ? buf.readShort() : 0, hasPos ? buf.readShort() : 0,
            hasRot ? buf.readByte() : 0, hasRot ? buf.readByte() : 0, buf.readBoolean(), hasPos, hasRot);
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(id);
        if (hasPos) { buf.writeShort(xa); buf.writeShort(ya); buf.writeShort(za); }
        if (hasRot) { buf.writeByte(yRot); buf.writeByte(xRot); }
        buf.writeBoolean(onGround);
    }

    public static class Pos extends ClientboundMoveEntityPacket {
        public Pos(int id, short xa, short ya, short za, boolean onGround) { super(id, xa, ya, za, (byte) 0, (byte) 0, onGround, true, false); }
        public Pos(FriendlyByteBuf buf) { super(buf, true, false); }
    }

    public static class PosRot extends ClientboundMoveEntityPacket {
        public PosRot(int id, short xa, short ya, short za, byte yRot, byte xRot, boolean onGround) { super(id, xa, ya, za, yRot, xRot, onGround, true, true); }
        public PosRot(FriendlyByteBuf buf) { super(buf, true, true); }
    }

    public static class Rot extends ClientboundMoveEntityPacket {
        public Rot(int id, byte yRot, byte xRot, boolean onGround) { super(id, (short) 0, (short) 0, (short) 0, yRot, xRot, onGround, false, true); }
        public Rot(FriendlyByteBuf buf) { super(buf, false, true); }
    }
}
