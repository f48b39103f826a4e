// Stand-in for Minecraft's ByteArrayTag: one byte[] value as an NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Record equality compares array identity here; Minecraft compares contents.
 */
public record ByteArrayTag(byte[] value) implements Tag {
    @Override public byte id() { return 7; }

    @Override public void write(DataOutput out) throws IOException { out.writeInt(value.length); out.write(value); }
}
