// Stand-in for Minecraft's ByteTag: one byte value as an NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements Tag {
    @Override public byte id() { return 1; }

    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }
}
