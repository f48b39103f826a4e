// Stand-in for Minecraft's NbtIo: writes and reads a root compound in the standard NBT binary form.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Short tags (type 2) and long-array tags (type 12) throw "Unknown NBT tag type" here, whereas the
 * game's NbtIo reads every standard NBT type.
 */
public class NbtIo {
    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(tag.id());
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag m_128934_(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != 10) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) read(type, in, accounter, 0);
    }

    private static Tag read(byte type, DataInput in, NbtAccounter acc, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        acc.account(8);
        switch (type) {
            case 1: return new ByteTag(in.readByte());
            case 3: return new IntTag(in.readInt());
            case 4: return new LongTag(in.readLong());
            case 5: return new FloatTag(in.readFloat());
            case 6: return new DoubleTag(in.readDouble());
            case 7: { byte[] b = new byte[in.readInt()]; acc.account(b.length); in.readFully(b); return new ByteArrayTag(b); }
            case 8: { String s = in.readUTF(); acc.account(2L * s.length()); return new StringTag(s); }
            case 9: {
                byte elementType = in.readByte();
                int n = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(read(elementType, in, acc, depth + 1));
                return list;
            }
            case 10: {
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != 0; ) {
                    String key = in.readUTF();
                    c.tags.put(key, read(t, in, acc, depth + 1));
                }
                return c;
            }
            case 11: {
                int[] a = new int[in.readInt()];
                acc.account(4L * a.length);
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
