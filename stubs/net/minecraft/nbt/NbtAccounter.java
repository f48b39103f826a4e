// Stand-in for Minecraft's NbtAccounter: a limit on how many bytes a read may take.
package net.minecraft.nbt;

public class NbtAccounter {
    public static final NbtAccounter f_128917_ = new NbtAccounter(Long.MAX_VALUE);

    private final long quota;
    private long used;

    public NbtAccounter(long quota) { this.quota = quota; }

    /** Host-side: counts {@code bytes} read, failing past the quota. */
    public void account(long bytes) {
        used += bytes;
        if (used > quota) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + quota);
    }
}
