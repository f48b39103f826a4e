package com.zalletor.network;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The server's settings for custom animations and clip sharing. Values are
 * clamped whenever a policy is built, including when one is read.
 */
public record ServerPolicy(boolean customAnimations, boolean sharing,
                           int maxClipKilobytes, int maxClipsPerPlayer,
                           int maxStoredKilobytesPerPlayer) {

    /** The default settings. */
    public static final ServerPolicy DEFAULTS = new ServerPolicy(true, true, 256, 32, 4096);

    /** Clamps every limit to a fixed range. */
    public ServerPolicy {
        // The compact constructor also runs inside read, so limits sent by the other side are
        // clamped too: 0 kilobytes becomes 1, and 5000 becomes 4096.
        maxClipKilobytes = clamp(maxClipKilobytes, 1, 4096);
        maxClipsPerPlayer = clamp(maxClipsPerPlayer, 0, 1024);
        maxStoredKilobytesPerPlayer = clamp(maxStoredKilobytesPerPlayer, 0, 1_048_576);
    }

    /**
     * Needs lo <= hi; otherwise the result is always lo.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * The write order must match the argument order in read.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeBoolean(customAnimations);
        buf.writeBoolean(sharing);
        buf.m_130130_(maxClipKilobytes);
        buf.m_130130_(maxClipsPerPlayer);
        buf.m_130130_(maxStoredKilobytesPerPlayer);
    }

    public static ServerPolicy read(FriendlyByteBuf buf) {
        return new ServerPolicy(buf.readBoolean(), buf.readBoolean(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }
}
