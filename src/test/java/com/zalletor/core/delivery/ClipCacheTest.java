/*
 * Checks that a size-limited clip cache evicts entries to fit its budget yet keeps the clips named
 * in the pinned set it is given.
 */
package com.zalletor.core.delivery;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ClipCacheTest {

    @Test
    void overItsSizeTheCacheKeepsItsPinnedClips(@TempDir Path dir) throws Exception {
        byte[] pinned = new byte[100], other = new byte[100];
        other[0] = 1;
        // The second array differs in one byte, so its hash differs. A 150-byte limit cannot hold
        // two 100-byte entries, so adding the second forces an eviction, and the pin supplier
        // names only the first.
        ClipCache cache = new ClipCache(dir, 150, () -> Set.of(ClipDelivery.sha256(pinned)));
        cache.put(ClipDelivery.sha256(pinned), pinned);
        cache.put(ClipDelivery.sha256(other), other);

        assertTrue(cache.has(ClipDelivery.sha256(pinned)));
        assertFalse(cache.has(ClipDelivery.sha256(other)));
    }
}
