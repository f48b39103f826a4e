// Stand-in for Minecraft's LongTag: one long value as an NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements Tag {
    @Override public byte id() { return 4; }

    @Override public void write(DataOutput out) throws IOException { out.writeLong(value); }
}
