// Stand-in for Minecraft's FloatTag: one float value as an NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record FloatTag(float value) implements Tag {
    @Override public byte id() { return 5; }

    @Override public void write(DataOutput out) throws IOException { out.writeFloat(value); }
}
