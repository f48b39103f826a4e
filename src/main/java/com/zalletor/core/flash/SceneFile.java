/*
 * Converts a scene between JSON text and this object. `toJson` builds a Gson tree from the public
 * fields and pretty-prints it. `parse` checks a string part by part and fills a new `SceneFile`,
 * stopping at the first fault with an `IllegalArgumentException` whose message names where it is,
 * such as "actor 2, path key 1". The private checked-read helpers carry most of the presence and
 * type checks, and each takes that location for its message. Path keys and shakes are sorted by
 * tick when read, and shakes again when written, so tick order holds whichever side filled the
 * lists. `clipSeconds` and `sceneTick` convert between scene ticks and clip seconds at 20 ticks
 * per second.
 */
package com.zalletor.core.flash;

import com.zalletor.core.camera.CameraShake;
import com.zalletor.core.camera.CameraTrack;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The {@code .arcscene.json} file: the recording it plays, its actors with their clips and
 * optional paths, the props added, the entities hidden, an optional camera track and the
 * camera shakes, at given ticks.
 *
 * <p>A scene file is read strictly: every fault is reported with the part it was found in.
 * Each actor names the clip it plays, starts it at {@code start_tick}, and loops it when
 * {@code loop} is true; where its path has keys it moves between them by their easing.
 */
public final class SceneFile {

    /**
     * Written into every saved scene; parse accepts only this exact value and rejects any other,
     * higher or lower.
     */
    public static final int SCHEMA_VERSION = 1;
    public static final String EXTENSION = ".arcscene.json";

    /**
     * Pretty printing makes saved scenes multi-line, and with HTML escaping off, characters such
     * as < and = in names are written as they are, not as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * On read, head_yaw may be left out and then takes the body yaw, so a prop read without it
     * faces one way.
     */
    public static final class Prop {
        public String type;
        public double x, y, z;
        public float yaw, headYaw;
    }

    /**
     * The id and profile defaults only hold for actors built in code; parse requires both fields.
     * Likewise loop starts true here but parse sets it false when the field is absent.
     */
    public static final class Actor {
        public String id = "character";
        public String profile = "recorded";
        public double x, y, z;
        public float yaw;
        public String clip;
        public int startTick;
        public boolean loop = true;
        /** Path keys sorted by tick. Empty = the actor stays in place. */
        public final List<ScenePath.Key> path = new ArrayList<>();
    }

    /**
     * Must be a file-safe name on read; parse rejects an id that FlashHeader.fileSafe would
     * change.
     */
    public String id;
    public String name;
    /**
     * The hash may be null: parse leaves it null when absent or JSON null.
     */
    public String recordingFile;
    public String recordingHash;
    /**
     * Parse rejects negative lengths; zero is accepted.
     */
    public int lengthTicks;
    /**
     * UUID strings in the order first added; duplicates collapse to one entry, and parse stores
     * each string as written, not in a normalized form.
     */
    public final Set<String> hidden = new LinkedHashSet<>();
    public final List<Actor> actors = new ArrayList<>();
    public final List<Prop> props = new ArrayList<>();
    /** The virtual camera, in world space; null when the scene has none. */
    public CameraTrack cameraTrack;
    /** Camera shakes the scene plays, in scene ticks, sorted by {@code tick}. */
    public final List<CameraShake.Shake> shakes = new ArrayList<>();

    /** The {@code type} of a camera shake event. */
    public static final String CAMERA_SHAKE = "CAMERA_SHAKE";
    /** The longest shake duration accepted, in ticks. */
    public static final int MAX_SHAKE_TICKS = 200;
    /** The highest shake frequency accepted, in Hz. */
    public static final float MAX_SHAKE_FREQUENCY = 60f;

    // === the clip a take plays ========================================================

    /**
     * The seconds into a clip {@code clipDuration} seconds long that an actor starting at scene
     * tick {@code startTick} has reached at {@code sceneTicks}: wrapped when looping, held at the
     * end otherwise, and 0 before the start or for a clip with no length.
     */
    public static float clipSeconds(int startTick, double sceneTicks, float clipDuration, boolean loop) {
        // Ticks since the actor started, in seconds: for startTick 40 and sceneTicks 100, t is 60
        // / 20 = 3.0.
        double t = (sceneTicks - startTick) / 20.0;
        // Covers the instant of the start itself (t is 0) as well as earlier ticks, and keeps the
        // modulus below from running on a zero-length clip.
        if (t <= 0.0 || clipDuration <= 0f) return 0f;
        // With a 2-second clip and t = 3.0, looping gives 3.0 % 2 = 1.0 and not looping holds at
        // min(3.0, 2) = 2.0.
        return loop ? (float) (t % clipDuration) : (float) Math.min(t, clipDuration);
    }

    /** The scene tick a moment of the clip sits at, rounded to the nearest tick. */
    public static int sceneTick(int startTick, float clipSeconds) {
        // The inverse of clipSeconds, without wrapping: startTick 40 and 1.26 seconds give 40 +
        // round(25.2) = 65.
        return startTick + Math.round(clipSeconds * 20f);
    }

    // === save ========================================================================

    public String toJson() {
        JsonObject o = new JsonObject();
        // Written first so parse can reject a scene of another schema before reading anything
        // else.
        o.addProperty("schema_version", SCHEMA_VERSION);
        o.addProperty("id", id);
        o.addProperty("name", name);
        JsonObject recording = new JsonObject();
        recording.addProperty("file", recordingFile);
        recording.addProperty("hash", recordingHash);
        o.add("recording", recording);
        o.addProperty("length_ticks", lengthTicks);
        JsonArray hiddenArray = new JsonArray();
        // Kept in the set's insertion order, so a read and re-write keeps the file's order.
        hidden.forEach(hiddenArray::add);
        o.add("hidden", hiddenArray);
        JsonArray actorArray = new JsonArray();
        for (Actor a : actors) {
            JsonObject actor = new JsonObject();
            actor.addProperty("id", a.id);
            actor.addProperty("profile", a.profile);
            // Position is the three-number array that position() requires on read; path keys and
            // props use the same shape.
            actor.add("pos", xyz(a.x, a.y, a.z));
            actor.addProperty("yaw", a.yaw);
            actor.addProperty("clip", a.clip);
            actor.addProperty("start_tick", a.startTick);
            // Always written, so an actor whose loop is true keeps it after a round trip even
            // though parse treats an absent loop as false.
            actor.addProperty("loop", a.loop);
            // The path is written only when the actor has keys at all.
            if (!a.path.isEmpty()) {
                JsonArray keys = new JsonArray();
                for (ScenePath.Key k : a.path) {
                    JsonObject ko = new JsonObject();
                    ko.addProperty("tick", k.tick());
                    ko.add("pos", xyz(k.x(), k.y(), k.z()));
                    ko.addProperty("yaw", k.yaw());
                    ko.addProperty("easing", k.easing());
                    keys.add(ko);
                }
                actor.add("path", keys);
            }
            actorArray.add(actor);
        }
        o.add("actors", actorArray);
        JsonArray propArray = new JsonArray();
        for (Prop p : props) {
            JsonObject prop = new JsonObject();
            prop.addProperty("type", p.type);
            prop.add("pos", xyz(p.x, p.y, p.z));
            prop.addProperty("yaw", p.yaw);
            prop.addProperty("head_yaw", p.headYaw);
            propArray.add(prop);
        }
        o.add("props", propArray);
        // The camera is written only when it has content.
        if (cameraTrack != null && !cameraTrack.isEmpty()) o.add("camera_track", cameraTrack.toJson());

        // The events: each shake is an event with its type and parameters, sorted by tick.
        JsonArray eventArray = new JsonArray();
        // Sorting a copy leaves the shakes list in whatever order callers gave it; the sort is
        // stable, so shakes at the same tick stay in list order.
        List<CameraShake.Shake> inOrder = new ArrayList<>(shakes);
        inOrder.sort(java.util.Comparator.comparingInt(CameraShake.Shake::tick));
        for (CameraShake.Shake s : inOrder) {
            JsonObject event = new JsonObject();
            event.addProperty("type", CAMERA_SHAKE);
            event.addProperty("tick", s.tick());
            event.addProperty("strength", s.strength());
            event.addProperty("duration", s.durationTicks());
            event.addProperty("frequency", s.frequency());
            eventArray.add(event);
        }
        o.add("events", eventArray);
        return GSON.toJson(o);
    }

    /**
     * Builds the [x, y, z] array used for every position written.
     */
    private static JsonArray xyz(double x, double y, double z) {
        JsonArray a = new JsonArray();
        a.add(x);
        a.add(y);
        a.add(z);
        return a;
    }

    // === read ========================================================================

    public static SceneFile parse(String json) {
        JsonObject o;
        try {
            // Both a syntax error and a non-object top level end as IllegalArgumentException, so
            // callers need catch only one type.
            JsonElement el = JsonParser.parseString(json);
            if (!el.isJsonObject()) throw new IllegalArgumentException("a scene is a JSON object");
            o = el.getAsJsonObject();
        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException("not JSON: " + e.getMessage(), e);
        }
        // The version is checked before any other field, so a scene of another schema gets the
        // version message, not a fault about a renamed field.
        int version = integer(o, "schema_version", "the scene");
        if (version != SCHEMA_VERSION) {
            throw new IllegalArgumentException("\"schema_version\" " + version + ": this Arc reads scene schema "
                    + SCHEMA_VERSION);
        }
        SceneFile scene = new SceneFile();
        scene.id = string(o, "id", "the scene");
        // Compares the id with its file-safe form, so any id that fileSafe would change is refused
        // rather than silently renamed.
        if (!scene.id.equals(FlashHeader.fileSafe(scene.id))) {
            throw new IllegalArgumentException("\"id\" \"" + scene.id + "\" is not a file-safe name");
        }
        // Name is optional: absent or null falls back to the id, but a present name that is blank
        // or not a string still throws through string().
        scene.name = o.has("name") && !o.get("name").isJsonNull() ? string(o, "name", "the scene") : scene.id;

        JsonObject recording = object(o, "recording", "the scene");
        scene.recordingFile = string(recording, "file", "\"recording\"");
        // The hash is optional in the same way as name; absent or null leaves it null.
        scene.recordingHash = recording.has("hash") && !recording.get("hash").isJsonNull()
                ? string(recording, "hash", "\"recording\"") : null;

        // integer() rejects fractions such as 100.5, and this check rejects negatives; zero is
        // allowed.
        scene.lengthTicks = integer(o, "length_ticks", "the scene");
        if (scene.lengthTicks < 0) {
            throw new IllegalArgumentException("\"length_ticks\" is " + scene.lengthTicks + ", not 0 or more");
        }

        // array() turns an absent or null list into an empty one, so hidden, actors, props and
        // events are all optional.
        for (JsonElement h : array(o, "hidden", "the scene")) {
            String uuid = h.getAsString();
            try {
                // Only checks that the string parses as a UUID; the value parsed is discarded and
                // the text itself is stored.
                UUID.fromString(uuid);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("\"hidden\": \"" + uuid + "\" is not a UUID");
            }
            scene.hidden.add(uuid);
        }

        // Ids seen so far; Set.add returns false on the second use of an id, which is the
        // duplicate test below.
        Set<String> ids = new HashSet<>();
        int n = 0;
        for (JsonElement element : array(o, "actors", "the scene")) {
            // Counts from 1, so messages read "actor 1" for the first element.
            String where = "actor " + (++n);
            JsonObject a = element.getAsJsonObject();
            Actor actor = new Actor();
            actor.id = string(a, "id", where);
            if (!ids.add(actor.id)) {
                throw new IllegalArgumentException(where + ": the id \"" + actor.id + "\" is used twice");
            }
            actor.profile = string(a, "profile", where);
            double[] pos = position(a, where);
            actor.x = pos[0];
            actor.y = pos[1];
            actor.z = pos[2];
            actor.yaw = (float) number(a, "yaw", where);
            actor.clip = field(a, "clip", where).getAsString(); // empty: without motion
            actor.startTick = integer(a, "start_tick", where);
            if (actor.startTick < 0) {
                throw new IllegalArgumentException(where + ": \"start_tick\" is " + actor.startTick + ", not 0 or more");
            }
            // Only a present true loops; an absent loop reads as false.
            actor.loop = a.has("loop") && a.get("loop").getAsBoolean();
            // Path keys: absent = the actor stays in place.
            if (a.has("path")) {
                int k = 0;
                for (JsonElement ke : array(a, "path", where)) {
                    String keyWhere = where + ", path key " + (++k);
                    JsonObject ko = ke.getAsJsonObject();
                    double[] kp = position(ko, keyWhere);
                    // The easing name is kept as written; ScenePath.ease treats any name it does
                    // not know like Smooth.
                    String easing = ko.has("easing") ? ko.get("easing").getAsString() : ScenePath.DEFAULT_EASING;
                    actor.path.add(new ScenePath.Key(integer(ko, "tick", keyWhere), kp[0], kp[1], kp[2],
                            (float) number(ko, "yaw", keyWhere), easing));
                }
                // Keys may appear in any order in the file; the stable sort keeps keys with equal
                // ticks in file order, and key ticks are not range-checked.
                actor.path.sort(java.util.Comparator.comparingInt(ScenePath.Key::tick));
            }
            scene.actors.add(actor);
        }

        n = 0;
        for (JsonElement element : array(o, "props", "the scene")) {
            String where = "prop " + (++n);
            JsonObject p = element.getAsJsonObject();
            Prop prop = new Prop();
            prop.type = string(p, "type", where);
            // Requires a lowercase namespace and path around one colon, e.g. minecraft:zombie or
            // mod.x:mobs/big; uppercase or a missing colon throws.
            if (!prop.type.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException(where + ": \"type\" \"" + prop.type
                        + "\" is not an entity id like minecraft:zombie");
            }
            double[] pos = position(p, where);
            prop.x = pos[0];
            prop.y = pos[1];
            prop.z = pos[2];
            prop.yaw = (float) number(p, "yaw", where);
            prop.headYaw = p.has("head_yaw") ? (float) number(p, "head_yaw", where) : prop.yaw;
            scene.props.add(prop);
        }

        // The camera: absent means the scene has none; an empty track counts as none.
        JsonElement camera = o.get("camera_track");
        if (camera != null && !camera.isJsonNull()) {
            CameraTrack track = CameraTrack.fromJson(camera, CameraTrack.Space.WORLD, "camera_track");
            // An empty track counts as none, matching toJson, which writes only non-empty tracks,
            // so a round trip keeps null.
            scene.cameraTrack = track.isEmpty() ? null : track;
        }

        // The events: each must be a camera shake; any other kind is rejected.
        n = 0;
        for (JsonElement element : array(o, "events", "the scene")) {
            String where = "event " + (++n);
            // Checked here because shake() reads fields from an object.
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException(where + " is an object");
            }
            scene.shakes.add(shake(element.getAsJsonObject(), where));
        }
        // Events may come in any order; this stable sort puts them in tick order, keeping file
        // order for equal ticks.
        scene.shakes.sort(java.util.Comparator.comparingInt(CameraShake.Shake::tick));
        return scene;
    }

    /** Reads one camera shake from a scene's events, with defaults for missing parameters. */
    private static CameraShake.Shake shake(JsonObject event, String where) {
        String type = string(event, "type", where);
        if (!CAMERA_SHAKE.equals(type)) {
            throw new IllegalArgumentException(where + ": \"type\" \"" + type
                    + "\" is not an event a scene holds; it holds " + CAMERA_SHAKE);
        }
        int tick = integer(event, "tick", where);
        if (tick < 0) {
            throw new IllegalArgumentException(where + ": \"tick\" is " + tick + ", not 0 or more");
        }
        // Each parameter is optional and takes its CameraShake default when absent, but a present
        // value is range-checked like any other.
        double strength = event.has("strength") ? number(event, "strength", where) : CameraShake.DEFAULT_STRENGTH;
        if (strength < 0.0 || strength > 1.0) {
            throw new IllegalArgumentException(where + ": \"strength\" is " + strength + ", not 0 to 1");
        }
        double duration = event.has("duration") ? number(event, "duration", where) : CameraShake.DEFAULT_DURATION_TICKS;
        // Duration must be above 0 and at most 200: 0 is rejected, 200 accepted, 200.5 rejected;
        // it need not be whole.
        if (duration <= 0.0 || duration > MAX_SHAKE_TICKS) {
            throw new IllegalArgumentException(where + ": \"duration\" is " + duration
                    + " ticks, not more than 0 and at most " + MAX_SHAKE_TICKS);
        }
        double frequency = event.has("frequency") ? number(event, "frequency", where) : CameraShake.DEFAULT_FREQUENCY;
        if (frequency <= 0.0 || frequency > MAX_SHAKE_FREQUENCY) {
            throw new IllegalArgumentException(where + ": \"frequency\" is " + frequency + " Hz, not more than 0"
                    + " and at most " + MAX_SHAKE_FREQUENCY);
        }
        // Parameters are checked as doubles, then narrowed to float for the shake.
        return new CameraShake.Shake(tick, (float) strength, (float) duration, (float) frequency);
    }

    // === checked reads ===============================================================

    private static JsonElement field(JsonObject o, String name, String where) {
        // A missing field and an explicit JSON null are treated alike as absent.
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) throw new IllegalArgumentException(where + " needs \"" + name + "\"");
        return e;
    }

    private static String string(JsonObject o, String name, String where) {
        JsonElement e = field(o, name, where);
        // Rejects numbers, booleans, objects, arrays, empty strings and strings of only
        // whitespace.
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString() || e.getAsString().isBlank()) {
            throw new IllegalArgumentException(where + ": \"" + name + "\" is a non-empty string");
        }
        return e.getAsString();
    }

    private static double number(JsonObject o, String name, String where) {
        JsonElement e = field(o, name, where);
        // A numeric string such as "3" is rejected, and a number too large for a double turns
        // infinite and fails the finite check.
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber() || !Double.isFinite(e.getAsDouble())) {
            throw new IllegalArgumentException(where + ": \"" + name + "\" is a number");
        }
        return e.getAsDouble();
    }

    private static int integer(JsonObject o, String name, String where) {
        double d = number(o, name, where);
        // Whole-valued numbers pass even when written with a fraction part: 3.0 is accepted, 3.5
        // rejected.
        if (d != Math.rint(d)) {
            throw new IllegalArgumentException(where + ": \"" + name + "\" is a whole number");
        }
        // The Java narrowing cast clamps values beyond the int range to Integer.MAX_VALUE or
        // Integer.MIN_VALUE.
        return (int) d;
    }

    private static JsonObject object(JsonObject o, String name, String where) {
        JsonElement e = field(o, name, where);
        if (!e.isJsonObject()) throw new IllegalArgumentException(where + ": \"" + name + "\" is an object");
        return e.getAsJsonObject();
    }

    private static JsonArray array(JsonObject o, String name, String where) {
        JsonElement e = o.get(name);
        // Unlike field(), absence is not a fault here: the caller gets an empty array to iterate.
        if (e == null || e.isJsonNull()) return new JsonArray();
        if (!e.isJsonArray()) throw new IllegalArgumentException(where + ": \"" + name + "\" is a list");
        return e.getAsJsonArray();
    }

    private static double[] position(JsonObject o, String where) {
        JsonElement e = field(o, "pos", where);
        // Exactly three elements; two or four both fail.
        if (!e.isJsonArray() || e.getAsJsonArray().size() != 3) {
            throw new IllegalArgumentException(where + ": \"pos\" is [x, y, z]");
        }
        double[] p = new double[3];
        for (int i = 0; i < 3; i++) {
            JsonElement c = e.getAsJsonArray().get(i);
            // Each coordinate must be a finite number; strings and nested values are rejected.
            if (!c.isJsonPrimitive() || !c.getAsJsonPrimitive().isNumber() || !Double.isFinite(c.getAsDouble())) {
                throw new IllegalArgumentException(where + ": \"pos\" is [x, y, z], three numbers");
            }
            p[i] = c.getAsDouble();
        }
        return p;
    }
}
