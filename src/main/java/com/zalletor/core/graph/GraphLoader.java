/*
 * Turns a graph's JSON into an AnimationGraph built from unmodifiable collections, failing with an
 * AnimationFormatException whose message names the place at fault. load reads a UTF-8 file and
 * hands the tree to parse. parse works in a fixed order: schema version and id, every parameter,
 * every state, the entry, the transitions, and last a check that each state other than the entry
 * is the target of some transition. The order matters because later sections are checked against
 * earlier ones: blends, rates and conditions look up parameter types, and transitions look up
 * state names. Clip names are resolved at once through the caller's lookup, while role ids are
 * only checked for form and kept as strings.
 */
package com.zalletor.core.graph;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.BlendStyle;
import com.zalletor.core.animation.TimelineEventType;
import com.zalletor.core.baseline.RoleRegistry;
import com.zalletor.core.serialization.AnimationFormatException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Builds an {@link AnimationGraph} from its JSON. A graph refers to clips only
 * by name, so loading resolves those names through a lookup the caller supplies.
 *
 * <p>
 * The parser reports precisely rather than crashing: a missing state, a
 * transition that names one, a state nothing can reach, or a condition on a
 * parameter that does not exist is all caught here, with the transition it is
 * in, before any of it runs.
 */
public final class GraphLoader {

    /** The only schema version a graph may declare. */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Parameter names are a letter or underscore followed by letters, digits or underscores, so
     * "speed_2" and "_x" pass while "2speed" and "run-speed" fail.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private GraphLoader() {
    }

    /**
     * Loads a graph from {@code file}.
     *
     * @throws IOException              if the file cannot be read
     * @throws AnimationFormatException if it is not a graph, or does not make one
     */
    public static AnimationGraph load(File file, Function<String, AnimationClip> clips) throws IOException {
        // Try-with-resources closes the reader on every path; an IOException from opening or
        // closing the file passes on as it is, not as a format error.
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            JsonElement root;
            try {
                // Gson reports bad input with unchecked exceptions, so any runtime failure from
                // the parser becomes a format error that names the file.
                root = JsonParser.parseReader(reader);
            } catch (RuntimeException e) {
                throw new AnimationFormatException(file.getName() + " is not valid JSON: " + e.getMessage());
            }
            return parse(root, clips);
        }
    }

    /** Parses a graph from its element, resolving clip names through {@code clips}. */
    public static AnimationGraph parse(JsonElement rootElement, Function<String, AnimationClip> clips)
            throws AnimationFormatException {
        // Checked here as well, because parse is public and may be handed null or a non-object
        // element directly.
        if (rootElement == null || !rootElement.isJsonObject()) {
            throw new AnimationFormatException("a graph must be a JSON object");
        }
        JsonObject root = rootElement.getAsJsonObject();

        // isInt accepts any number with no fraction, so 1 and 1.0 both pass; 1.5, 2, a string or a
        // missing key all fail with the same message.
        if (!root.has("schema_version") || !isInt(root.get("schema_version")) || root.get("schema_version").getAsInt() != SCHEMA_VERSION) {
            throw new AnimationFormatException("a graph needs \"schema_version\": " + SCHEMA_VERSION);
        }

        // The id must be a non-blank string; string() rejects numbers, booleans, "" and whitespace
        // alike.
        String id = string(root, "id", "the graph");

        // Parameters first: conditions and samples may name any of them, so the
        // whole set is read - and checked - before anything that uses it.
        Map<String, AnimationGraph.Parameter> parameters = new LinkedHashMap<>();
        // With no "parameters" the map stays empty, and any later blend, rate or condition that
        // names a parameter is then rejected.
        if (root.has("parameters")) {
            JsonObject params = object(root.get("parameters"), "\"parameters\"");
            // Keys come in file order, which the LinkedHashMap keeps, so the built graph lists
            // parameters as the file does.
            for (String name : params.keySet()) {
                String where = "parameter \"" + name + "\"";
                if (!NAME.matcher(name).matches()) {
                    throw new AnimationFormatException(where + ": a name is letters, digits and _, not starting with a digit");
                }
                JsonObject p = object(params.get(name), where);
                // named matches exactly and case-sensitively, so "int" or "Float" give null and
                // fail below.
                ParamType type = ParamType.named(string(p, "type", where));
                if (type == null) {
                    throw new AnimationFormatException(where + ": \"type\" must be float, bool or trigger");
                }
                // Every default is held as a double: a float as written, a bool as 1.0 for true
                // and 0.0 for false, and an omitted one as 0.0.
                double def = 0.0;
                if (p.has("default")) {
                    JsonElement d = p.get("default");
                    // A trigger matches neither branch, so any "default" on it falls to the error
                    // with the extra note; {"type":"float","default":true} also fails, since the
                    // value's kind must match the type.
                    if (type == ParamType.FLOAT && isNumber(d)) {
                        def = d.getAsDouble();
                    } else if (type == ParamType.BOOL && d.isJsonPrimitive() && d.getAsJsonPrimitive().isBoolean()) {
                        def = d.getAsBoolean() ? 1.0 : 0.0;
                    } else {
                        throw new AnimationFormatException(where + ": \"default\" must be a " + type.jsonName
                                + (type == ParamType.TRIGGER ? " - a trigger has no default" : ""));
                    }
                }
                int buffer = 1;
                // For example, 3 on a trigger passes, while 0, 2.5, or any value on a float or
                // bool parameter fail. Without the key the buffer stays 1.
                if (p.has("buffer_ticks")) {
                    // Only a trigger may be buffered.
                    if (type != ParamType.TRIGGER || !isInt(p.get("buffer_ticks")) || p.get("buffer_ticks").getAsInt() < 1) {
                        throw new AnimationFormatException(where + ": \"buffer_ticks\" is a whole number of ticks, 1 or more, on a trigger");
                    }
                    buffer = p.get("buffer_ticks").getAsInt();
                }
                parameters.put(name, new AnimationGraph.Parameter(name, type, def, buffer));
            }
        }
        // A name-to-type view of the parameters, which is all Condition.parse and floatParam use
        // to check what a name refers to.
        Map<String, ParamType> types = new LinkedHashMap<>();
        parameters.forEach((paramName, param) -> types.put(paramName, param.type()));

        // States. Transitions are read after all of them, so a transition may
        // name one that appears later in the file.
        if (!root.has("states")) {
            throw new AnimationFormatException("a graph needs \"states\"");
        }
        JsonObject statesObj = object(root.get("states"), "\"states\"");
        // An empty "states" object fails here, before the entry check could fail on it less
        // clearly.
        if (statesObj.size() == 0) {
            throw new AnimationFormatException("a graph needs at least one state");
        }

        Map<String, AnimationGraph.State> states = new LinkedHashMap<>();
        for (String name : statesObj.keySet()) {
            String where = "state \"" + name + "\"";
            // "*" is kept for transitions, where "from": "*" stands for any state.
            if (name.equals("*")) {
                throw new AnimationFormatException("\"*\" means any state, and cannot name one");
            }
            JsonObject s = object(statesObj.get(name), where);
            // clip and role count as a single choice, so points is 1 only when exactly one kind is
            // given; clip plus blend gives 2, and an empty state gives 0.
            boolean hasClip = s.has("clip") || s.has("role");
            int points = (hasClip ? 1 : 0) + (s.has("blend") ? 1 : 0) + (s.has("blend2d") ? 1 : 0);
            // clip and role together still give points 1, so that pair needs the second test; &&
            // binds tighter than ||, so this reads as points != 1 or (clip and role).
            if (points != 1 || s.has("clip") && s.has("role")) {
                throw new AnimationFormatException(where + " needs exactly one of \"clip\", \"role\", \"blend\" and \"blend2d\"");
            }

            AnimationClip clip = null;
            String role = null;
            AnimationGraph.BlendSpace blend = null;
            AnimationGraph.BlendSpace2D blend2d = null;
            // Exactly one of the four keys is present by now, so the final else is the "blend"
            // case.
            if (s.has("blend2d")) {
                blend2d = blend2d(object(s.get("blend2d"), where + " \"blend2d\""), clips, types, where + " \"blend2d\"");
            } else if (s.has("role")) {
                // A role is kept by its id rather than resolved to a clip here.
                role = role(s, where);
            } else if (s.has("clip")) {
                // The clip is looked up now; a lookup that returns null fails the load with the
                // clip's name.
                clip = clip(string(s, "clip", where), clips, where);
            } else {
                JsonObject b = object(s.get("blend"), where + " \"blend\"");
                // "by" must name a parameter declared as float; a bool, a trigger or an unknown
                // name all fail in floatParam.
                String by = floatParam(string(b, "by", where + " \"blend\""), types, where + " \"blend\"");
                if (!b.has("clips") || !b.get("clips").isJsonArray()) {
                    throw new AnimationFormatException(where + " \"blend\" needs a \"clips\" list");
                }
                JsonArray list = b.getAsJsonArray("clips");
                // Lists of zero or one entry fail; two is the fewest accepted.
                if (list.size() < 2) {
                    throw new AnimationFormatException(where + " \"blend\" needs at least two clips");
                }
                List<AnimationGraph.Sample> samples = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    String sw = where + " blend clip " + (i + 1);
                    JsonObject c = object(list.get(i), sw);
                    // Like a plain state, a sub-clip names a clip or a role.
                    String sr = c.has("role") ? role(c, sw) : null;
                    // With a role the clip stays null; with neither key, string() fails asking for
                    // "clip"; with both keys, role() fails first.
                    AnimationClip sc = sr != null ? null : clip(string(c, "clip", sw), clips, sw);
                    if (!c.has("at") || !isNumber(c.get("at"))) {
                        throw new AnimationFormatException(sw + " needs \"at\", a number");
                    }
                    float at = c.get("at").getAsFloat();
                    // "at" must rise strictly: 0, 0.5, 1 passes, but 0, 0.5, 0.5 fails at clip 3.
                    // Values are compared as floats after conversion.
                    if (!samples.isEmpty() && at <= samples.get(samples.size() - 1).at()) {
                        throw new AnimationFormatException(sw + ": \"at\" values must rise from one clip to the next");
                    }
                    samples.add(new AnimationGraph.Sample(sc, at, phase(c, sw), sr));
                }
                blend = new AnimationGraph.BlendSpace(by, List.copyOf(samples));
            }

            // loop defaults to true, so a state must write "loop": false to stop looping; a
            // non-boolean value fails in bool().
            boolean loop = !s.has("loop") || bool(s.get("loop"), where + " \"loop\"");
            // A blend or blend2d state may therefore omit "loop" or write true, but false fails.
            if ((blend != null || blend2d != null) && !loop) {
                throw new AnimationFormatException(where + ": a blend space always loops");
            }

            // Without "rate" a state gets Rate.ONE. A given rate takes one of three forms: the
            // string "match", a positive number, or an object naming a float parameter.
            AnimationGraph.Rate rate = AnimationGraph.Rate.ONE;
            if (s.has("rate")) {
                JsonElement r = s.get("rate");
                // "match" is only accepted on a blend or blend2d state; any other string falls
                // through to the object branch and fails there as not an object.
                if (r.isJsonPrimitive() && r.getAsJsonPrimitive().isString() && "match".equals(r.getAsString())) {
                    if (blend == null && blend2d == null) {
                        throw new AnimationFormatException(where + ": \"rate\": \"match\" needs a blend space, whose clips' speeds it matches");
                    }
                    rate = AnimationGraph.Rate.MATCH;
                } else if (isNumber(r)) {
                    if (r.getAsDouble() <= 0.0) {
                        throw new AnimationFormatException(where + ": \"rate\" must be more than 0");
                    }
                    // A fixed rate: "rate": 1.5 becomes Rate(1.5, null, 1.0, 0.0, 10.0), with no
                    // parameter and the same 0 and 10 bounds the object form defaults to.
                    rate = new AnimationGraph.Rate(r.getAsDouble(), null, 1.0, 0.0, 10.0);
                } else {
                    JsonObject ro = object(r, where + " \"rate\"");
                    String by = floatParam(string(ro, "by", where + " \"rate\""), types, where + " \"rate\"");
                    // "per" has no default in the object form and must be above 0.
                    double per = number(ro, "per", where + " \"rate\"");
                    if (per <= 0.0) {
                        throw new AnimationFormatException(where + " \"rate\": \"per\" must be more than 0");
                    }
                    // min and max default to 0 and 10, so {"by":"speed","per":2} gives Rate(1.0,
                    // "speed", 2.0, 0.0, 10.0); min 5 with max 3, or max 12, fail below.
                    double min = ro.has("min") ? number(ro, "min", where + " \"rate\"") : 0.0;
                    double max = ro.has("max") ? number(ro, "max", where + " \"rate\"") : 10.0;
                    if (min < 0.0 || max > 10.0 || min > max) {
                        throw new AnimationFormatException(where + " \"rate\": need 0 <= min <= max <= 10");
                    }
                    rate = new AnimationGraph.Rate(1.0, by, per, min, max);
                }
            }

            // Without "interrupt" a state gets Interrupt.ANY; with one, priority defaults to 0 and
            // an absent "while" leaves the map empty.
            AnimationGraph.Interrupt interrupt = AnimationGraph.Interrupt.ANY;
            if (s.has("interrupt")) {
                JsonObject io = object(s.get("interrupt"), where + " \"interrupt\"");
                int priority = io.has("priority") ? integer(io.get("priority"), where + " \"interrupt\" priority") : 0;
                Map<TimelineEventType, Integer> during = new EnumMap<>(TimelineEventType.class);
                if (io.has("while")) {
                    JsonObject w = object(io.get("while"), where + " \"interrupt\" \"while\"");
                    for (String type : w.keySet()) {
                        TimelineEventType t;
                        try {
                            // valueOf matches the enum constant's name exactly, so the key must be
                            // spelled as the constant is, case included.
                            t = TimelineEventType.valueOf(type);
                        } catch (IllegalArgumentException e) {
                            throw new AnimationFormatException(where + " \"interrupt\": no event type \"" + type + "\"");
                        }
                        // Only event types with a duration may be keyed, since the value applies
                        // while such a window is open; each value must be a whole number.
                        if (!t.isDurationEvent()) {
                            throw new AnimationFormatException(where + " \"interrupt\": " + type
                                    + " is a point event, with no window to be open");
                        }
                        during.put(t, integer(w.get(type), where + " \"interrupt\" " + type));
                    }
                }
                // EnumMap keeps keys in enum order whatever the file order, and the wrapper blocks
                // later changes through the built interrupt.
                interrupt = new AnimationGraph.Interrupt(priority, Collections.unmodifiableMap(during));
            }

            // Empty when "procedural" is absent; a part listed twice is kept once.
            EnumSet<AnimationGraph.Procedural> procedural = EnumSet.noneOf(AnimationGraph.Procedural.class);
            if (s.has("procedural")) {
                if (!s.get("procedural").isJsonArray()) {
                    throw new AnimationFormatException(where + ": \"procedural\" must be a list of \"turn\", \"lean\" and \"feet\"");
                }
                for (JsonElement e : s.getAsJsonArray("procedural")) {
                    try {
                        // Names are upper-cased with Locale.ROOT, so "turn" maps to TURN under any
                        // default locale; an unknown name or a non-string entry throws a runtime
                        // exception, caught below.
                        procedural.add(AnimationGraph.Procedural.valueOf(e.getAsString().toUpperCase(Locale.ROOT)));
                    } catch (RuntimeException ex) {
                        throw new AnimationFormatException(where + ": \"procedural\" has no part " + e);
                    }
                }
            }

            // A state that pays the legs' turn back must end, so it cannot loop.
            boolean paysTurnDebt = s.has("pays_turn_debt") && bool(s.get("pays_turn_debt"), where + " \"pays_turn_debt\"");
            // loop defaults to true, so a state with "pays_turn_debt": true must also write
            // "loop": false.
            if (paysTurnDebt && loop) {
                throw new AnimationFormatException(where + ": a turn that pays the legs' turn back must not loop");
            }

            states.put(name, new AnimationGraph.State(name, clip, blend, blend2d, loop, rate, interrupt,
                    Collections.unmodifiableSet(procedural), paysTurnDebt, role));
        }

        // The entry is read only after every state exists, so it may name any of them wherever it
        // sits in the file.
        String entry = string(root, "entry", "the graph");
        if (!states.containsKey(entry)) {
            throw new AnimationFormatException("\"entry\" names no state: " + entry);
        }

        // Transitions, numbered from 1 in file order. Every state but the entry
        // must be the target of at least one.
        List<AnimationGraph.Transition> transitions = new ArrayList<>();
        // reached collects each state that is the "to" of some transition; the entry is seeded
        // because nothing has to lead into it.
        Set<String> reached = new HashSet<>();
        reached.add(entry);
        // "transitions" may be omitted, but the final check then passes only when the entry is the
        // graph's only state.
        if (root.has("transitions")) {
            if (!root.get("transitions").isJsonArray()) {
                throw new AnimationFormatException("\"transitions\" must be a list");
            }
            JsonArray list = root.getAsJsonArray("transitions");
            for (int i = 0; i < list.size(); i++) {
                // The 1-based position in the list, used in every error message and stored on the
                // transition.
                int number = i + 1;
                String where = "transition " + number;
                JsonObject t = object(list.get(i), where);

                JsonElement f = t.get("from");
                if (f == null) {
                    throw new AnimationFormatException(where + " needs \"from\": a state, a list, or \"*\"");
                }
                Set<String> from;
                // The string "*" gives from == null, standing for any state; any other value is a
                // name or a list of names.
                if (f.isJsonPrimitive() && "*".equals(f.getAsString())) {
                    from = null;
                } else {
                    // A single name is wrapped as a one-element list so both forms share the check
                    // below; the LinkedHashSet drops repeats and keeps their order.
                    from = new LinkedHashSet<>();
                    List<JsonElement> names = new ArrayList<>();
                    if (f.isJsonArray()) {
                        f.getAsJsonArray().forEach(names::add);
                    } else {
                        names.add(f);
                    }
                    for (JsonElement n : names) {
                        // Each entry must be a primitive naming a known state; an object, array or
                        // null in the list fails with that element shown.
                        if (!n.isJsonPrimitive() || !states.containsKey(n.getAsString())) {
                            throw new AnimationFormatException(where + ": \"from\" names no state: " + n);
                        }
                        from.add(n.getAsString());
                    }
                    from = Collections.unmodifiableSet(from);
                }

                // After this check, where also carries the target, so later messages read like
                // "transition 3 (to run): ...".
                String to = string(t, "to", where);
                if (!states.containsKey(to)) {
                    throw new AnimationFormatException(where + ": \"to\" names no state: " + to);
                }
                where += " (to " + to + ")";

                Condition when = null;
                if (t.has("when")) {
                    try {
                        // Condition.parse sees only the parameter types and reports problems as
                        // IllegalArgumentException, rewrapped here with the transition's place.
                        // Without "when" the condition stays null.
                        when = Condition.parse(string(t, "when", where), types);
                    } catch (IllegalArgumentException e) {
                        throw new AnimationFormatException(where + ": " + e.getMessage());
                    }
                }

                // on_end and sync are false when absent.
                boolean onEnd = t.has("on_end") && bool(t.get("on_end"), where + " \"on_end\"");
                Float exitTime = null;
                // exit_time is a fraction from 0 to 1 inclusive, kept as a Float that stays null
                // when the key is absent; 1.2 or -0.1 fail.
                if (t.has("exit_time")) {
                    double x = number(t, "exit_time", where);
                    if (x < 0 || x > 1) {
                        throw new AnimationFormatException(where + ": \"exit_time\" must be 0 to 1");
                    }
                    exitTime = (float) x;
                }
                int priority = t.has("priority") ? integer(t.get("priority"), where + " \"priority\"") : 0;
                // blend_ticks and style stay null when absent, so an unset value can be told apart
                // from 0 or a chosen style.
                Integer blendTicks = null;
                if (t.has("blend_ticks")) {
                    blendTicks = integer(t.get("blend_ticks"), where + " \"blend_ticks\"");
                    if (blendTicks < 0) {
                        throw new AnimationFormatException(where + ": \"blend_ticks\" must be 0 or more");
                    }
                }
                BlendStyle style = null;
                if (t.has("style")) {
                    // fromJsonName gives null for a name it does not know, which becomes an error
                    // here.
                    style = BlendStyle.fromJsonName(string(t, "style", where));
                    if (style == null) {
                        throw new AnimationFormatException(where + ": \"style\" must be \"snap\" or \"flow\"");
                    }
                }
                boolean sync = t.has("sync") && bool(t.get("sync"), where + " \"sync\"");

                transitions.add(new AnimationGraph.Transition(number, from, to, when, onEnd, exitTime, priority,
                        blendTicks, style, sync));
                // Only the target counts: a state is reached once any transition names it in "to",
                // whatever that transition's source is.
                reached.add(to);
            }
        }

        // Runs after every transition is read, so the first unreached state in file order is the
        // one reported.
        for (String state : states.keySet()) {
            if (!reached.contains(state)) {
                throw new AnimationFormatException("state \"" + state + "\" is never reached: no transition goes to it");
            }
        }

        // Parameters and states are wrapped unmodifiable and transitions copied into an
        // unmodifiable list before the graph is built.
        return new AnimationGraph(id, Collections.unmodifiableMap(parameters), entry,
                Collections.unmodifiableMap(states), List.copyOf(transitions));
    }

    /**
     * Resolves one clip name through the caller's lookup, turning a null result into an error that
     * says where the name was used.
     */
    private static AnimationClip clip(String id, Function<String, AnimationClip> clips,
            String where) throws AnimationFormatException {
        AnimationClip clip = clips.apply(id);
        if (clip == null) {
            throw new AnimationFormatException(where + ": no clip \"" + id + "\"");
        }
        return clip;
    }

    /**
     * Reads "role" from a state, a blend clip or a 2D sample, rejecting an object that also has
     * "clip"; the id only has to pass RoleRegistry.isRoleId.
     */
    private static String role(JsonObject o, String where) throws AnimationFormatException {
        if (o.has("clip")) {
            throw new AnimationFormatException(where + " names both a \"clip\" and a \"role\"");
        }
        String id = string(o, "role", where);
        if (!RoleRegistry.isRoleId(id)) {
            throw new AnimationFormatException(where + ": \"role\" must be namespace:path, not \"" + id + "\"");
        }
        return id;
    }

    /** A blend parameter must be a float parameter - the space blends by it. */
    private static String floatParam(String name, Map<String, ParamType> types,
            String where) throws AnimationFormatException {
        // An unknown name gives null from the map, which is not FLOAT, so it fails with the same
        // message as a bool or trigger.
        if (types.get(name) != ParamType.FLOAT) {
            throw new AnimationFormatException(where + ": \"" + name + "\" is not a float parameter");
        }
        return name;
    }

    private static JsonObject object(JsonElement e, String where) throws AnimationFormatException {
        if (e == null || !e.isJsonObject()) {
            throw new AnimationFormatException(where + " must be an object");
        }
        return e.getAsJsonObject();
    }

    private static String string(JsonObject o, String field, String where) throws AnimationFormatException {
        JsonElement e = o.get(field);
        // A name must be a non-blank JSON string: a number, a boolean, "" or "  " all fail, with
        // the field and place named.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString() || e.getAsString().isBlank()) {
            throw new AnimationFormatException(where + " needs \"" + field + "\", a name");
        }
        return e.getAsString();
    }

    private static double number(JsonObject o, String field, String where) throws AnimationFormatException {
        JsonElement e = o.get(field);
        // isNumber treats a missing field as not a number, so absent and wrong-typed values give
        // the same message.
        if (!isNumber(e)) {
            throw new AnimationFormatException(where + " needs \"" + field + "\", a number");
        }
        return e.getAsDouble();
    }

    /**
     * Any JSON number with no fraction passes, so 4 and 4.0 both give 4; 4.5 fails.
     */
    private static int integer(JsonElement e, String where) throws AnimationFormatException {
        if (!isInt(e)) {
            throw new AnimationFormatException(where + " must be a whole number");
        }
        return e.getAsInt();
    }

    /**
     * Only JSON true and false pass; the string "true" or the number 1 fail.
     */
    private static boolean bool(JsonElement e, String where) throws AnimationFormatException {
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) {
            throw new AnimationFormatException(where + " must be true or false");
        }
        return e.getAsBoolean();
    }

    private static boolean isNumber(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber();
    }

    private static boolean isInt(JsonElement e) {
        // A number is whole when it equals its own rounding: 3.0 passes, 3.5 does not.
        return isNumber(e) && e.getAsDouble() == Math.rint(e.getAsDouble());
    }

    /** Where in its own cycle a sample's clip enters a blend - see {@link AnimationGraph.Sample}. */
    private static float phase(JsonObject c, String where) throws AnimationFormatException {
        // A sample without "phase" starts its cycle at 0.
        if (!c.has("phase")) {
            return 0;
        }
        double p = number(c, "phase", where);
        // Half-open range: 0 and 0.75 pass, while 1 and -0.1 fail.
        if (p < 0 || p >= 1) {
            throw new AnimationFormatException(where + ": \"phase\" must be at least 0 and less than 1");
        }
        return (float) p;
    }

    private static AnimationGraph.BlendSpace2D blend2d(JsonObject b, Function<String, AnimationClip> clips,
            Map<String, ParamType> types, String where) throws AnimationFormatException {
        // Both axes must name float parameters, checked before any sample is read.
        String angle = floatParam(string(b, "angle", where), types, where);
        String speed = floatParam(string(b, "speed", where), types, where);
        if (!b.has("samples") || !b.get("samples").isJsonArray()) {
            throw new AnimationFormatException(where + " needs a \"samples\" list");
        }
        JsonArray list = b.getAsJsonArray("samples");
        // Lists with fewer than three samples fail.
        if (list.size() < 3) {
            throw new AnimationFormatException(where + " needs at least three samples");
        }
        List<AnimationGraph.Sample2D> samples = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            String sw = where + " sample " + (i + 1);
            JsonObject c = object(list.get(i), sw);
            String sr = c.has("role") ? role(c, sw) : null;
            AnimationClip sc = sr != null ? null : clip(string(c, "clip", sw), clips, sw);
            double a = number(c, "angle", sw);
            double v = number(c, "speed", sw);
            // Angles must lie from -180 to 180 inclusive and speeds at 0 or above; an angle of 200
            // or a speed of -1 fails.
            if (a < -180 || a > 180) {
                throw new AnimationFormatException(sw + ": \"angle\" must be -180 to 180");
            }
            if (v < 0) {
                throw new AnimationFormatException(sw + ": \"speed\" must be 0 or more");
            }
            // Duplicates are found by comparing each new sample with every earlier one: speeds
            // exactly, angles after BlendSpace2DClip.norm is applied to both.
            float na = BlendSpace2DClip.norm((float) a);
            for (AnimationGraph.Sample2D o : samples) {
                if (o.speed() == (float) v && BlendSpace2DClip.norm(o.angle()) == na) {
                    throw new AnimationFormatException(sw + ": two samples at one direction and speed");
                }
            }
            // The sample keeps the angle as written; the normed angle is used only for the
            // duplicate check.
            samples.add(new AnimationGraph.Sample2D(sc, (float) a, (float) v, phase(c, sw), sr));
        }
        return new AnimationGraph.BlendSpace2D(angle, speed, List.copyOf(samples));
    }
}
