// Stand-in for Minecraft's DoubleTag: one double value as an NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements Tag {
    @Override public byte id() { return 6; }

    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }
}
