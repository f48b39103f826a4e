package com.zalletor.core.baseline;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.delivery.ClipDelivery;
import com.zalletor.core.serialization.AnimationSerializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A pack's default clips for roles, read from plain files: a {@code baseline.json} naming a clip per
 * role, and the clips themselves under {@code baseline/}.
 *
 * <p>Each clip is checked as any clip from outside would be — size cap, canonical form, hash — and
 * against the role it is meant to fill. A clip that fails leaves only its own role without a
 * default, with the reason recorded.</p>
 *
 * <p>Pure file I/O over {@link ClipDelivery} and {@link Baselines}.</p>
 */
public final class PackDefaults {

    /** The format of {@code <dir>/baseline.json} that this build reads. */
    public static final int FORMAT = 1;

    /** The largest clip file one default may be, in bytes. */
    public static final int MAX_BYTES = 4194304;

    /** A default is named as the player names their own. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9 _()\\-]{1,64}");

    /** What one role ships: the clip's name, the clip, and its hash. */
    public record Entry(String name, AnimationClip clip, String hash) {}

    /** What survived, and what had to be left behind with a reason. */
    public record Loaded(Map<String, Entry> roles, Map<String, String> problems) {
        /**
         * For a pack with no baseline.json: no defaults and nothing to report.
         */
        public static final Loaded NONE = new Loaded(Map.of(), Map.of());

        /** Whether there is nothing to report. */
        public boolean isEmpty() { return roles.isEmpty() && problems.isEmpty(); }
    }

    private PackDefaults() {}

    /**
     * Reads {@code <dir>/baseline.json} and the clips it names. Header failures abort the whole
     * file; an unreadable clip leaves only its own role without one.
     */
    public static Loaded load(Path dir) {
        Path file = dir.resolve("baseline.json");
        // No file is not a problem, only no defaults.
        if (!Files.isRegularFile(file)) return Loaded.NONE;

        Map<String, Entry> roles = new LinkedHashMap<>();
        Map<String, String> problems = new LinkedHashMap<>();

        JsonObject roleMap;
        try {
            JsonObject header = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!header.has("format") || header.get("format").getAsInt() != FORMAT) {
                // "*" stands for the whole file; every role is left without a default.
                return new Loaded(Map.of(), Map.of("*", "baseline.json has format " + header.get("format")
                        + "; Arc reads " + FORMAT));
            }
            roleMap = header.getAsJsonObject("roles");
            if (roleMap == null) return new Loaded(Map.of(), Map.of("*", "baseline.json has no \"roles\""));
        } catch (IOException | RuntimeException e) {
            return new Loaded(Map.of(), Map.of("*", "baseline.json can't be read: " + e.getMessage()));
        }

        for (Map.Entry<String, JsonElement> e : roleMap.entrySet()) {
            String roleId = e.getKey();
            // Recorded under the bad key itself, since there is no role ID to put it under.
            if (!RoleRegistry.isRoleId(roleId)) {
                problems.put(roleId, "\"" + roleId + "\" isn't a role ID");
                continue;
            }
            // The primitive check runs first so an object value can't throw outside the try. NAME
            // has no '.', '/' or '\', so the resolved path stays directly under baseline/.
            if (!e.getValue().isJsonPrimitive() || !NAME.matcher(e.getValue().getAsString()).matches()) {
                problems.put(roleId, "the clip name must be letters, digits, spaces, _ - ( ), up to 64");
                continue;
            }
            String name = e.getValue().getAsString();
            Object read = readClip(dir.resolve("baseline").resolve(name + ".arc.json"));
            if (read instanceof String why) {
                problems.put(roleId, name + ": " + why);
                continue;
            }
            Entry entry = (Entry) read;
            // Checked for fit against a registered role, exactly as a player's assignment is.
            Role role = RoleRegistry.get(roleId);
            // A well-formed ID that no registered role holds skips the fit check and is kept.
            String unfit = role == null ? null : Baselines.whyNot(role, entry.clip());
            if (unfit != null) {
                problems.put(roleId, name + ": " + unfit);
                continue;
            }
            // readClip leaves the name null; it is filled in here.
            roles.put(roleId, new Entry(name, entry.clip(), entry.hash()));
        }

        return new Loaded(Collections.unmodifiableMap(roles), Collections.unmodifiableMap(problems));
    }

    /**
     * One clip, checked as a file from outside: by size before it is opened, then by the
     * serializer's rules, then under its own hash. Returns an {@link Entry} or the reason as a string.
     */
    private static Object readClip(Path file) {
        if (!Files.isRegularFile(file)) return "no file baseline/" + file.getFileName();
        AnimationClip clip;
        try {
            // Size is checked before reading, so an oversized file is never loaded; 4194304 bytes
            // is reported as 4096 KB.
            if (Files.size(file) > MAX_BYTES) return "over " + (MAX_BYTES / 1024) + " KB";
            clip = AnimationSerializer.fromJson(JsonParser.parseString(
                    Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (Exception e) {
            return "isn't a clip Arc can read (" + e.getMessage() + ")";
        }
        // Held to the canonical form, so the same clip always has the same hash.
        byte[] canon = ClipDelivery.canonicalBytes(clip);
        String hash = ClipDelivery.sha256(canon);
        // The same check a delivered clip gets, with the cap applied to the canonical bytes as
        // well; the entry keeps the clip the check hands back.
        ClipDelivery.Checked checked = ClipDelivery.check(canon, hash, MAX_BYTES);
        if (!checked.ok()) return checked.refused().words + " (" + checked.detail() + ")";
        return new Entry(null, checked.clip(), hash);
    }
}
