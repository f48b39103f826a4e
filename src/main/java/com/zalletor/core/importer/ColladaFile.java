/*
 * Parses a Collada XML stream into a joint hierarchy and per-frame local matrices, then answers
 * pose queries by joint and frame. read walks the first visual_scene depth-first, storing each
 * joint with its parent and rest matrix and mapping node ids to joint names. Each animation whose
 * first channel targets a matrix or transform becomes a series of 16-float matrices, keyed by the
 * joint name that map resolves. local picks a frame from that series or falls back to the rest
 * matrix, and world chains locals from the root down.
 */
package com.zalletor.core.importer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.joml.Matrix4f;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A parsed Collada document: the joints of its first visual scene with their
 * rest transforms, and the per-frame matrices of every animated joint.
 */
public final class ColladaFile {

    /**
     * A joint as the scene describes it.
     *
     * @param parent     name of the parent joint, or null for a root.
     * @param sceneMatrix the joint's rest transform, relative to its parent.
     */
    public record Joint(String name, String parent, Matrix4f sceneMatrix) {
    }

    /**
     * Insertion-ordered, so iteration follows the depth-first scene walk, with each parent before
     * its children.
     */
    private final Map<String, Joint> joints;
    /** Per animated joint: the local transform at every sampler time, by frame. */
    private final Map<String, List<Matrix4f>> frames;
    /**
     * The longest sampler time array among all animations, so frameCount can exceed a shorter
     * joint series.
     */
    private final float[] times;
    private final String upAxis;

    private ColladaFile(Map<String, Joint> joints, Map<String, List<Matrix4f>> frames, float[] times, String upAxis) {
        this.joints = joints;
        this.frames = frames;
        this.times = times;
        this.upAxis = upAxis;
    }

    public Map<String, Joint> joints() {
        return joints;
    }

    public float[] times() {
        return times;
    }

    public int frameCount() {
        return times.length;
    }

    /** The file's up axis as written (trimmed), or Y_UP if the file names none. */
    public String upAxis() {
        return upAxis;
    }

    /** Whether this joint moves at all, as opposed to holding its rest pose. */
    public boolean isAnimated(String joint) {
        return frames.containsKey(joint);
    }

    /** The joint's local transform at a frame, falling back to its rest pose. */
    public Matrix4f local(String joint, int frame) {
        List<Matrix4f> series = frames.get(joint);
        // Joints without a series answer with a copy of the rest matrix, so callers can mutate the
        // result without touching stored data.
        if (series == null || series.isEmpty()) return new Matrix4f(joints.get(joint).sceneMatrix());
        // Frames past the end of a shorter series repeat its last matrix: with 30 entries, frame
        // 45 reads index 29.
        return new Matrix4f(series.get(Math.min(frame, series.size() - 1)));
    }

    /** The joint's transform in the scene's own coordinates, root to joint. */
    public Matrix4f world(String joint, int frame) {
        Joint j = joints.get(joint);
        Matrix4f local = local(joint, frame);
        // JOML's mul multiplies in place as this times the argument, giving root times each child
        // down to this joint; every level returns a fresh matrix, so nothing stored is changed.
        return j.parent() == null ? local : world(j.parent(), frame).mul(local);
    }

    public static ColladaFile read(InputStream in) throws ImportException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Rejects DOCTYPE declarations and turns off XInclude and entity expansion; any
            // configuration or parse failure becomes the same ImportException.
            f.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setXIncludeAware(false);
            f.setExpandEntityReferences(false);
            doc = f.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new ImportException("This file is not a Collada (.dae) file. " +
                "Download it from Mixamo as Collada (.dae).");
        }
        Element root = doc.getDocumentElement();
        // Compared by local name, so a namespace-qualified root element also passes.
        if (!"COLLADA".equals(local(root))) {
            throw new ImportException("This file is not a Collada (.dae) file. " +
                "Download it from Mixamo as Collada (.dae).");
        }

        String upAxis = "Y_UP";
        NodeList up = root.getElementsByTagName("up_axis");
        // Takes the first up_axis found anywhere in the document.
        if (up.getLength() > 0) upAxis = up.item(0).getTextContent().trim();

        Map<String, Joint> joints = new LinkedHashMap<>();
        Map<String, String> names = new HashMap<>();
        NodeList scenes = root.getElementsByTagName("visual_scene");
        if (scenes.getLength() > 0) {
            // Only the scene's direct node children start here; readNode recurses into deeper
            // nodes.
            for (Element node : children((Element) scenes.item(0), "node")) {
                readNode(node, null, joints, names);
            }
        }

        Map<String, List<Matrix4f>> frames = new HashMap<>();
        float[] times = new float[0];
        NodeList animation = root.getElementsByTagName("animation");
        for (int a = 0; a < animation.getLength(); a++) {
            Element anim = (Element) animation.item(a);
            float[][] animTimes = new float[1][];
            List<Matrix4f> series = new ArrayList<>();
            String joint = readAnimation(anim, animTimes, series);
            if (joint == null || series.isEmpty()) continue;
            // Channel targets name node ids, translated here to joint names, with the raw id kept
            // when no node has that id; a later animation for the same joint replaces an earlier
            // one.
            frames.put(names.getOrDefault(joint, joint), series);
            if (animTimes[0].length > times.length) times = animTimes[0];
        }

        return new ColladaFile(joints, frames, times, upAxis);
    }

    private static void readNode(Element node, String parent, Map<String, Joint> joints, Map<String, String> names) {
        String name = node.getAttribute("name");
        // Falls back to the id when name is empty; a repeated name overwrites the earlier joint.
        if (name.isEmpty()) name = node.getAttribute("id");
        Matrix4f matrix = new Matrix4f();
        // Only the first matrix child counts; a node without one keeps the identity matrix.
        for (Element m : children(node, "matrix")) {
            matrix = rowMajor(floats(m.getTextContent()), 0);
            break;
        }
        joints.put(name, new Joint(name, parent, matrix));
        names.put(node.getAttribute("id"), name);
        for (Element child : children(node, "node")) {
            readNode(child, name, joints, names);
        }
    }

    /**
     * Returns the id of the joint this animation drives, or null if it drives no joint
     * matrix or its sampler data is incomplete.
     */
    private static String readAnimation(Element animation, float[][] timesOut, List<Matrix4f> out) {
        List<Element> channels = children(animation, "channel");
        List<Element> samplers = children(animation, "sampler");
        if (channels.isEmpty() || samplers.isEmpty()) return null;

        String target = channels.get(0).getAttribute("target");
        int slash = target.indexOf('/');
        // For target "Hips/transform" the slash sits at index 4, the suffix matches, and "Hips" is
        // returned; only the first channel and first sampler are ever read.
        if (slash < 0 || !target.substring(slash + 1).equals("matrix") &&
            !target.substring(slash + 1).equals("transform")) {
            return null;
        }

        Map<String, float[]> sources = new HashMap<>();
        for (Element source : children(animation, "source")) {
            for (Element array : children(source, "float_array")) {
                // Keyed by the source id without a '#', matching the stripped references below; if
                // a source holds several float arrays, the last wins.
                sources.put(source.getAttribute("id"), floats(array.getTextContent()));
            }
        }

        float[] input = null;
        float[] output = null;
        for (Element in : children(samplers.get(0), "input")) {
            // Sampler inputs refer to sources as "#id", so the leading '#' is removed before
            // lookup.
            String id = in.getAttribute("source").replaceFirst("^#", "");
            if ("INPUT".equals(in.getAttribute("semantic"))) input = sources.get(id);
            if ("OUTPUT".equals(in.getAttribute("semantic"))) output = sources.get(id);
        }
        if (input == null || output == null) return null;
        // Each time needs 16 output floats: 30 times need at least 480, and any extra are ignored.
        if (output.length < input.length * 16) return null;

        // Times are handed out only after all checks pass, and the caller reads them only when the
        // series is non-empty.
        timesOut[0] = input;
        for (int f = 0; f < input.length; f++) out.add(rowMajor(output, f * 16));
        return target.substring(0, slash);
    }

    /** Collada matrices are row-major, as flat text. JOML's constructor takes column-major. */
    private static Matrix4f rowMajor(float[] v, int o) {
        // Row r, column c sits at v[o + 4r + c]; each group of four arguments is one JOML column,
        // so column 0 takes v[o], v[o+4], v[o+8] and v[o+12].
        return new Matrix4f(
            v[o], v[o + 4], v[o + 8], v[o + 12],
            v[o + 1], v[o + 5], v[o + 9], v[o + 13],
            v[o + 2], v[o + 6], v[o + 10], v[o + 14],
            v[o + 3], v[o + 7], v[o + 11], v[o + 15]);
    }

    private static float[] floats(String text) {
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return new float[0];
        // Splitting on whitespace runs tolerates newlines and repeated spaces between values; a
        // malformed number throws NumberFormatException.
        String[] parts = trimmed.split("\\s+");
        float[] out = new float[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Float.parseFloat(parts[i]);
        return out;
    }

    private static String local(Element e) {
        // Without namespace awareness, the factory's default, DOM gives a null local name, so the
        // plain tag name is used.
        return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Collects direct element children only, unlike getElementsByTagName, which searches
            // all descendants.
            if (n instanceof Element e && tag.equals(local(e))) out.add(e);
        }
        return out;
    }
}
