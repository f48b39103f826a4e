package com.zalletor.core.flash;

import com.zalletor.core.delivery.ClipDelivery;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The header of a recording: what recorded it, on which game and mods, against which registry
 * ids, and who the recording player was. Stored as JSON at the head of the {@code .arcrec}.
 */
public final class FlashHeader {

    /**
     * Serializes the public fields by name, so renaming a field changes the JSON key and old
     * headers no longer fill it.
     */
    private static final Gson GSON = new Gson();

    public String name;
    public String minecraft;
    public int protocol;
    /** The Arc version that recorded it. */
    public String arc;
    /** Every loaded mod's version, by mod id. */
    public Map<String, String> mods = new LinkedHashMap<>();
    /** {@link #fingerprint} of the registry snapshot blob. */
    public String registryFingerprint;
    public String startedAt;
    /** The recording player's entity id; the replay finds its stand-in by it. */
    public int recorderId;
    public String recorderUuid;
    public String recorderName;
    /** The entity id the replay's own viewer takes. */
    public int viewerId;

    public String toJson() {
        return GSON.toJson(this);
    }

    public static FlashHeader fromJson(String json) {
        return GSON.fromJson(json, FlashHeader.class);
    }

    /** The SHA-256 of the bytes, in lower-case hex. */
    public static String fingerprint(byte[] bytes) {
        // The same digest as delivery hashes, so the fingerprint is 64 lower-case hex characters.
        return ClipDelivery.sha256(bytes);
    }

    /**
     * {@code name} as a file name: every character other than letters, digits, {@code .},
     * {@code _} and {@code -} becomes {@code _}. A safe name maps to itself.
     */
    public static String fileSafe(String name) {
        // For example, "my clip/1" becomes "my_clip_1". Different names can map to the same file
        // name.
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
