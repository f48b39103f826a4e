// Stand-in for Minecraft's Tag: an NBT value that writes its own payload in the standard NBT binary form.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    /** Host-side: the NBT type id. */
    byte id();

    /** Host-side: writes the payload only (no type byte, no name). */
    void write(DataOutput out) throws IOException;
}
