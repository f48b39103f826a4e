// Stand-in for Minecraft's StringTag: one String value as an NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    @Override public byte id() { return 8; }

    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }
}
