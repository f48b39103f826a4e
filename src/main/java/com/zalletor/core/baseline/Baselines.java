package com.zalletor.core.baseline;

import com.zalletor.core.animation.AnimationClip;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Read and write for a player's baseline: which clip answers each role, keyed by role ID. Also
 * holds the rule that decides what actually plays for a role.
 */
public final class Baselines {

    /** The baseline file format this build reads and writes. */
    public static final int FORMAT = 1;

    /**
     * One role's assignment: the clip's name, its pace (held between 0.5 and 2, and 1 when not
     * finite), and the hash of the clip it was made to, if known.
     */
    public record Assignment(String clip, float pace, String hash) {
        public Assignment {
            if (clip == null || clip.isBlank())
                throw new IllegalArgumentException("An assignment names a clip");
            // Out-of-range paces are held to the ends and a non-finite one becomes 1 before
            // clamping: 3 gives 2, 0.1 gives 0.5, and NaN or infinity give 1.
            pace = Math.max(0.5f, Math.min(2f, Float.isFinite(pace) ? pace : 1f));
        }

        /**
         * No hash is known, so it stays null and write leaves it out.
         */
        public Assignment(String clip, float pace) { this(clip, pace, null); }

        /**
         * Goes back through the compact constructor, so the clip check and pace clamp apply again.
         */
        public Assignment withHash(String newHash) { return new Assignment(clip, pace, newHash); }
    }

    private Baselines() {}

    /**
     * <em>Why</em> a clip can't answer a role, or null if it can. A looping role needs a looping
     * clip, and every clip needs a length.
     */
    public static String whyNot(Role role, AnimationClip clip) {
        // Tested first so the checks below never call a method on a null clip.
        if (clip == null) return "That clip could not be loaded";
        if (role.kind() == RoleKind.LOOP && !clip.isLoop())
            return role.name() + " needs a looping clip. Turn on Loop in the editor.";
        // Written as not-greater-than rather than at-most so a NaN length is refused too.
        if (!(clip.getDuration() > 0f)) return "That clip has no length";
        return null;
    }

    /**
     * What play will do for a role: the player's chosen clip where it fits, otherwise the pack's
     * default, otherwise the role's fallback clip. An unknown role, a role that falls back to
     * vanilla, or a fallback that doesn't fit leaves the game's own animation.
     */
    public static RoleResolver resolver(Supplier<Map<String, Assignment>> choices,
                                        Function<String, AnimationClip> clipByName,
                                        Function<String, AnimationClip> clipById,
                                        Function<String, AnimationClip> packDefault) {
        return roleId -> {
            Role role = RoleRegistry.get(roleId);
            if (role == null) return RoleResolver.Resolved.VANILLA;
            // The supplier is asked on every resolve, so a changed choice takes effect at the next
            // one.
            Assignment chosen = choices.get().get(roleId);
            if (chosen != null) {
                AnimationClip clip = clipByName.apply(chosen.clip());
                // A chosen clip that is missing or doesn't fit falls through quietly to the pack
                // default, and its pace goes with it.
                if (clip != null && whyNot(role, clip) == null) {
                    return new RoleResolver.Resolved(clip, chosen.pace());
                }
            }
            // A null packDefault means there is no pack.
            AnimationClip pack = packDefault == null ? null : packDefault.apply(roleId);
            if (pack != null && whyNot(role, pack) == null)
                return RoleResolver.Resolved.of(pack);
            // Tested before the lookup, so clipById is never asked for the vanilla marker.
            if (role.fallsBackToVanilla()) return RoleResolver.Resolved.VANILLA;
            // The fallback is fitted against this role, not against the role it names.
            AnimationClip fallback = clipById.apply(role.fallback());
            return fallback != null && whyNot(role, fallback) == null
                    ? RoleResolver.Resolved.of(fallback)
                    : RoleResolver.Resolved.VANILLA;
        };
    }

    public static Map<String, Assignment> read(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        // Any other format is refused, never half-read.
        if (!root.has("format") || root.get("format").getAsInt() != FORMAT)
            throw new IllegalArgumentException("Unsupported baseline file format " + root.get("format"));
        // Keeps file order, so a read then a write keeps the roles in the same order.
        Map<String, Assignment> map = new LinkedHashMap<>();
        JsonObject roles = root.getAsJsonObject("roles");
        for (String id : roles.keySet()) {
            JsonObject a = roles.getAsJsonObject(id);
            // An entry whose key isn't a role ID is passed over.
            if (!RoleRegistry.isRoleId(id)) continue;
            // Built through Assignment, so a file's pace is clamped on read; a blank clip name
            // throws and fails the whole read.
            map.put(id, new Assignment(a.get("clip").getAsString(),
                    a.has("pace") ? a.get("pace").getAsFloat() : 1f,
                    a.has("hash") ? a.get("hash").getAsString() : null));
        }
        return Collections.unmodifiableMap(map);
    }

    public static String write(Map<String, Assignment> map) {
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        JsonObject roles = new JsonObject();
        for (Map.Entry<String, Assignment> e : map.entrySet()) {
            JsonObject a = new JsonObject();
            a.addProperty("clip", e.getValue().clip());
            // A pace of 1 is left out; read takes a missing pace as 1, so the round trip keeps it.
            if (e.getValue().pace() != 1f) a.addProperty("pace", e.getValue().pace());
            if (e.getValue().hash() != null) a.addProperty("hash", e.getValue().hash());
            roles.add(e.getKey(), a);
        }
        root.add("roles", roles);
        return new GsonBuilder().setPrettyPrinting().create().toJson(root) + "\n";
    }
}
