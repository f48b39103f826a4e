// Stand-in for Minecraft's IntArrayTag: one int[] value as an NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Record equality compares array identity here; Minecraft compares contents.
 */
public record IntArrayTag(int[] value) implements Tag {
    @Override public byte id() { return 11; }

    @Override public void write(DataOutput out) throws IOException { out.writeInt(value.length); for (int v : value) out.writeInt(v); }
}
