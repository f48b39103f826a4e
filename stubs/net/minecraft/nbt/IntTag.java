// Stand-in for Minecraft's IntTag: one int value as an NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements Tag {
    @Override public byte id() { return 3; }

    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }
}
