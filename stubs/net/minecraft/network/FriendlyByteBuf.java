// Stand-in for Minecraft's FriendlyByteBuf: game values (var-ints, strings, UUIDs, byte arrays) written to and read from a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Wraps a netty ByteBuf and passes through only the calls listed below, whereas the game's
 * FriendlyByteBuf extends ByteBuf itself. An instance here therefore cannot be passed where a
 * ByteBuf is expected, and any ByteBuf method not listed is missing.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    /** Host-side: the netty buffer underneath. */
    public ByteBuf unwrap() { return source; }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf m_130103_(long value) {
        while ((value & ~0x7FL) != 0) {
            source.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    public long m_130258_() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new RuntimeException("VarLong too big");
            byte b = source.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /** Writes a string of at most {@code maxLength} characters. */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) {
            // Throws a plain RuntimeException, where the game throws netty's EncoderException with
            // this message.
            throw new RuntimeException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String m_130136_(int maxLength) {
        int length = m_130242_();
        // Bad lengths throw a plain RuntimeException here, where the game throws netty's
        // DecoderException, so code that catches DecoderException will not catch these.
        if (length < 0 || length > maxLength * 3) {
            throw new RuntimeException("The received encoded string buffer length is not valid (" + length + ")");
        }
        if (length > source.readableBytes()) throw new RuntimeException("String longer than the buffer");
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new RuntimeException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf m_130077_(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID m_130259_() { return new UUID(source.readLong(), source.readLong()); }

    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public byte[] m_130101_(int maxLength) {
        int length = m_130242_();
        // Throws a plain RuntimeException, where the game throws netty's DecoderException with
        // this message.
        if (length < 0 || length > maxLength) {
            throw new RuntimeException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    // Host-side codecs for the game packets.
    public void writePos(BlockPos p) { source.writeInt(p.m_123341_()).writeInt(p.m_123342_()).writeInt(p.m_123343_()); }
    public BlockPos readPos() { return new BlockPos(source.readInt(), source.readInt(), source.readInt()); }

    public void writeKey(ResourceKey<?> key) { m_130072_(key.registry().toString(), 32767); m_130072_(key.location().toString(), 32767); }
    public <T> ResourceKey<T> readKey() { return new ResourceKey<>(new ResourceLocation(m_130136_(32767)), new ResourceLocation(m_130136_(32767))); }

    public <T> void writeList(Collection<T> items, Consumer<T> write) { m_130130_(items.size()); items.forEach(write); }
    public <T> List<T> readList(Supplier<T> read) {
        int n = m_130242_();
        List<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(read.get());
        return out;
    }

    public void writeInts(int[] values) { m_130130_(values.length); for (int v : values) source.writeInt(v); }
    public int[] readInts() {
        int[] out = new int[m_130242_()];
        for (int i = 0; i < out.length; i++) out[i] = source.readInt();
        return out;
    }

    // The netty calls the mod makes, passed through.
    public ByteBuf writeByte(int v) { return source.writeByte(v); }
    public byte readByte() { return source.readByte(); }
    public short readUnsignedByte() { return source.readUnsignedByte(); }
    public ByteBuf writeBoolean(boolean v) { return source.writeBoolean(v); }
    public boolean readBoolean() { return source.readBoolean(); }
    public ByteBuf writeInt(int v) { return source.writeInt(v); }
    public int readInt() { return source.readInt(); }
    public ByteBuf writeLong(long v) { return source.writeLong(v); }
    public long readLong() { return source.readLong(); }
    public ByteBuf writeFloat(float v) { return source.writeFloat(v); }
    public float readFloat() { return source.readFloat(); }
    public ByteBuf writeDouble(double v) { return source.writeDouble(v); }
    public double readDouble() { return source.readDouble(); }
    public ByteBuf writeShort(int v) { return source.writeShort(v); }
    public short readShort() { return source.readShort(); }
    public ByteBuf writeBytes(byte[] v) { return source.writeBytes(v); }
    public ByteBuf readBytes(byte[] v) { return source.readBytes(v); }
    public int readableBytes() { return source.readableBytes(); }
    public boolean isReadable() { return source.isReadable(); }
    public boolean release() { return source.release(); }
}
