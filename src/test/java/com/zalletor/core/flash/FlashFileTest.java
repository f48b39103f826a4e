/*
 * Tests the recording file format. A Writer takes a JSON header, named blobs, per-tick lists of
 * kind-tagged entries and then a finish with the last tick, and read parses the bytes into a
 * Recording queried tick by tick. A file cut off mid-tick still opens up to its last whole tick
 * with a problem noted. peek reports from a file on disk whether it was finished and its length.
 */
package com.zalletor.core.flash;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlashFileTest {

    /**
     * Entry kinds are single bytes; the payload is the string's bytes in the platform charset,
     * which the test decodes the same way.
     */
    private static FlashFile.Entry entry(int kind, String payload) {
        return new FlashFile.Entry((byte) kind, payload.getBytes());
    }

    @Test
    void aRecordingReadsBackTickByTickWithItsBlobsAndLength() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FlashFile.Writer w = new FlashFile.Writer(bytes, "{\"name\":\"walk\"}")) {
            w.blob("registries", new byte[]{1, 2, 3});
            w.tick(0, List.of(entry(0, "chunk"), entry(2, "self")));
            w.tick(1, List.of(entry(1, "request")));
            w.tick(2, List.of());
            // finish is given the last tick written, 2, which later reads back as the recording's
            // length.
            w.finish(2);
        }
        FlashFile.Recording r = FlashFile.read(bytes.toByteArray());
        assertNull(r.problem());
        assertEquals("{\"name\":\"walk\"}", r.header());
        assertArrayEquals(new byte[]{1, 2, 3}, r.blobs().get("registries"));
        assertEquals(2, r.lengthTicks());
        // Entries within a tick keep their write order, kind 0 then kind 2.
        assertEquals(List.of(0, 2), r.at(0).stream().map(e -> (int) e.kind()).toList());
        assertEquals("self", new String(r.at(0).get(1).payload()));
        assertEquals("request", new String(r.at(1).get(0).payload()));
        // A tick written with no entries reads back as an empty list.
        assertTrue(r.at(2).isEmpty());
    }

    @Test
    void aFileCutShortOpensUpToTheCutAndPeeksUnfinished(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FlashFile.Writer w = new FlashFile.Writer(bytes, "{}");
        w.blob("registries", new byte[8]);
        // Records the stream size after each tick, so the cut can be placed between two tick
        // boundaries.
        int[] sizes = new int[5];
        for (int tick = 0; tick < 5; tick++) {
            w.tick(tick, List.of(entry(2, "state at " + tick)));
            sizes[tick] = bytes.size();
        }
        // Cut part-way through tick 4.
        byte[] cut = Arrays.copyOf(bytes.toByteArray(), (sizes[3] + sizes[4]) / 2);
        FlashFile.Recording r = FlashFile.read(cut);
        assertNotNull(r.problem());
        // Only ticks 0 to 3 survived whole, so the length is 3 and tick 4 reads as empty.
        assertEquals(3, r.lengthTicks());
        assertEquals("state at 3", new String(r.at(3).get(0).payload()));
        assertTrue(r.at(4).isEmpty());

        Path part = Files.write(dir.resolve("walk.arcrec.part"), bytes.toByteArray());
        // The writer has not been finished yet, so peek sees an unfinished file.
        assertFalse(FlashFile.peek(part).complete());
        w.finish(4);
        w.close();
        Path done = Files.write(dir.resolve("walk.arcrec"), bytes.toByteArray());
        // After finish(4) and close, the file peeks as complete with length 4.
        assertEquals(new FlashFile.Summary(true, 4), FlashFile.peek(done));
    }
}
