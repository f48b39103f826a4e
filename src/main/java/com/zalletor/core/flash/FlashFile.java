package com.zalletor.core.flash;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The {@code .arcrec} container: a short plain marker, then one deflated stream of records
 * (the header's JSON, then named blobs, one record per tick, and an end record holding the
 * length). Each tick is flushed as it is written, so a file cut short still reads tick by
 * tick up to the cut.
 */
public final class FlashFile {

    /**
     * Written before the deflater, so a file's kind is readable without inflating anything.
     */
    private static final byte[] MAGIC = "ARCREC1\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * Record tags on the wire. Changing a value makes existing recordings read as an unknown
     * record.
     */
    private static final byte BLOB = 'B', TICK = 'T', END = 'E';

    private FlashFile() {
    }

    /** One thing that happened on a tick: kind 0 a vanilla packet, 1 an arc request, 2 the recorder's own state. */
    public record Entry(byte kind, byte[] payload) {
    }

    /** A file read back: what was read before any damage, with {@link #problem()} saying where it stopped. */
    public static final class Recording {

        private final String header;
        private final Map<String, byte[]> blobs;
        private final Map<Integer, List<Entry>> ticks;
        private final int lengthTicks;
        private final String problem;

        private Recording(String header, Map<String, byte[]> blobs, Map<Integer, List<Entry>> ticks,
                          int lengthTicks, String problem) {
            this.header = header;
            this.blobs = blobs;
            this.ticks = ticks;
            this.lengthTicks = lengthTicks;
            this.problem = problem;
        }

        /** The header's JSON, for {@link FlashHeader#fromJson}. */
        public String header() { return header; }

        /** The named blobs, such as {@code "registries"}. */
        public Map<String, byte[]> blobs() { return blobs; }

        /** The last tick: the end record's, or the last tick read whole. */
        public int lengthTicks() { return lengthTicks; }

        /** Where and why reading stopped early; {@code null} when the file is whole. */
        public String problem() { return problem; }

        /** The entries of one tick, in recorded order; empty for a tick with none. */
        public List<Entry> at(int tick) {
            return ticks.getOrDefault(tick, List.of());
        }
    }

    /** What {@link #peek} tells without keeping the entries: whether the file was finished, and its length. */
    public record Summary(boolean complete, int lengthTicks) {
    }

    /** Writes one recording; its calls must come from one thread, in file order. */
    public static final class Writer implements Closeable {

        private final DataOutputStream out;

        public Writer(OutputStream target, String header) throws IOException {
            target.write(MAGIC);
            // Sync flush on: flush() pushes out every compressed byte so far, which lets a
            // cut-short file inflate up to its last flushed tick.
            out = new DataOutputStream(new DeflaterOutputStream(target, true));
            bytes(out, header.getBytes(StandardCharsets.UTF_8));
        }

        public void blob(String name, byte[] data) throws IOException {
            out.writeByte(BLOB);
            // writeUTF caps a blob name at 65535 encoded bytes.
            out.writeUTF(name);
            bytes(out, data);
        }

        /** One tick's entries, flushed through so that the file holds it even if nothing follows. */
        public void tick(int tick, List<Entry> entries) throws IOException {
            out.writeByte(TICK);
            out.writeInt(tick);
            out.writeInt(entries.size());
            for (Entry e : entries) {
                out.writeByte(e.kind());
                bytes(out, e.payload());
            }
            // Without this, ticks could stay in the deflater's buffer and be lost if the process
            // dies before close.
            out.flush();
        }

        /** Marks the recording complete at {@code lengthTicks}. */
        public void finish(int lengthTicks) throws IOException {
            // Not flushed on its own; the end record is only sure to reach the file on close().
            out.writeByte(END);
            out.writeInt(lengthTicks);
        }

        @Override
        public void close() throws IOException {
            out.close();
        }
    }

    /** Reads a whole file; only a file whose marker or header cannot be read throws. */
    public static Recording read(byte[] whole) throws IOException {
        return parse(new ByteArrayInputStream(whole), true);
    }

    /** Reads a file's length and whether it is complete; works on an unfinished {@code .arcrec.part} too. */
    public static Summary peek(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            Recording r = parse(in, false);
            return new Summary(r.problem() == null, r.lengthTicks());
        }
    }

    private static Recording parse(InputStream raw, boolean keep) throws IOException {
        // A wrong or short marker throws, before any inflating.
        if (!Arrays.equals(raw.readNBytes(MAGIC.length), MAGIC)) {
            throw new IOException("not an Arc Flash recording");
        }
        DataInputStream in = new DataInputStream(new InflaterInputStream(raw));
        // The header is read outside the try, so a damaged or missing header throws instead of
        // giving a partial recording.
        String header = new String(bytes(in), StandardCharsets.UTF_8);
        Map<String, byte[]> blobs = new LinkedHashMap<>();
        Map<Integer, List<Entry>> ticks = new HashMap<>();
        int last = 0;
        try {
            while (true) {
                byte record = in.readByte();
                // Only an end record gives a null problem, so a file without one never reads as
                // complete.
                if (record == END) {
                    return new Recording(header, blobs, ticks, in.readInt(), null);
                } else if (record == BLOB) {
                    String name = in.readUTF();
                    blobs.put(name, bytes(in));
                } else if (record == TICK) {
                    int tick = in.readInt();
                    int count = in.readInt();
                    List<Entry> entries = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        byte kind = in.readByte();
                        byte[] payload = bytes(in);
                        // peek passes keep = false: payloads are read to advance the stream but
                        // not stored.
                        if (keep) entries.add(new Entry(kind, payload));
                    }
                    // Only a tick read whole counts.
                    if (keep) ticks.put(tick, entries);
                    // Tracks the tick of the last whole tick record. This is the length reported
                    // when no end record is reached.
                    last = tick;
                } else {
                    throw new IOException("unknown record " + record);
                }
            }
        } catch (IOException | RuntimeException e) {
            // End of stream reads as cut short. Anything else, such as an unknown tag or corrupt
            // deflate data, reads as damaged.
            String problem = e instanceof EOFException
                    ? "cut short after tick " + last
                    : "damaged after tick " + last + " (" + e.getMessage() + ")";
            return new Recording(header, blobs, ticks, last, problem);
        }
    }

    private static void bytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    private static byte[] bytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        byte[] data = in.readNBytes(length);
        // A short read at the end of the stream becomes EOFException, so a partial payload reads
        // as cut short.
        if (data.length != length) throw new EOFException();
        return data;
    }
}
