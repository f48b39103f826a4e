/*
 * Checks that a clip store keyed by each blob's SHA-256 deletes the clips outside a referenced set
 * and returns how many it removed.
 */
package com.zalletor.core.delivery;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ClipStoreTest {

    @Test
    void deleteUnreferencedKeepsWhatIsReferenced(@TempDir Path dir) throws Exception {
        ClipStore store = new ClipStore(dir);
        byte[] kept = {1}, dropped = {2};
        store.put(ClipDelivery.sha256(kept), kept);
        store.put(ClipDelivery.sha256(dropped), dropped);

        // Two blobs are stored and one is referenced, so one deletion is counted and the kept
        // bytes read back unchanged.
        assertEquals(1, store.deleteUnreferenced(Set.of(ClipDelivery.sha256(kept))));
        assertArrayEquals(kept, store.read(ClipDelivery.sha256(kept)));
        assertFalse(store.has(ClipDelivery.sha256(dropped)));
    }
}
