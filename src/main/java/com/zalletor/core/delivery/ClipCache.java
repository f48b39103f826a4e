package com.zalletor.core.delivery;

import com.zalletor.core.animation.AnimationClip;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The client's clips by hash, kept on disk under a size limit. Past it the oldest clips go first,
 * except the pinned ones, which stay whatever the size.
 */
public final class ClipCache {

    private final ClipStore store;
    private final long maxBytes;
    /**
     * Read at each trim, so the pinned set is current when clips are deleted.
     */
    private final Supplier<Set<String>> pinned;

    public ClipCache(Path dir, long maxBytes, Supplier<Set<String>> pinned) {
        this.store = new ClipStore(dir);
        this.maxBytes = maxBytes;
        this.pinned = pinned;
    }

    public boolean has(String hash) {
        return store.has(hash);
    }

    /** Keeps the clip, then trims the cache back to its limit. */
    public void put(String hash, byte[] bytes) throws IOException {
        store.put(hash, bytes);
        trim();
    }

    /** The clip, read and checked against its hash, or null. */
    public AnimationClip get(String hash) {
        byte[] bytes = store.read(hash);
        // No size cap on what is already on disk. Bytes that fail the hash or parse give null,
        // because clip() is null on refusal.
        return bytes == null ? null : ClipDelivery.check(bytes, hash, Integer.MAX_VALUE).clip();
    }

    private void trim() throws IOException {
        List<Path> all = new ArrayList<>(store.files());
        long total = 0;
        // The sum covers every regular file in the directory, a leftover .tmp included.
        for (Path f : all) total += Files.size(f);
        if (total <= maxBytes) return;
        // Oldest modification time first, so the least recently written clips go first.
        all.sort(Comparator.comparingLong(f -> f.toFile().lastModified()));
        Set<String> keep = pinned.get();
        for (Path f : all) {
            if (total <= maxBytes) return;
            // Pinned files are skipped even when that leaves the total above maxBytes. Store files
            // are named by hash, so names compare directly.
            if (keep.contains(f.getFileName().toString())) continue;
            total -= Files.size(f);
            Files.delete(f);
        }
    }
}
