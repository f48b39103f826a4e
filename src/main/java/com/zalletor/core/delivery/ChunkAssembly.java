package com.zalletor.core.delivery;

import java.io.ByteArrayOutputStream;

/**
 * One clip coming in chunk by chunk, put back together in order. Any chunk that doesn't fit what
 * was announced refuses the whole clip.
 */
public final class ChunkAssembly {

    /** How long an assembly may wait for its next chunk before it counts as stalled. */
    private static final long STALL_MILLIS = 10_000L;

    /** What one chunk did to the assembly. */
    public enum Result { MORE, COMPLETE, REFUSED }

    /**
     * The hash is carried for the caller only; accept never compares the bytes against it.
     */
    private final String hash;
    private final int count;
    /** The exact size announced, or -1 when only the count is known. */
    private final int size;
    private final int maxBytes;
    /**
     * Slot i holds chunk i. A slot is filled at most once, so a repeated index shows as a non-null
     * slot.
     */
    private final byte[][] parts;
    private int received;
    private int bytesSoFar;
    /**
     * Moves on every accepted chunk, so stalled() times the gap since the last chunk, not the age
     * of the clip.
     */
    private long lastMillis;
    private String refusal;
    private byte[] whole;

    private ChunkAssembly(String hash, int count, int size, int maxBytes, long nowMillis) {
        this.hash = hash;
        this.count = count;
        this.size = size;
        this.maxBytes = maxBytes;
        this.parts = new byte[count][];
        this.lastMillis = nowMillis;
    }

    /** A clip offered at a known size, as the server hears of an upload. */
    public static ChunkAssembly offered(String hash, int size, int maxBytes, long nowMillis) {
        // Throws for a size past what MAX_CHUNKS chunks can hold, so no assembly exists for such
        // an offer.
        return new ChunkAssembly(hash, ClipDelivery.chunkCount(size), size, maxBytes, nowMillis);
    }

    /**
     * A clip known only by its chunk count, as the client hears of a download.
     *
     * @throws IllegalArgumentException for a count no clip within {@code maxBytes} could take
     */
    public static ChunkAssembly counted(String hash, int count, int maxBytes, long nowMillis) {
        // Upper bound: the most chunks a clip of maxBytes could need. Below 1 no clip fits, since
        // even an empty clip takes one chunk.
        if (count < 1 || count > ClipDelivery.chunkCount(maxBytes)) {
            throw new IllegalArgumentException("no clip takes " + count + " chunks");
        }
        return new ChunkAssembly(hash, count, -1, maxBytes, nowMillis);
    }

    /** Takes one chunk; a chunk out of place refuses the clip. */
    public Result accept(int index, int count, byte[] bytes, long nowMillis) {
        // Refusal is final: once refused, every later chunk is refused too, and the first reason
        // is kept.
        if (refusal != null) return Result.REFUSED;
        // Each chunk repeats the total count; one that disagrees with the announced count refuses
        // the clip.
        if (count != this.count) return refuse("chunk count " + count + ", expected " + this.count);
        if (index < 0 || index >= count) return refuse("chunk " + index + " of " + count);
        if (parts[index] != null) return refuse("chunk " + index + " twice");
        // Checked before storing, so bytesSoFar never passes limit() and an oversized chunk never
        // lands in parts.
        if (bytes.length > ClipDelivery.CHUNK_BYTES || bytesSoFar + bytes.length > limit()) {
            return refuse("more bytes than announced");
        }
        parts[index] = bytes;
        bytesSoFar += bytes.length;
        lastMillis = nowMillis;
        // Completes only when every slot is filled. Duplicates are refused, so received reaching
        // count means no slot is null.
        if (++received < count) return Result.MORE;
        // Only the running total was capped so far. A short final total is caught here, because a
        // known size must match exactly.
        if (size >= 0 && bytesSoFar != size) return refuse(bytesSoFar + " bytes, " + size + " announced");
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytesSoFar);
        for (byte[] part : parts) out.writeBytes(part);
        whole = out.toByteArray();
        return Result.COMPLETE;
    }

    private int limit() {
        // With a known size the cap is the smaller of size and maxBytes; with only a count it is
        // maxBytes.
        return size >= 0 ? Math.min(size, maxBytes) : maxBytes;
    }

    private Result refuse(String why) {
        refusal = why;
        return Result.REFUSED;
    }

    /** The whole clip, once complete. */
    public byte[] bytes() {
        return whole;
    }

    public String hash() {
        return hash;
    }

    /** Why the clip was refused, or null. */
    public String refusal() {
        return refusal;
    }

    /** Whether chunks have stopped arriving. */
    public boolean stalled(long nowMillis) {
        // Strictly greater: exactly 10000 ms after the last chunk still counts as waiting.
        return nowMillis - lastMillis > STALL_MILLIS;
    }
}
