// Stand-in for Minecraft's ListTag: a list of tags of one type, in the standard NBT binary form.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Takes mixed element types here; Minecraft's ListTag refuses them.
 */
public class ListTag extends ArrayList<Tag> implements Tag {
    @Override public byte id() { return 9; }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(isEmpty() ? 0 : get(0).id());
        out.writeInt(size());
        for (Tag t : this) t.write(out);
    }
}
