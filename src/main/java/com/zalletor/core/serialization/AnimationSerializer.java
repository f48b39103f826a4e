package com.zalletor.core.serialization;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.BlendStyle;
import com.zalletor.core.animation.BoneTrack;
import com.zalletor.core.animation.Channel;
import com.zalletor.core.animation.Keyframe;
import com.zalletor.core.animation.KeyframeInterpolation;
import com.zalletor.core.animation.TimelineEvent;
import com.zalletor.core.animation.TimelineEventType;
import com.zalletor.core.camera.CameraTrack;
import com.zalletor.core.model.BodyAttachment;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Transform;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Reads and writes animation clips as JSON. Times are held in seconds in memory and in ticks on
 * disk, and every hashed schema version is verified against the hash layout its own writer used.
 */
public class AnimationSerializer {

    /**
     * The schema this build of Arc writes. On-disk times are stored in ticks;
     * v1 and v2 files are migrated on load (v2 carrying its easing settings
     * forward), v3 to v5 load as they are.
     */
    public static final int SCHEMA_VERSION = 6;

    /**
     * The schema that introduced {@code blend_style} and {@code blend_out_ticks}.
     * An older file carrying either is refused, because its content hash does
     * not cover them.
     */
    public static final int BLEND_SCHEMA_VERSION = 5;

    /**
     * The schema that introduced {@code attached_to_body}. An older file carrying
     * it is refused, because its content hash does not cover it.
     */
    public static final int ATTACH_SCHEMA_VERSION = 4;

    /**
     * The oldest hashed schema, whose {@code content_hash} covers only the id, the
     * rig, the tracks and the events.
     */
    public static final int NARROW_HASH_SCHEMA_VERSION = 3;

    /**
     * The schema whose keyframes carry an easing name and bezier control points
     * instead of interpolation handles; {@link #fromJson} still reads v2 files,
     * converting their easing into handles.
     */
    public static final int LEGACY_EASING_SCHEMA_VERSION = 2;

    /** Tick resolution on disk: ticks per animation-second. */
    public static final int TICKS_PER_SECOND = 20;

    /** The out-side value of a held channel. */
    private static final String HOLD = "hold";

    /** Seconds in memory → ticks on disk (write side). */
    private static int secondsToTicks(float seconds) {
        // Rounds to the nearest tick: 1.23 s × 20 = 24.6, which becomes 25 ticks and reads back as
        // 1.25 s. Times off the 0.05 s grid shift on a save and load round trip.
        return java.lang.Math.round(seconds * TICKS_PER_SECOND);
    }

    /** Ticks on disk → seconds in memory (read side). */
    private static float ticksToSeconds(int ticks) {
        // The float cast is needed; integer division would truncate 25 / 20 to 1.
        return ticks / (float) TICKS_PER_SECOND;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Builds the current schema. Optional settings are written only when set, and absent ones hash
     * as "none".
     */
    public static JsonObject toJson(AnimationClip clip) {
        JsonObject tracksObj = buildTracksJson(clip);
        JsonArray eventsArr = buildEventsJson(clip);

        JsonObject root = new JsonObject();
        root.addProperty("schema_version", SCHEMA_VERSION);
        root.addProperty("id", clip.getId());
        root.addProperty("name", clip.getName());
        root.addProperty("rig", "arc:humanoid_v1");
        // Rounded the same way as keyframe and event times. The hash call below recomputes the
        // same expression, so both hold the same value.
        root.addProperty("duration_ticks", secondsToTicks(clip.getDuration()));
        root.addProperty("loop", clip.isLoop());
        if (clip.getBlendInTicks() != null) {
            root.addProperty("blend_in_ticks", clip.getBlendInTicks());
        }
        if (clip.getBlendStyleSetting() != null) {
            root.addProperty("blend_style", clip.getBlendStyleSetting().jsonName);
        }
        if (clip.getBlendOutTicks() != null) {
            root.addProperty("blend_out_ticks", clip.getBlendOutTicks());
        }
        // Written in a fixed order so the hash over this field is stable.
        JsonArray attached = new JsonArray();
        // sorted() orders by enum declaration order, the same order v5Material joins. The list is
        // written even when empty.
        for (BoneType bone : clip.getAttachedToBody().stream().sorted().toList()) {
            attached.add(bone.name());
        }
        root.add("attached_to_body", attached);
        root.add("tracks", tracksObj);
        // An empty events list is left out of the file. The reader substitutes an empty array,
        // which canonicalizes to "[]" on both sides, so the hash still matches.
        if (eventsArr.size() > 0) root.add("events", eventsArr);
        // The camera track is optional; it is written only when the clip has one.
        JsonObject camera = clip.getCameraTrack() == null
                ? null : clip.getCameraTrack().toJson();
        if (camera != null) {
            root.add("camera_track", camera);
        }

        // The hash is taken over the very tracks object, events array and camera object written
        // into the file, with the same rounded duration and rig literal. A clip saved here
        // therefore verifies when parseVersioned recomputes the v6 hash. The display name is never
        // hashed, so editing "name" in a file does not break verification.
        root.addProperty("content_hash", computeContentHashV6(tracksObj, eventsArr,
                clip.getId(), "arc:humanoid_v1",
                secondsToTicks(clip.getDuration()), clip.isLoop(), clip.getBlendInTicks(),
                clip.getBlendStyleSetting(), clip.getBlendOutTicks(), clip.getAttachedToBody(), camera));

        return root;
    }

    // --- Track serialization (keyframe times are stored as ticks) ---

    private static JsonObject buildTracksJson(AnimationClip clip) {
        JsonObject tracksObj = new JsonObject();
        for (Map.Entry<BoneType, BoneTrack> entry : clip.getTracks().entrySet()) {
            BoneTrack track = entry.getValue();
            // A track with no keyframes is not written at all. Bones become object keys, and
            // canonicalization sorts keys, so the map's iteration order does not affect the hash.
            if (track.getKeyframeCount() == 0) continue;

            JsonArray kfArray = new JsonArray();
            for (Keyframe kf : track.getKeyframes()) {
                JsonObject kfObj = new JsonObject();
                kfObj.addProperty("time_ticks", secondsToTicks(kf.time));

                JsonObject posObj = new JsonObject();
                posObj.addProperty("x", kf.transform.position.x);
                posObj.addProperty("y", kf.transform.position.y);
                posObj.addProperty("z", kf.transform.position.z);
                kfObj.add("position", posObj);

                Quaternionf q = kf.transform.getRotationQuaternion();
                JsonArray rotArr = new JsonArray();
                // [x, y, z, w] is the order readPose reads back.
                rotArr.add(q.x); rotArr.add(q.y); rotArr.add(q.z); rotArr.add(q.w);
                kfObj.add("rotation", rotArr);

                // Scale is omitted when it is the identity, so keyframes that do not
                // use scale carry no scale field.
                Vector3f scale = kf.transform.scale;
                // The comparison is exact, so a component of 1.0000001 still writes a scale field.
                // The reader defaults any missing component to 1.
                if (scale.x != 1f || scale.y != 1f || scale.z != 1f) {
                    JsonObject scaleObj = new JsonObject();
                    scaleObj.addProperty("x", scale.x);
                    scaleObj.addProperty("y", scale.y);
                    scaleObj.addProperty("z", scale.z);
                    kfObj.add("scale", scaleObj);
                }

                // Optional euler hint, written only when the keyframe has one.
                if (kf.eulerHint != null) {
                    JsonArray hintArr = new JsonArray();
                    hintArr.add(kf.eulerHint.x); hintArr.add(kf.eulerHint.y); hintArr.add(kf.eulerHint.z);
                    kfObj.add("euler_hint", hintArr);
                }

                JsonObject interpolationObj = buildInterpolationJson(kf.interpolation);
                // readInterpolation returns linear for an absent field, so leaving an all-linear
                // interpolation out round-trips.
                if (interpolationObj.size() > 0) {
                    kfObj.add("interpolation", interpolationObj);
                }

                kfArray.add(kfObj);
            }
            tracksObj.add(track.getBoneType().name(), kfArray);
        }
        return tracksObj;
    }

    /**
     * Write side of {@code KeyframeInterpolation}. A channel that is still linear
     * writes no key at all, so a keyframe with only linear channels writes no
     * {@code interpolation} field.
     */
    private static JsonObject buildInterpolationJson(KeyframeInterpolation interpolation) {
        JsonObject obj = new JsonObject();
        for (Channel c : Channel.values()) {
            if (interpolation.isLinear(c)) continue;
            JsonObject channelObj = new JsonObject();
            channelObj.add("in", handleJson(interpolation.inX(c), interpolation.inY(c)));
            // A held out side is written as a single value, with no handle.
            if (interpolation.isOutHold(c)) {
                // The reader accepts only the exact string "hold", and only on the out side.
                channelObj.addProperty("out", HOLD);
            } else {
                channelObj.add("out", handleJson(interpolation.outX(c), interpolation.outY(c)));
            }
            // The key is the channel's jsonName, which readInterpolation maps back with
            // fromJsonName. Names it does not recognise are ignored on load.
            obj.add(c.jsonName(), channelObj);
        }
        return obj;
    }

    /** The interpolation serialized with the same writer that puts it in a file. */
    public static JsonObject interpolationJson(KeyframeInterpolation interpolation) {
        return buildInterpolationJson(interpolation);
    }

    /**
     * Read side for {@code "interpolation"} ({@link KeyframeInterpolation}).
     *
     * <p>An absent field means linear. A malformed field fails with an error that
     * names {@code where} and the time in ticks.
     */
    public static KeyframeInterpolation readKeyInterpolation(JsonObject keyObj, String where, int timeTicks)
            throws AnimationFormatException {
        // where is reported in the error as the bone, and the error always says "v3".
        return readInterpolation(keyObj, where, timeTicks);
    }

    /** A handle as its wire form {@code [x, y]}. */
    private static JsonArray handleJson(float x, float y) {
        JsonArray arr = new JsonArray();
        arr.add(x);
        arr.add(y);
        return arr;
    }

    // --- Events serialization (start/end stored as ticks) ---

    private static JsonArray buildEventsJson(AnimationClip clip) {
        JsonArray eventsArray = new JsonArray();
        for (TimelineEvent ev : clip.getEvents()) {
            JsonObject evObj = new JsonObject();
            evObj.addProperty("id", ev.getId());
            evObj.addProperty("type", ev.getType().name());
            evObj.addProperty("start_time_ticks", secondsToTicks(ev.getStartTime()));
            evObj.addProperty("end_time_ticks", secondsToTicks(ev.getEndTime()));
            evObj.addProperty("tag", ev.getTag());
            if (!ev.getProperties().isEmpty()) {
                JsonObject propsObj = new JsonObject();
                for (Map.Entry<String, String> prop : ev.getProperties().entrySet()) {
                    propsObj.addProperty(prop.getKey(), prop.getValue());
                }
                evObj.add("properties", propsObj);
            }
            eventsArray.add(evObj);
        }
        return eventsArray;
    }

    // --- Hashing & canonicalization ---

    /**
     * The v3 hash: id, rig, tracks and events. {@link #fromJson} uses it to verify
     * v2 and v3 files.
     */
    public static String computeContentHash(JsonObject tracksObj, JsonArray eventsArr, String id, String rig) {
        // v2 and v3 files verify only against this layout. Duration, loop and every optional field
        // lie outside it.
        return sha256(id + "|" + rig + "|" + canonicalize(tracksObj) + "|" + canonicalize(eventsArr));
    }

    /**
     * The hash of a v5 file: everything covered in v6, minus a camera track.
     */
    public static String computeContentHashV5(JsonObject tracksObj, JsonArray eventsArr,
                                              String id, String rig, int durationTicks, boolean loop,
                                              Integer blendInTicks, BlendStyle blendStyle,
                                              Integer blendOutTicks,
                                              Set<BoneType> attachedToBody) {
        return sha256(v5Material(tracksObj, eventsArr, id, rig, durationTicks, loop,
                blendInTicks, blendStyle, blendOutTicks, attachedToBody));
    }

    /**
     * The current signature. Without a camera track it hashes exactly the v5
     * material.
     */
    public static String computeContentHashV6(JsonObject tracksObj, JsonArray eventsArr,
                                              String id, String rig, int durationTicks, boolean loop,
                                              Integer blendInTicks, BlendStyle blendStyle,
                                              Integer blendOutTicks,
                                              Set<BoneType> attachedToBody,
                                              JsonObject cameraTrack) {
        String material = v5Material(tracksObj, eventsArr, id, rig, durationTicks, loop,
                blendInTicks, blendStyle, blendOutTicks, attachedToBody);
        // With no camera track the material is hashed unchanged. A v6 file without a camera
        // therefore has the same hash as the v5 computation over the same fields.
        return sha256(cameraTrack == null ? material : material + "|camera|" + canonicalize(cameraTrack));
    }

    private static String v5Material(JsonObject tracksObj, JsonArray eventsArr,
                                     String id, String rig, int durationTicks, boolean loop,
                                     Integer blendInTicks, BlendStyle blendStyle,
                                     Integer blendOutTicks,
                                     Set<BoneType> attachedToBody) {
        // Unset settings hash as "none", an unset body binding as "legacy".
        String attached = attachedToBody == null ? "legacy"
                : String.join(",", attachedToBody.stream().sorted().map(Enum::name).toList());
        // The field order, the "|" separators and the "none"/"legacy" sentinels are part of the
        // stored hash of every v5 and v6 file. Reordering them or renaming a sentinel makes those
        // files fail verification.
        return id + "|" + rig + "|" + durationTicks + "|" + loop + "|"
                + (blendInTicks == null ? "none" : blendInTicks) + "|"
                + (blendStyle == null ? "none" : blendStyle.jsonName) + "|"
                + (blendOutTicks == null ? "none" : blendOutTicks) + "|"
                + attached + "|" + canonicalize(tracksObj) + "|" + canonicalize(eventsArr);
    }

    /**
     * The hash of a v4 file: id, rig, duration, loop, {@code blend_in_ticks},
     * the body binding, tracks and events.
     */
    public static String computeContentHashV4(JsonObject tracksObj, JsonArray eventsArr,
                                              String id, String rig, int durationTicks, boolean loop,
                                              Integer blendInTicks,
                                              Set<BoneType> attachedToBody) {
        // v4 files verify only against this exact layout, which has no blend style and no
        // blend-out field. It must not be merged with v5Material.
        String attached = attachedToBody == null ? "legacy"
                : String.join(",", attachedToBody.stream().sorted().map(Enum::name).toList());
        return sha256(id + "|" + rig + "|" + durationTicks + "|" + loop + "|"
                + (blendInTicks == null ? "none" : blendInTicks) + "|"
                + attached + "|" + canonicalize(tracksObj) + "|" + canonicalize(eventsArr));
    }

    public static String canonicalHash(JsonElement element) {
        return sha256(canonicalize(element));
    }

    private static String sha256(String canonical) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // SHA-256 gives 32 bytes, rendered as 64 lowercase hex characters. "%02x" prints a
            // negative byte as its unsigned value, so (byte) -1 gives "ff".
            byte[] hash = digest.digest(canonical.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "unavailable";
        }
    }

    /**
     * Canonical serialization: object keys sorted recursively, array order preserved,
     * primitives emitted verbatim. Deterministic for a given structure, so the
     * content_hash is stable regardless of insertion order.
     */
    private static String canonicalize(JsonElement element) {
        // Worked example of the canonical form: {"b":1,"a":[true,"x"]} becomes
        // {"a":[true,"x",],"b":1,}. Every member and element is followed by a comma, including the
        // last, and keys are written without escaping. Any change here changes the hash of every
        // stored file, and all hashed files would then fail to load.
        if (element == null || element.isJsonNull()) return "null";
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            List<String> keys = new ArrayList<>(obj.keySet());
            Collections.sort(keys);
            StringBuilder sb = new StringBuilder("{");
            for (String key : keys) {
                sb.append('"').append(key).append("\":").append(canonicalize(obj.get(key))).append(',');
            }
            sb.append('}');
            return sb.toString();
        }
        if (element.isJsonArray()) {
            JsonArray arr = element.getAsJsonArray();
            StringBuilder sb = new StringBuilder("[");
            for (JsonElement e : arr) {
                sb.append(canonicalize(e)).append(',');
            }
            sb.append(']');
            return sb.toString();
        }
        // Scalars (strings, bools, numbers) are emitted as their JSON text.
        return element.toString();
    }

    // --- Optional root fields ---

    /**
     * The parts bound to the body. An absent field yields null. A file older than
     * v4 carrying the field is rejected, because its content_hash does not cover
     * it; only attachable bone names are accepted.
     */
    private static Set<BoneType> parseAttachedToBody(JsonObject root, int version)
            throws AnimationFormatException {
        // Absent yields null, which hashes as "legacy" and is not the same as an empty list.
        if (!root.has("attached_to_body")) return null;
        if (version < ATTACH_SCHEMA_VERSION) {
            throw new AnimationFormatException("\"attached_to_body\" is a v" + ATTACH_SCHEMA_VERSION
                    + " field, found in a v" + version + " file, whose content_hash does not cover it");
        }
        JsonElement element = root.get("attached_to_body");
        if (!element.isJsonArray()) {
            throw new AnimationFormatException(
                    "\"attached_to_body\" must be a list of bone names, found: " + element);
        }
        // EnumSet collapses duplicates, and the hash is recomputed from the set. A list naming
        // HEAD twice therefore verifies against the hash of the one-element set.
        Set<BoneType> attached = EnumSet.noneOf(BoneType.class);
        for (JsonElement name : element.getAsJsonArray()) {
            BoneType bone = null;
            // A non-string entry, a name that is not a BoneType and a bone outside ATTACHABLE all
            // end in the same error.
            if (name.isJsonPrimitive() && name.getAsJsonPrimitive().isString()) {
                try {
                    bone = BoneType.valueOf(name.getAsString());
                } catch (IllegalArgumentException notABone) {
                    bone = null;
                }
            }
            if (bone == null || !BodyAttachment.ATTACHABLE.contains(bone)) {
                throw new AnimationFormatException(
                        "\"attached_to_body\" may list only HEAD, LEFT_ARM and RIGHT_ARM, found " + name);
            }
            attached.add(bone);
        }
        return attached;
    }

    /**
     * The blend style. A file carrying the field must name a recognised style or
     * import fails.
     */
    private static BlendStyle parseBlendStyle(JsonObject root, int version)
            throws AnimationFormatException {
        if (!root.has("blend_style")) return null;
        refuseBeforeV5("blend_style", version);
        JsonElement element = root.get("blend_style");
        // Objects and arrays are rejected before any lookup. getAsString also turns a numeric or
        // boolean primitive into text, which must then match a style name.
        BlendStyle style = element.isJsonPrimitive()
                ? BlendStyle.fromJsonName(element.getAsString()) : null;
        if (style == null) {
            throw new AnimationFormatException("\"blend_style\" must be \"snap\" or \"flow\", found " + element);
        }
        return style;
    }

    /**
     * The blend-out tail. An absent field yields null rather than a default
     * number; a negative value is rejected.
     */
    private static Integer parseBlendOutTicks(JsonObject root, int version) throws AnimationFormatException {
        if (!root.has("blend_out_ticks")) return null;
        refuseBeforeV5("blend_out_ticks", version);
        // The negative check runs before the hash is recomputed, whereas blend_in_ticks is
        // range-checked only after verification.
        int ticks = root.get("blend_out_ticks").getAsInt();
        if (ticks < 0) {
            throw new AnimationFormatException("\"blend_out_ticks\" must be 0 or more, found " + ticks);
        }
        return ticks;
    }

    private static void refuseBeforeV5(String field, int version) throws AnimationFormatException {
        if (version < BLEND_SCHEMA_VERSION) {
            throw new AnimationFormatException("\"" + field + "\" is a v" + BLEND_SCHEMA_VERSION
                    + " field, found in a v" + version + " file, whose content_hash does not cover it");
        }
    }

    /**
     * The optional camera track. It is absent from every pre-v6 hash, so a file
     * older than v6 carrying it is rejected; a non-object value is rejected too.
     */
    private static JsonObject parseCameraTrackJson(JsonObject root, int version)
            throws AnimationFormatException {
        // An explicit JSON null counts as absent, even in a pre-v6 file, and is then left out of
        // the hash.
        if (!root.has("camera_track") || root.get("camera_track").isJsonNull()) return null;
        // 6 is SCHEMA_VERSION, the first schema whose hash covers the camera track.
        if (version < 6) {
            throw new AnimationFormatException("\"camera_track\" is a v6 field, found in a v"
                    + version + " file, whose content_hash does not cover it");
        }
        if (!root.get("camera_track").isJsonObject()) {
            throw new AnimationFormatException("\"camera_track\" must be an object, found "
                    + root.get("camera_track"));
        }
        // The shape is checked before the hash is recomputed, so malformed data is
        // reported as an AnimationFormatException.
        return root.getAsJsonObject("camera_track");
    }

    // --- Deserialization (version dispatch is the single entry point) ---

    public static AnimationClip fromJson(JsonObject root) throws AnimationFormatException {
        // schema_version wins when format_version is also present. 6, 5, 4 and 3 are read
        // directly, 2 with easing migration, and anything else is rejected, including 1. v1 is
        // recognised only through format_version.
        if (root.has("schema_version")) {
            int version = root.get("schema_version").getAsInt();
            if (version == SCHEMA_VERSION || version == BLEND_SCHEMA_VERSION
                    || version == ATTACH_SCHEMA_VERSION || version == NARROW_HASH_SCHEMA_VERSION) {
                return parseVersioned(root, false, version);
            }
            if (version == LEGACY_EASING_SCHEMA_VERSION) {
                return parseVersioned(root, true, version);
            }
            throw new AnimationFormatException("Unsupported schema_version " + version
                    + " (this build of Arc reads schema_version " + SCHEMA_VERSION
                    + " and migrates " + BLEND_SCHEMA_VERSION + ", " + ATTACH_SCHEMA_VERSION + ", "
                    + NARROW_HASH_SCHEMA_VERSION + ", " + LEGACY_EASING_SCHEMA_VERSION + " and legacy v1)");
        }
        if (root.has("format_version")) {
            return parseV1Legacy(root);
        }
        throw new AnimationFormatException("Unrecognized animation file: missing both \"schema_version\" (v3, or legacy v2) and \"format_version\" (legacy v1) fields");
    }

    /**
     * Shared reader for every {@code schema_version} 2 to 6 file. v3 and later
     * carry a keyframe's interpolation directly; v2 carries an easing name plus
     * control points, which are converted here (see {@link LegacyInterpolation}).
     * Before the clip is built, a missing required field, an unsupported rig or a
     * content_hash that does not match fails with an
     * {@link AnimationFormatException}. Keyframe-parse errors name the bone and the
     * time_ticks of the offending keyframe.
     */
    private static AnimationClip parseVersioned(JsonObject root, boolean legacyEasing, int version)
            throws AnimationFormatException {
        String format = "v" + version;

        requireField(root, "id", format);
        requireField(root, "tracks", format);
        requireField(root, "rig", format);
        requireField(root, "duration_ticks", format);
        requireField(root, "content_hash", format);

        String id = root.get("id").getAsString();
        // Optional; it is not part of any hash.
        String name = root.has("name") ? root.get("name").getAsString() : "Unnamed Animation";

        String rig = root.get("rig").getAsString();
        if (!"arc:humanoid_v1".equals(rig)) {
            throw new AnimationFormatException("Unsupported rig \"" + rig
                    + "\" \u2014 this build of Arc only supports \"arc:humanoid_v1\"");
        }

        int durationTicks = root.get("duration_ticks").getAsInt();
        // An absent loop reads as false.
        boolean loop = root.has("loop") && root.get("loop").getAsBoolean();

        // For example, 60 ticks gives 3.0 s.
        float duration = ticksToSeconds(durationTicks);
        // No on-disk fps: the clip runs at the tick rate.
        float fps = TICKS_PER_SECOND;

        JsonElement tracksElem = root.get("tracks");
        if (!tracksElem.isJsonObject()) {
            throw new AnimationFormatException("\"tracks\" must be a JSON object, found: " + tracksElem);
        }
        JsonObject tracksObj = tracksElem.getAsJsonObject();
        // A missing events value, or one that is not an array, is both ignored and hashed as an
        // empty list.
        JsonArray eventsArr = root.has("events") && root.get("events").isJsonArray()
                ? root.getAsJsonArray("events") : new JsonArray();

        // Read for every version, and range-checked only after verification.
        Integer blendInTicks = root.has("blend_in_ticks") ? root.get("blend_in_ticks").getAsInt() : null;
        Set<BoneType> attachedToBody = parseAttachedToBody(root, version);
        BlendStyle blendStyle = parseBlendStyle(root, version);
        Integer blendOutTicks = parseBlendOutTicks(root, version);
        // Every optional field is parsed and version-checked before the hash is recomputed,
        // because the newer hashes take them as inputs.
        JsonObject cameraJson = parseCameraTrackJson(root, version);

        // Hash by version: 6 uses v6, 5 uses v5, 4 uses v4, and 3 and 2 use the narrow v3 hash.
        String declaredHash = root.get("content_hash").getAsString();
        // Each schema recomputes the hash its writer covered; a mismatch is
        // rejected as corruption.
        String actualHash = version >= SCHEMA_VERSION
                ? computeContentHashV6(tracksObj, eventsArr, id, rig, durationTicks, loop,
                blendInTicks, blendStyle, blendOutTicks, attachedToBody, cameraJson)
                : version >= BLEND_SCHEMA_VERSION
                ? computeContentHashV5(tracksObj, eventsArr, id, rig, durationTicks, loop,
                blendInTicks, blendStyle, blendOutTicks, attachedToBody)
                : version >= ATTACH_SCHEMA_VERSION
                ? computeContentHashV4(tracksObj, eventsArr, id, rig, durationTicks, loop,
                blendInTicks, attachedToBody)
                : computeContentHash(tracksObj, eventsArr, id, rig);
        // Verification runs before the AnimationClip is constructed, so a rejected file leaves no
        // clip behind.
        if (!declaredHash.equals(actualHash)) {
            throw new AnimationFormatException("content_hash mismatch for \"" + id + "\": declared="
                    + declaredHash + " actual=" + actualHash
                    + " \u2014 file may be corrupted or was hand-edited without recomputing the hash");
        }

        AnimationClip clip = new AnimationClip(id, name, duration, fps, loop);
        if (blendInTicks != null) {
            if (blendInTicks < 0) {
                throw new AnimationFormatException("\"blend_in_ticks\" must be 0 or more, found " + blendInTicks);
            }
            clip.setBlendInTicks(blendInTicks);
        }
        clip.setAttachedToBody(attachedToBody);
        clip.setBlendStyle(blendStyle);
        clip.setBlendOutTicks(blendOutTicks);
        if (cameraJson != null) {
            try {
                // Camera data is read in actor space. Its IllegalArgumentException becomes a
                // format error naming the clip.
                clip.setCameraTrack(CameraTrack.fromJson(
                        cameraJson, CameraTrack.Space.ACTOR, "camera_track"));
            } catch (IllegalArgumentException bad) {
                throw new AnimationFormatException(
                        "Malformed " + format + " clip \"" + id + "\": " + bad.getMessage());
            }
        }

        // Unknown bone names are skipped here but remain in tracksObj, so the hash already covered
        // them.
        for (String key : tracksObj.keySet()) {
            BoneType boneType;
            try {
                boneType = BoneType.valueOf(key);
            } catch (IllegalArgumentException unknownBoneName) {
                continue; // Ignore unknown bone names
            }
            BoneTrack track = clip.getTrack(boneType);
            JsonArray kfArray = tracksObj.getAsJsonArray(key);
            if (legacyEasing) {
                // v2 keyframes carry easing, not handles. The whole track is read
                // first and then migrated at once.
                Map<Keyframe, LegacyInterpolation.Saved> saved = new IdentityHashMap<>();
                // IdentityHashMap keys on the keyframe object itself, so Keyframe's equals and
                // hashCode play no part.
                parseKeyframes(kfArray, key, format,
                        kfObj -> parseOneV2Keyframe(track, kfObj, key, saved));
                // Runs once, after every keyframe of the track is in place.
                LegacyInterpolation.migrate(track, saved);
            } else {
                parseKeyframes(kfArray, key, format, kfObj -> parseOneV3Keyframe(track, kfObj, key));
            }
        }

        for (JsonElement evElem : eventsArr) {
            // Non-object events are skipped here but were part of the hashed events array.
            if (!evElem.isJsonObject()) continue;
            // An event that fails validation aborts the whole load, so the clip built so far is
            // not returned.
            clip.addEvent(parseVersionedEvent(evElem.getAsJsonObject(), format));
        }

        return clip;
    }

    private static void requireField(JsonObject root, String field, String format) throws AnimationFormatException {
        if (!root.has(field)) {
            throw new AnimationFormatException("Malformed " + format + " animation file: missing required field \""
                    + field + "\"");
        }
    }

    /**
     * Run {@code parser} over every keyframe of one bone track. Any
     * RuntimeException escaping the parser is wrapped with the bone name and
     * {@code time_ticks} of the keyframe, so parse errors never surface without
     * the offending keyframe.
     */
    private static void parseKeyframes(JsonArray kfArray, String boneKey, String format,
                                       KeyframeParser parser) throws AnimationFormatException {
        for (JsonElement kfElem : kfArray) {
            if (!kfElem.isJsonObject()) continue;
            JsonObject kfObj = kfElem.getAsJsonObject();
            // -1 appears only in the error message. The parsers themselves treat a missing
            // time_ticks as tick 0.
            int timeTicksForErrorContext = kfObj.has("time_ticks") ? kfObj.get("time_ticks").getAsInt() : -1;
            try {
                parser.parse(kfObj);
            } catch (AnimationFormatException e) {
                // Rethrown unchanged so its message, which already names bone and time, is not
                // wrapped a second time.
                throw e;
            } catch (RuntimeException e) {
                // The original exception is kept as the cause.
                throw new AnimationFormatException("Malformed " + format + " keyframe on bone \""
                        + boneKey + "\" at time_ticks=" + timeTicksForErrorContext
                        + ": " + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            }
        }
    }

    /** Per-keyframe parser; may throw {@link AnimationFormatException} or a raw
     *  RuntimeException (wrapped by {@link #parseKeyframes}). */
    @FunctionalInterface
    private interface KeyframeParser {
        void parse(JsonObject kfObj) throws AnimationFormatException;
    }

    private static AnimationFormatException malformed(String format, String boneKey, int timeTicks, String problem) {
        return new AnimationFormatException("Malformed " + format + " keyframe on bone \"" + boneKey
                + "\" at time_ticks=" + timeTicks + ": " + problem);
    }

    /**
     * Position and rotation of a v2/v3 keyframe. Position is optional; rotation
     * must be a finite, non-zero {@code [x, y, z, w]} quaternion and is normalized.
     */
    private static Transform readPose(JsonObject kfObj, String boneKey, int timeTicks, String format)
            throws AnimationFormatException {
        Transform transform = new Transform();
        if (kfObj.has("position") && kfObj.get("position").isJsonObject()) {
            JsonObject pos = kfObj.getAsJsonObject("position");
            // A missing position object or component reads as 0.
            transform.position.x = pos.has("x") ? pos.get("x").getAsFloat() : 0f;
            transform.position.y = pos.has("y") ? pos.get("y").getAsFloat() : 0f;
            transform.position.z = pos.has("z") ? pos.get("z").getAsFloat() : 0f;
        }
        if (!kfObj.has("rotation") || !kfObj.get("rotation").isJsonArray()) {
            throw malformed(format, boneKey, timeTicks, "\"rotation\" must be a 4-element [x,y,z,w] quaternion array");
        }
        JsonArray rotArr = kfObj.getAsJsonArray("rotation");
        if (rotArr.size() != 4) {
            throw malformed(format, boneKey, timeTicks,
                    "\"rotation\" array must have exactly 4 elements [x,y,z,w], found " + rotArr.size());
        }
        float qx = rotArr.get(0).getAsFloat();
        float qy = rotArr.get(1).getAsFloat();
        float qz = rotArr.get(2).getAsFloat();
        float qw = rotArr.get(3).getAsFloat();
        if (Float.isNaN(qx) || Float.isNaN(qy) || Float.isNaN(qz) || Float.isNaN(qw)
                || Float.isInfinite(qx) || Float.isInfinite(qy) || Float.isInfinite(qz) || Float.isInfinite(qw)) {
            throw malformed(format, boneKey, timeTicks,
                    "rotation quaternion contains NaN or infinite component [" + qx + "," + qy + "," + qz + "," + qw
                            + "]");
        }
        // The sum is formed in double, so small float components do not lose precision. For
        // example, [0, 0, 0, 2] gives magnitude 2 and is normalized to [0, 0, 0, 1].
        double magnitude = Math.sqrt((double) qx * qx + (double) qy * qy + (double) qz * qz + (double) qw * qw);
        // Below 1e-6 there is no usable direction to normalize.
        if (magnitude < 1e-6) {
            throw malformed(format, boneKey, timeTicks,
                    "rotation quaternion is zero-length (not a valid rotation)");
        }
        Quaternionf q = new Quaternionf(qx, qy, qz, qw);
        // Normalizing a unit quaternion again can move its last digit, so a clip that was saved would not load back the same.
        if (Math.abs(magnitude - 1) > 1e-6) q.normalize();
        transform.setFromQuaternion(q);
        return transform;
    }

    /**
     * One v3 keyframe: pose, optional scale, interpolation, then the optional
     * euler hint.
     */
    private static void parseOneV3Keyframe(BoneTrack track, JsonObject kfObj, String boneKey)
            throws AnimationFormatException {
        // A missing time_ticks places the keyframe at tick 0.
        int timeTicks = kfObj.has("time_ticks") ? kfObj.get("time_ticks").getAsInt() : 0;
        float time = ticksToSeconds(timeTicks);

        Transform transform = readPose(kfObj, boneKey, timeTicks, "v3");

        if (kfObj.has("scale")) {
            if (!kfObj.get("scale").isJsonObject()) {
                throw malformed("v3", boneKey, timeTicks, "\"scale\" must be an object {x, y, z}");
            }
            JsonObject scale = kfObj.getAsJsonObject("scale");
            // Each missing component defaults to 1; NaN or Infinity fails the keyframe.
            transform.scale.set(
                    finite(scale.has("x") ? scale.get("x").getAsFloat() : 1f, "scale x", boneKey, timeTicks),
                    finite(scale.has("y") ? scale.get("y").getAsFloat() : 1f, "scale y", boneKey, timeTicks),
                    finite(scale.has("z") ? scale.get("z").getAsFloat() : 1f, "scale z", boneKey, timeTicks));
        }

        KeyframeInterpolation interpolation = readInterpolation(kfObj, boneKey, timeTicks);
        Keyframe kf = track.addOrUpdateKeyframe(time, transform, interpolation);

        // Assigned on the keyframe addOrUpdateKeyframe returned, replacing any earlier hint there,
        // with null when the field is absent.
        kf.eulerHint = readEulerHint(kfObj, boneKey, timeTicks);
    }

    /**
     * The single place an interpolation enters from a file. An absent field is
     * linear; unknown channel names are skipped; a malformed channel, handle or
     * an in-side hold fails the keyframe.
     */
    private static KeyframeInterpolation readInterpolation(JsonObject kfObj, String boneKey, int timeTicks)
            throws AnimationFormatException {
        // Starts from linear; a side the channel does not name keeps its linear value.
        KeyframeInterpolation interpolation = KeyframeInterpolation.linear();
        if (!kfObj.has("interpolation")) return interpolation;
        if (!kfObj.get("interpolation").isJsonObject()) {
            throw malformed("v3", boneKey, timeTicks, "\"interpolation\" must be an object keyed by channel");
        }
        JsonObject obj = kfObj.getAsJsonObject("interpolation");
        for (String name : obj.keySet()) {
            Channel c = Channel.fromJsonName(name);
            if (c == null) continue; // an unknown channel is ignored
            if (!obj.get(name).isJsonObject()) {
                throw malformed("v3", boneKey, timeTicks, "channel \"" + name + "\" must be an object with \"in\" and \"out\"");
            }
            JsonObject channelObj = obj.getAsJsonObject(name);
            if (channelObj.has("in")) {
                JsonElement in = channelObj.get("in");
                // Hold is an out mode only.
                if (isHold(in)) {
                    throw malformed("v3", boneKey, timeTicks,
                            "channel \"" + name + "\" has \"hold\" on its in side; hold is an out mode only");
                }
                float[] handle = readHandle(in, name, "in", boneKey, timeTicks);
                interpolation.setIn(c, handle[0], handle[1]);
            }
            if (channelObj.has("out")) {
                JsonElement out = channelObj.get("out");
                if (isHold(out)) {
                    interpolation.setOutHold(c);
                } else {
                    float[] handle = readHandle(out, name, "out", boneKey, timeTicks);
                    interpolation.setOut(c, handle[0], handle[1]);
                }
            }
        }
        return interpolation;
    }

    private static boolean isHold(JsonElement e) {
        return e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
                && HOLD.equals(e.getAsString());
    }

    /** A handle is {@code [x, y]} of finite numbers, and x is the only part with a
     *  range, [0, 1]. */
    private static float[] readHandle(JsonElement e, String channel, String side, String boneKey, int timeTicks)
            throws AnimationFormatException {
        String what = "channel \"" + channel + "\" " + side + " handle";
        // The "or hold" hint is added only for the out side, the only side where hold is valid.
        if (!e.isJsonArray() || e.getAsJsonArray().size() != 2) {
            throw malformed("v3", boneKey, timeTicks, what + " must be [x, y]"
                    + ("out".equals(side) ? " or \"hold\"" : "") + ", found " + e);
        }
        JsonArray arr = e.getAsJsonArray();
        for (JsonElement component : arr) {
            // A numeric string such as "0.5" is rejected, even though getAsFloat would accept it.
            if (!(component.isJsonPrimitive() && component.getAsJsonPrimitive().isNumber())) {
                throw malformed("v3", boneKey, timeTicks, what + " must contain numbers, found " + e);
            }
        }
        float x = finite(arr.get(0).getAsFloat(), what + " x", boneKey, timeTicks);
        float y = finite(arr.get(1).getAsFloat(), what + " y", boneKey, timeTicks);
        // Only x is bounded. [0.25, 1.6] is accepted, since y may leave [0, 1].
        if (x < 0f || x > 1f) {
            throw malformed("v3", boneKey, timeTicks, what + " x must be within [0, 1], found " + x);
        }
        return new float[] {x, y};
    }

    /** Optional euler hint; NaN/Infinity or a non-triple is a malformed keyframe. */
    private static Vector3f readEulerHint(JsonObject kfObj, String boneKey, int timeTicks)
            throws AnimationFormatException {
        if (!kfObj.has("euler_hint")) return null;
        JsonElement e = kfObj.get("euler_hint");
        // Exactly three components; two or four fail.
        if (!e.isJsonArray() || e.getAsJsonArray().size() != 3) {
            throw malformed("v3", boneKey, timeTicks,
                    "\"euler_hint\" must be [pitch, yaw, roll], found " + e);
        }
        JsonArray arr = e.getAsJsonArray();
        return new Vector3f(
                finite(arr.get(0).getAsFloat(), "euler_hint pitch", boneKey, timeTicks),
                finite(arr.get(1).getAsFloat(), "euler_hint yaw", boneKey, timeTicks),
                finite(arr.get(2).getAsFloat(), "euler_hint roll", boneKey, timeTicks));
    }

    /** Reject NaN/Infinity. */
    private static float finite(float value, String what, String boneKey, int timeTicks)
            throws AnimationFormatException {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            throw malformed("v3", boneKey, timeTicks, what + " must be a finite number, found " + value);
        }
        return value;
    }

    /**
     * A v2 keyframe: pose only. Its easing is captured into {@code saved} rather
     * than turned into a handle here; the track is migrated once all its keyframes
     * are read — see {@link LegacyInterpolation#migrate}.
     */
    private static void parseOneV2Keyframe(BoneTrack track, JsonObject kfObj, String boneKey,
                                           Map<Keyframe, LegacyInterpolation.Saved> saved)
            throws AnimationFormatException {
        int timeTicks = kfObj.has("time_ticks") ? kfObj.get("time_ticks").getAsInt() : 0;
        float time = ticksToSeconds(timeTicks);

        Transform transform = readPose(kfObj, boneKey, timeTicks, "v2");

        // Interpolation stays null here until LegacyInterpolation.migrate runs over the whole
        // track.
        Keyframe kf = track.addOrUpdateKeyframe(time, transform, null);
        saved.put(kf, readSavedEasing(kfObj));
    }

    /**
     * The legacy easing fields. An absent easing name reads as {@code Linear},
     * absent control points as the defaults (0, 0) and (1, 1).
     */
    private static LegacyInterpolation.Saved readSavedEasing(JsonObject kfObj) {
        // Missing fields fall back to Linear with control points (0, 0) and (1, 1).
        String easing = kfObj.has("easing") ? kfObj.get("easing").getAsString() : "Linear";
        float p1x = 0f, p1y = 0f, p2x = 1f, p2y = 1f;
        if (kfObj.has("bezier") && kfObj.get("bezier").isJsonObject()) {
            JsonObject bz = kfObj.getAsJsonObject("bezier");
            p1x = bz.has("p1_x") ? bz.get("p1_x").getAsFloat() : 0f;
            p1y = bz.has("p1_y") ? bz.get("p1_y").getAsFloat() : 0f;
            p2x = bz.has("p2_x") ? bz.get("p2_x").getAsFloat() : 1f;
            p2y = bz.has("p2_y") ? bz.get("p2_y").getAsFloat() : 1f;
        }
        return new LegacyInterpolation.Saved(easing, p1x, p1y, p2x, p2y);
    }

    private static TimelineEvent parseVersionedEvent(JsonObject evObj, String format) throws AnimationFormatException {
        String evId = evObj.has("id") ? evObj.get("id").getAsString() : null;
        // A missing or unknown type becomes CUSTOM_FLAG, and properties are then checked against
        // CUSTOM_FLAG's schema.
        String typeStr = evObj.has("type") ? evObj.get("type").getAsString() : "CUSTOM_FLAG";
        TimelineEventType type;
        try {
            type = TimelineEventType.valueOf(typeStr);
        } catch (IllegalArgumentException e) {
            type = TimelineEventType.CUSTOM_FLAG;
        }
        int startTicks = evObj.has("start_time_ticks") ? evObj.get("start_time_ticks").getAsInt() : 0;
        // A missing end time gives a zero-length event at the start tick.
        int endTicks = evObj.has("end_time_ticks") ? evObj.get("end_time_ticks").getAsInt() : startTicks;
        String tag = evObj.has("tag") ? evObj.get("tag").getAsString() : "";

        TimelineEvent event = new TimelineEvent(evId, type, ticksToSeconds(startTicks), ticksToSeconds(endTicks), tag);
        if (evObj.has("properties") && evObj.get("properties").isJsonObject()) {
            JsonObject props = evObj.getAsJsonObject("properties");
            for (String pKey : props.keySet()) {
                String pVal = props.get(pKey).getAsString();
                validateTypedProperty(type, pKey, pVal, format);
                event.setProperty(pKey, pVal);
            }
        }
        // A foot contact must name which foot.
        if (type == TimelineEventType.FOOT_CONTACT) {
            // Checked after all properties are set, so their order in the file does not matter.
            String foot = event.getProperty("foot", null);
            if (foot == null || !TimelineEventType.FOOT_VALUES.contains(foot)) {
                throw new AnimationFormatException("Malformed " + format
                        + " event: FOOT_CONTACT needs \"foot\" set to \"left\" or \"right\", found "
                        + (foot == null ? "none" : "\"" + foot + "\""));
            }
        }
        return event;
    }

    /**
     * Enforce the typed-property schema on parse, so a FLOAT-typed value that is
     * not actually a number is a malformed file. Undeclared (and any STRING)
     * values are kept as opaque text.
     */
    private static void validateTypedProperty(TimelineEventType type, String key, String value, String format)
            throws AnimationFormatException {
        TimelineEventType.PropertyType expected = type.getPropertySchema().get(key);
        if (expected == null) return; // undeclared / opaque — allowed
        if (expected == TimelineEventType.PropertyType.FLOAT) {
            try {
                // Float.parseFloat also accepts forms such as " 1.5 ", "NaN", "Infinity" and "2f".
                Float.parseFloat(value);
            } catch (NumberFormatException e) {
                throw new AnimationFormatException("Malformed " + format + " event property: "
                        + type.name() + "." + key + " is declared FLOAT but value \"" + value + "\" does not parse as a float");
            }
        }
    }

    /** Legacy: {@code format_version: 1}, with times in seconds. */
    private static AnimationClip parseV1Legacy(JsonObject root) {
        // v1 has no hash and no required fields. Missing values default to "unnamed", 3.0 s and 20
        // fps.
        String id = root.has("id") ? root.get("id").getAsString() : "unnamed";
        String name = root.has("name") ? root.get("name").getAsString() : "Unnamed Animation";
        float duration = root.has("duration") ? root.get("duration").getAsFloat() : 3.0f;
        float fps = root.has("fps") ? root.get("fps").getAsFloat() : 20.0f;
        boolean loop = root.has("loop") && root.get("loop").getAsBoolean();

        AnimationClip clip = new AnimationClip(id, name, duration, fps, loop);

        if (root.has("tracks") && root.get("tracks").isJsonObject()) {
            JsonObject tracksObj = root.getAsJsonObject("tracks");
            for (String key : tracksObj.keySet()) {
                try {
                    BoneType boneType = BoneType.valueOf(key);
                    BoneTrack track = clip.getTrack(boneType);
                    // The catch covers the whole body, so an IllegalArgumentException while
                    // reading a track drops only that track.
                    parseV1Keyframes(track, tracksObj.getAsJsonArray(key));
                } catch (IllegalArgumentException ignored) { }
            }
        }

        if (root.has("events") && root.get("events").isJsonArray()) {
            for (JsonElement evElem : root.getAsJsonArray("events")) {
                if (!evElem.isJsonObject()) continue;
                // v1 events get no typed-property check and no FOOT_CONTACT check.
                clip.addEvent(parseV1Event(evElem.getAsJsonObject()));
            }
        }

        return clip;
    }

    /**
     * v1 keyframes, with times in seconds and rotation as pitch/yaw/roll degrees.
     * They carry the same easing fields v2 does, so they pass through the same
     * track migration.
     */
    private static void parseV1Keyframes(BoneTrack track, JsonArray kfArray) {
        Map<Keyframe, LegacyInterpolation.Saved> saved = new IdentityHashMap<>();
        for (JsonElement kfElem : kfArray) {
            if (!kfElem.isJsonObject()) continue;
            JsonObject kfObj = kfElem.getAsJsonObject();

            // v1 times are seconds and are used as read, with no rounding to ticks.
            float time = kfObj.has("time") ? kfObj.get("time").getAsFloat() : 0f;

            Transform transform = new Transform();
            if (kfObj.has("position") && kfObj.get("position").isJsonObject()) {
                JsonObject pos = kfObj.getAsJsonObject("position");
                transform.position.x = pos.has("x") ? pos.get("x").getAsFloat() : 0f;
                transform.position.y = pos.has("y") ? pos.get("y").getAsFloat() : 0f;
                transform.position.z = pos.has("z") ? pos.get("z").getAsFloat() : 0f;
            }
            if (kfObj.has("rotation") && kfObj.get("rotation").isJsonObject()) {
                JsonObject rot = kfObj.getAsJsonObject("rotation");
                float pitch = rot.has("pitch") ? rot.get("pitch").getAsFloat() : 0f;
                float yaw = rot.has("yaw") ? rot.get("yaw").getAsFloat() : 0f;
                float roll = rot.has("roll") ? rot.get("roll").getAsFloat() : 0f;
                // v1 stores rotation as pitch, yaw and roll in degrees. A missing rotation object
                // leaves the Transform's default rotation.
                transform.setRotationDegrees(pitch, yaw, roll);
            }

            Keyframe kf = track.addOrUpdateKeyframe(time, transform, null);
            saved.put(kf, readSavedEasing(kfObj));
        }
        LegacyInterpolation.migrate(track, saved);
    }

    private static TimelineEvent parseV1Event(JsonObject evObj) {
        String evId = evObj.has("id") ? evObj.get("id").getAsString() : null;
        String typeStr = evObj.has("type") ? evObj.get("type").getAsString() : "CUSTOM_FLAG";
        TimelineEventType type;
        try {
            type = TimelineEventType.valueOf(typeStr);
        } catch (IllegalArgumentException e) {
            type = TimelineEventType.CUSTOM_FLAG;
        }
        float startTime = evObj.has("start_time") ? evObj.get("start_time").getAsFloat() : 0f;
        float endTime = evObj.has("end_time") ? evObj.get("end_time").getAsFloat() : startTime;
        String tag = evObj.has("tag") ? evObj.get("tag").getAsString() : "";

        TimelineEvent event = new TimelineEvent(evId, type, startTime, endTime, tag);
        if (evObj.has("properties") && evObj.get("properties").isJsonObject()) {
            JsonObject props = evObj.getAsJsonObject("properties");
            for (String pKey : props.keySet()) {
                event.setProperty(pKey, props.get(pKey).getAsString());
            }
        }
        return event;
    }

    // --- File I/O ---

    /**
     * Save atomically: write to a sibling temp file, force it to disk, then
     * replace the target in one move, so an interrupted save does not leave a
     * half-written target.
     */
    public static void saveToFile(AnimationClip clip, File file) throws IOException {
        // Pretty printing changes only whitespace; the hash is unaffected because it is taken over
        // the canonical form.
        writeAtomically(file.toPath(), GSON.toJson(toJson(clip)), AnimationSerializer::replace);
    }

    /** Moves the finished temp file onto the target. */
    @FunctionalInterface
    public interface Replace {
        void replace(Path source, Path destination) throws IOException;
    }

    public static void writeAtomically(Path target, String content, Replace replace)
            throws IOException {
        Path dir = target.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        // The temp file sits in the target's own directory, so the move stays on one filesystem,
        // as an atomic move requires. For example, walk.json uses walk.json.tmp, and an existing
        // file of that name is overwritten.
        Path temp = dir.resolve(target.getFileName() + ".tmp");
        try {
            Files.writeString(temp, content, StandardCharsets.UTF_8);
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                channel.force(true); // durable before the rename makes it visible
            }
            // Replacing is the last step, so the target is touched only after the temp file is
            // complete and forced to disk.
            replace.replace(temp, target);
        } catch (IOException | RuntimeException e) {
            // On any failure the temp file is removed and the exception is rethrown.
            Files.deleteIfExists(temp);
            throw e;
        }
    }

    private static void replace(Path temp, Path target) throws IOException {
        try {
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // The fallback still replaces the target, but not atomically.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static AnimationClip loadFromFile(File file) throws IOException {
        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            // A top-level value that is not an object, or malformed JSON, fails with a Gson
            // runtime exception rather than an AnimationFormatException.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            return fromJson(root);
        }
    }
}
