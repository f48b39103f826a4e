/*
 * Converts a RigDefinition to and from a JSON tree with a fixed layout: a format number, the rig
 * id and version, tags, then arrays of bones, sockets, joint limits, twist limits and IK chains.
 * toJson builds the tree one section at a time, and write pretty-prints it. fromJson reads the
 * same keys back in the same section order and rebuilds the rig through its add methods. Bones are
 * stored everywhere by their BoneType id and resolved back through bone. Positions and ranges pass
 * through the vector, range, axis and floats helpers, so each writer and its reader must change
 * together.
 */
package com.zalletor.core.serialization;

import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.RigDefinition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class RigFiles {

    public static final String HUMANOID_V1_PATH = "assets/arc/rigs/humanoid_v1.arc.json";

    /** Version of the rig-file layout, not of a rig. */
    public static final int FORMAT = 1;
    /**
     * One shared pretty-printing Gson serves every call to write, while toJson builds a fresh tree
     * each time.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    private RigFiles() {
    }

    /**
     * The newline goes after the closing brace, so the text always ends in a line break.
     */
    public static String write(RigDefinition rig) {
        return PRETTY.toJson(toJson(rig)) + "\n";
    }

    /**
     * Every section is written as an array, as [] when the rig has none of that kind, because
     * fromJson reads each key without first checking that it is there.
     */
    public static JsonObject toJson(RigDefinition rig) {
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("rig", rig.getRigId());
        root.addProperty("version", rig.getVersion());

        JsonArray tags = new JsonArray();
        rig.getTags().forEach(tags::add);
        root.add("tags", tags);

        JsonArray bones = new JsonArray();
        for (RigDefinition.BoneEntry bone : rig.getBones()) {
            JsonObject b = new JsonObject();
            b.addProperty("id", bone.type().getId());
            // A bone without a parent gets no parent key at all, and fromJson maps the absent key
            // back to null.
            if (bone.parent() != null) {
                b.addProperty("parent", bone.parent().getId());
            }
            // The pivot is written as [x, y, z], and the reader takes indexes 0, 1 and 2 in that
            // same order.
            b.add("pivot", vector(bone.pivotX(), bone.pivotY(), bone.pivotZ()));
            bones.add(b);
        }
        root.add("bones", bones);

        JsonArray sockets = new JsonArray();
        for (RigDefinition.Socket socket : rig.getSockets().values()) {
            JsonObject s = new JsonObject();
            s.addProperty("id", socket.id());
            s.addProperty("bone", socket.attachedTo().getId());
            s.add("offset", vector(socket.offsetX(), socket.offsetY(), socket.offsetZ()));
            sockets.add(s);
        }
        root.add("sockets", sockets);

        JsonArray limits = new JsonArray();
        for (RigDefinition.JointLimit limit : rig.getLimits().values()) {
            JsonObject l = new JsonObject();
            l.addProperty("bone", limit.bone().getId());
            // Each axis is a two-element [min, max] array in degrees, which axis reads back.
            l.add("pitch", range(limit.pitch()));
            l.add("yaw", range(limit.yaw()));
            l.add("roll", range(limit.roll()));
            limits.add(l);
        }
        root.add("limits", limits);

        JsonArray twists = new JsonArray();
        for (RigDefinition.TwistLimit twist : rig.getTwistLimits().values()) {
            JsonObject t = new JsonObject();
            t.addProperty("bone", twist.bone().getId());
            t.add("reference", vector(twist.referenceX(), twist.referenceY(), twist.referenceZ()));
            t.add("range", range(twist.range()));
            twists.add(t);
        }
        root.add("twist_limits", twists);

        JsonArray chains = new JsonArray();
        for (RigDefinition.IkChain chain : rig.getChains().values()) {
            JsonObject c = new JsonObject();
            c.addProperty("id", chain.id());
            c.addProperty("root", chain.root().getId());
            c.addProperty("mid", chain.mid().getId());
            c.add("effector", vector(chain.effectorX(), chain.effectorY(), chain.effectorZ()));
            c.addProperty("bend_sign", chain.bendSign());
            c.add("pole", vector(chain.poleX(), chain.poleY(), chain.poleZ()));
            c.addProperty("straight_below_degrees", chain.straightBelowDegrees());
            chains.add(c);
        }
        root.add("ik_chains", chains);

        return root;
    }

    public static RigDefinition fromJson(JsonObject root) {
        // The layout number is checked before anything else is read, so a file marked 2, for
        // example, is refused outright rather than half-parsed.
        if (root.get("format").getAsInt() != FORMAT) {
            throw new IllegalArgumentException("Unsupported rig file format " + root.get("format"));
        }
        RigDefinition rig = new RigDefinition(
                root.get("rig").getAsString(), root.get("version").getAsInt());
        root.getAsJsonArray("tags").forEach(tag -> rig.addTag(tag.getAsString()));

        // Bones are added in array order, which is the order getBones returned when the file was
        // written.
        for (JsonElement e : root.getAsJsonArray("bones")) {
            JsonObject b = e.getAsJsonObject();
            float[] p = floats(b.getAsJsonArray("pivot"));
            // A bone id that matches no BoneType aborts the whole load with an
            // IllegalArgumentException from bone.
            rig.addBone(bone(b.get("id").getAsString()),
                    b.has("parent") ? bone(b.get("parent").getAsString()) : null,
                    p[0], p[1], p[2]);
        }
        for (JsonElement e : root.getAsJsonArray("sockets")) {
            JsonObject s = e.getAsJsonObject();
            float[] o = floats(s.getAsJsonArray("offset"));
            rig.addSocket(s.get("id").getAsString(), bone(s.get("bone").getAsString()),
                    o[0], o[1], o[2]);
        }
        for (JsonElement e : root.getAsJsonArray("limits")) {
            JsonObject l = e.getAsJsonObject();
            rig.addLimit(new RigDefinition.JointLimit(bone(l.get("bone").getAsString()),
                    axis(l.getAsJsonArray("pitch")), axis(l.getAsJsonArray("yaw")),
                    axis(l.getAsJsonArray("roll"))));
        }
        for (JsonElement e : root.getAsJsonArray("twist_limits")) {
            JsonObject t = e.getAsJsonObject();
            float[] r = floats(t.getAsJsonArray("reference"));
            rig.addTwistLimit(new RigDefinition.TwistLimit(bone(t.get("bone").getAsString()),
                    r[0], r[1], r[2], axis(t.getAsJsonArray("range"))));
        }
        for (JsonElement e : root.getAsJsonArray("ik_chains")) {
            JsonObject c = e.getAsJsonObject();
            float[] eff = floats(c.getAsJsonArray("effector"));
            float[] pole = floats(c.getAsJsonArray("pole"));
            rig.addChain(new RigDefinition.IkChain(c.get("id").getAsString(),
                    bone(c.get("root").getAsString()), bone(c.get("mid").getAsString()),
                    eff[0], eff[1], eff[2], c.get("bend_sign").getAsFloat(),
                    pole[0], pole[1], pole[2], c.get("straight_below_degrees").getAsFloat()));
        }
        return rig;
    }

    /**
     * Finds the bone by a linear scan over every BoneType, comparing ids with equals, so case and
     * spelling must match exactly.
     */
    private static BoneType bone(String id) {
        for (BoneType type : BoneType.values()) {
            if (type.getId().equals(id)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown bone \"" + id + "\" in rig file");
    }

    /**
     * Values are added in x, y, z order, and the readers take indexes 0, 1 and 2 to match.
     */
    private static JsonArray vector(float x, float y, float z) {
        JsonArray a = new JsonArray();
        a.add(x);
        a.add(y);
        a.add(z);
        return a;
    }

    /**
     * Writes min before max, and axis reads index 0 as min and index 1 as max.
     */
    private static JsonArray range(RigDefinition.AxisLimit limit) {
        JsonArray a = new JsonArray();
        a.add(limit.minDegrees());
        a.add(limit.maxDegrees());
        return a;
    }

    /**
     * Only the first two elements are read. Extra elements are ignored, and an array with fewer
     * than two throws an index exception.
     */
    private static RigDefinition.AxisLimit axis(JsonArray a) {
        return new RigDefinition.AxisLimit(a.get(0).getAsFloat(), a.get(1).getAsFloat());
    }

    /**
     * Returns exactly as many floats as the array holds. Callers read indexes 0 to 2, so a shorter
     * vector fails there and a longer one has its extra values ignored.
     */
    private static float[] floats(JsonArray a) {
        float[] f = new float[a.size()];
        for (int i = 0; i < f.length; i++) {
            f[i] = a.get(i).getAsFloat();
        }
        return f;
    }
}
