package com.zalletor.core.delivery;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Clips kept on disk by hash, one file each, named by the hash. Anything that isn't a hash names
 * no clip here.
 */
public final class ClipStore {

    private final Path dir;

    public ClipStore(Path dir) {
        this.dir = dir;
    }

    private Path file(String hash) {
        // Only a 64-character lower-case hex string names a file, so no separator or dot from the
        // caller reaches the path. Anything else gives null.
        return ClipDelivery.isHash(hash) ? dir.resolve(hash) : null;
    }

    public boolean has(String hash) {
        Path f = file(hash);
        // Must be a regular file; a directory with a hash name does not count.
        return f != null && Files.isRegularFile(f);
    }

    /** Writes the clip's bytes under its hash, whole or not at all. */
    public void put(String hash, byte[] bytes) throws IOException {
        Path f = file(hash);
        // Refused before any directory or file is created.
        if (f == null) throw new IOException("not a clip hash: " + hash);
        Files.createDirectories(dir);
        // The temp name is not a hash, so has() and read() never see a partly written clip under
        // its own name.
        Path temp = dir.resolve(hash + ".tmp");
        Files.write(temp, bytes);
        try {
            // The rename puts the clip in place in one step, and the temp file is not left behind.
            Files.move(temp, f, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Some file systems cannot move atomically; the plain move still replaces an earlier
            // copy.
            Files.move(temp, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The clip's bytes, or null when it isn't here or can't be read. */
    public byte[] read(String hash) {
        if (!has(hash)) return null;
        try {
            // The file may vanish between has() and here; the catch turns that into null.
            return Files.readAllBytes(file(hash));
        } catch (IOException e) {
            return null;
        }
    }

    /** The clip's size in bytes, 0 when it isn't here. */
    public long size(String hash) {
        try {
            return has(hash) ? Files.size(file(hash)) : 0L;
        } catch (IOException e) {
            return 0L;
        }
    }

    /** Deletes every file but the clips in {@code keep}, and returns how many went. */
    public int deleteUnreferenced(Set<String> keep) {
        int gone = 0;
        for (Path f : files()) {
            // Files are compared by file name, so a leftover .tmp is never kept and is deleted
            // here.
            if (keep.contains(f.getFileName().toString())) continue;
            try {
                Files.delete(f);
                gone++;
            } catch (IOException ignored) {
                // Still in use or already gone; the next clean-up tries again.
            }
        }
        return gone;
    }

    /** The files in the store, none when it doesn't exist yet. */
    List<Path> files() {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // Regular files only; subdirectories are neither listed nor deleted.
            return s.filter(Files::isRegularFile).toList();
        } catch (IOException e) {
            return List.of();
        }
    }
}
