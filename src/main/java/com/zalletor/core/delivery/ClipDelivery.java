package com.zalletor.core.delivery;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.serialization.AnimationSerializer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Clips as they travel between players: one canonical byte form, named by its SHA-256, sent in
 * chunks, and checked before anything from outside is kept.
 */
public final class ClipDelivery {

    /** The most bytes one chunk carries. */
    static final int CHUNK_BYTES = 24576;

    /** The most chunks one clip travels in. */
    static final int MAX_CHUNKS = 171;

    private static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");

    private static final Gson GSON = new Gson();

    /** Why a clip was refused; the wire id is the ordinal. */
    public enum Reason {
        POLICY("this server doesn't take clips right now"),
        SIZE("it is too large"),
        RATE("too many uploads at once, try again in a minute"),
        CHUNKS("its pieces didn't arrive properly"),
        HASH("it didn't match its hash"),
        PARSE("it isn't a clip Arc can read"),
        BLOCKED("your uploads are paused until you rejoin");

        /** The reason as the player reads it. */
        public final String words;

        Reason(String words) {
            this.words = words;
        }

        /** The reason from its wire id; an unknown id reads as {@link #POLICY}. */
        public static Reason fromId(int id) {
            Reason[] all = values();
            // An id out of range, such as one from a newer peer, reads as POLICY rather than
            // throwing.
            return id >= 0 && id < all.length ? all[id] : POLICY;
        }
    }

    /** What {@link #check} found: the clip, or why it was refused and the detail. */
    public record Checked(Reason refused, String detail, AnimationClip clip) {
        public boolean ok() { return refused == null; }
    }

    private ClipDelivery() {}

    /** The clip's one serialized form: the same clip always gives the same bytes. */
    public static byte[] canonicalBytes(AnimationClip clip) {
        // Hashes rest on these bytes. Anything that changes the JSON form or field order changes
        // every delivery hash.
        return GSON.toJson(AnimationSerializer.toJson(clip)).getBytes(StandardCharsets.UTF_8);
    }

    /** The SHA-256 of the bytes, in lower-case hex. */
    public static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The hash a clip travels under. */
    public static String deliveryHash(AnimationClip clip) {
        return sha256(canonicalBytes(clip));
    }

    /** Whether the string is a delivery hash; null and empty are not. */
    public static boolean isHash(String s) {
        // Exactly 64 lower-case hex characters. Upper-case hex does not match.
        return s != null && HASH.matcher(s).matches();
    }

    /** The bytes in order, cut into the chunks they travel in. */
    public static List<byte[]> split(byte[] bytes) {
        int count = chunkCount(bytes.length);
        List<byte[]> chunks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // The last chunk takes the remainder. For example, 30000 bytes give chunks of 24576
            // and 5424; empty bytes give one empty chunk.
            chunks.add(Arrays.copyOfRange(bytes, i * CHUNK_BYTES,
                    Math.min(bytes.length, (i + 1) * CHUNK_BYTES)));
        }
        return chunks;
    }

    /**
     * How many chunks bytes of this length travel in; an empty clip still takes one.
     *
     * @throws IllegalArgumentException past the {@value #MAX_CHUNKS} chunks a clip may take
     */
    public static int chunkCount(int length) {
        // Ceiling division, at least 1. For example, 24576 bytes take 1 chunk and 24577 take 2.
        int count = Math.max(1, (length + CHUNK_BYTES - 1) / CHUNK_BYTES);
        if (count > MAX_CHUNKS) {
            throw new IllegalArgumentException(length + " bytes take more than " + MAX_CHUNKS + " chunks");
        }
        return count;
    }

    /**
     * Bytes from outside, checked in order: within {@code maxBytes}, under the hash they claim,
     * then read as a clip.
     */
    public static Checked check(byte[] bytes, String hash, int maxBytes) {
        // Size comes first, so oversized bytes are refused before they are hashed or parsed.
        if (bytes.length > maxBytes) {
            return new Checked(Reason.SIZE, bytes.length + " bytes, over " + maxBytes, null);
        }
        String actual = sha256(bytes);
        if (!actual.equals(hash)) {
            // Only the first 12 hex characters of the computed hash go into the detail.
            return new Checked(Reason.HASH, "the bytes hash to " + actual.substring(0, 12), null);
        }
        try {
            JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            return new Checked(null, null, AnimationSerializer.fromJson(root));
        } catch (Exception e) {
            return new Checked(Reason.PARSE, String.valueOf(e.getMessage()), null);
        }
    }

    /** Whether two clips move the same, whatever they are called. */
    public static boolean sameMotion(AnimationClip a, AnimationClip b) {
        return motion(a).equals(motion(b));
    }

    private static JsonObject motion(AnimationClip clip) {
        JsonObject json = AnimationSerializer.toJson(clip);
        // Identity fields are dropped, so clips differing only in id, name or stored hash compare
        // as the same motion.
        json.remove("id");
        json.remove("name");
        json.remove("content_hash");
        return json;
    }
}
