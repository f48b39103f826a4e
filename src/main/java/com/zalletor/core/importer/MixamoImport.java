package com.zalletor.core.importer;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.KeyframeInterpolation;
import com.zalletor.core.model.BodyAttachment;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Transform;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Converts a Mixamo Collada animation into an Arc clip.
 *
 * <p>Each mapped joint's world rotation is turned into the rig's frame and
 * multiplied by the limb's basis, then stored relative to its parent track as
 * {@code local = W_parent^-1 * W_joint * basis(joint)}.
 *
 * <p>The root's height channel is the hips' distance from standing height,
 * scaled by the rig's leg length against the file's own leg length. Horizontal
 * travel is written to the root motion track only when asked for.
 *
 * <p>A clip loops when every track's first and last rotations differ by at
 * most {@link #LOOP_DEGREES}.
 */
public final class MixamoImport {

    /**
     * Static methods only.
     */
    private MixamoImport() {}

    /** Clips are resampled onto a grid of this many keyframes per second. */
    private static final int TICKS_PER_SECOND = 20;

    /** The rig's leg length in pixels, hip to sole. */
    private static final float ARC_LEG_PIXELS = 12.0f;

    private record Mapping(String joint, BoneType parent) {}

    /** Track to Mixamo joint, and the track whose frame is its parent. */
    private static final Map<BoneType, Mapping> MAP = new LinkedHashMap<>();

    static {
        MAP.put(BoneType.ROOT, new Mapping("Hips", null));
        // Spine2 stands for the whole body track, so rotations of spine joints between it and Hips
        // are folded into the body's local rotation.
        MAP.put(BoneType.BODY, new Mapping("Spine2", BoneType.ROOT));
        MAP.put(BoneType.HEAD, new Mapping("Head", BoneType.BODY));
        MAP.put(BoneType.LEFT_ARM, new Mapping("LeftArm", BoneType.BODY));
        MAP.put(BoneType.LEFT_FOREARM, new Mapping("LeftForeArm", BoneType.LEFT_ARM));
        MAP.put(BoneType.RIGHT_ARM, new Mapping("RightArm", BoneType.BODY));
        MAP.put(BoneType.RIGHT_FOREARM, new Mapping("RightForeArm", BoneType.RIGHT_ARM));
        // Legs hang from ROOT, not BODY, so spine bending does not move them.
        MAP.put(BoneType.LEFT_LEG, new Mapping("LeftUpLeg", BoneType.ROOT));
        MAP.put(BoneType.LEFT_SHIN, new Mapping("LeftLeg", BoneType.LEFT_LEG));
        MAP.put(BoneType.RIGHT_LEG, new Mapping("RightUpLeg", BoneType.ROOT));
        MAP.put(BoneType.RIGHT_SHIN, new Mapping("RightLeg", BoneType.RIGHT_LEG));
    }

    /** Every joint that must be present for a file to load. */
    public static final List<String> REQUIRED = List.of(
        "Hips", "Spine2", "Head",
        "LeftArm", "LeftForeArm", "RightArm", "RightForeArm",
        "LeftUpLeg", "LeftLeg", "LeftFoot",
        "RightUpLeg", "RightLeg", "RightFoot");

    /** Largest first-to-last rotation difference, per track, for a clip to loop. */
    private static final float LOOP_DEGREES = 2.0f;

    /**
     * Per limb joint, the frame built from that joint's hinge axis, with +Y
     * along the limb.
     */
    private static final Map<String, Quaternionf> LIMB_BASIS = Map.of(
        "LeftArm",     basis(new Vector3f(0, 0, -1)),
        "LeftForeArm", basis(new Vector3f(0, 0, -1)),
        "RightArm",    basis(new Vector3f(0, 0, 1)),
        "RightForeArm",basis(new Vector3f(0, 0, 1)),
        "LeftUpLeg",  basis(new Vector3f(-1, 0, 0)),
        "LeftLeg",    basis(new Vector3f(-1, 0, 0)),
        "RightUpLeg", basis(new Vector3f(-1, 0, 0)),
        "RightLeg",   basis(new Vector3f(-1, 0, 0)));

    /** The point in the body bone's space that the body rotates about. */
    private static final Vector3f WAIST = new Vector3f(0, 0.75f, 0);

    /**
     * A half turn about X, applied to every world rotation before it is
     * converted; also the basis of joints that have no limb basis.
     */
    private static final Quaternionf TO_ARC = new Quaternionf(1, 0, 0, 0);

    /**
     * Columns are hinge, +Y and hinge × Y. For a unit hinge perpendicular to Y this is the
     * right-handed orthonormal frame setFromNormalized requires. Hinge (0,0,-1) gives a third
     * column of (1,0,0).
     */
    private static Quaternionf basis(Vector3f hinge) {
        Vector3f y = new Vector3f(0, 1, 0);
        Vector3f z = new Vector3f(hinge).cross(y);
        return new Quaternionf().setFromNormalized(new Matrix3f(hinge, y, z));
    }

    private static Quaternionf basisOf(String joint) {
        Quaternionf b = LIMB_BASIS.get(joint);
        // Copied because callers multiply into the result and must not alter the shared constants.
        // Hips, Spine2 and Head use TO_ARC.
        return new Quaternionf(b != null ? b : TO_ARC);
    }

    /**
     * Matches "mixamorig:Hips", "mixamorig_Hips" and "mixamorig1:Hips". Group 1 is the bare name.
     */
    private static final Pattern MIXAMO_NAME = Pattern.compile("^mixamorig\\d*[_:](.+)$");

    /** Reads a Collada file from disk and converts it. */
    public static AnimationClip importFile(File file) throws ImportException {
        return importFile(file, false);
    }

    /** As {@link #importFile}, optionally keeping the root's horizontal travel. */
    public static AnimationClip importFile(File file, boolean keepTravel) throws ImportException {
        String lower = file.getName().toLowerCase();
        if (lower.endsWith(".fbx")) {
            throw new ImportException(file.getName() + " is an FBX file. " +
                "Re-download it from Mixamo with Format set to Collada (.dae).");
        }
        // Drops only the last extension: "walk.cycle.dae" becomes "walk.cycle".
        String name = file.getName().replaceFirst("\\.[^.]*$", "");
        try (InputStream in = new FileInputStream(file)) {
            return importCollada(ColladaFile.read(in), name, keepTravel);
        } catch (IOException e) {
            // Covers opening and closing the file. An ImportException from parsing passes through
            // unchanged.
            throw new ImportException("Couldn't read " + file.getName() + ": " + e.getMessage());
        }
    }

    public static AnimationClip importCollada(ColladaFile file, String name) throws ImportException {
        return importCollada(file, name, false);
    }

    /**
     * @param name used as the clip name; in the id, every character other than
     * a letter, digit, '_' or '-' becomes '_'.
     * @param keepTravel when true, writes the root joint's horizontal travel
     * into the track {@link BoneType#ROOT_MOTION} instead of discarding it.
     */
    public static AnimationClip importCollada(ColladaFile file, String name, boolean keepTravel)
            throws ImportException {
        // Resolve every mapping to a full joint name up front, so a missing
        // joint is reported as one error instead of leaving a bone unposed.
        Map<String, String> joints = new LinkedHashMap<>();
        for (String joint : file.joints().keySet()) {
            Matcher m = MIXAMO_NAME.matcher(joint);
            // If two joints share a bare name, the first in scene order wins.
            if (m.matches()) joints.putIfAbsent(m.group(1), joint);
        }
        if (joints.isEmpty()) {
            throw new ImportException("This Collada file has no Mixamo skeleton " +
                "(no mixamorig joints). Arc imports Mixamo animations only.");
        }
        List<String> missing = new ArrayList<>();
        for (String joint : REQUIRED) {
            if (!joints.containsKey(joint)) missing.add(joint);
        }
        if (!missing.isEmpty()) {
            throw new ImportException("This Mixamo file is missing joints Arc needs: " +
                String.join(", ", missing) + ".");
        }
        // Two frames are the fewest the resampling can interpolate between.
        if (file.frameCount() < 2 || !file.isAnimated(joints.get("Hips"))) {
            throw new ImportException("This file has a character but no animation. " +
                "Download it from Mixamo with an animation selected.");
        }
        // Case-insensitive. A file with no up_axis reads as Y_UP.
        if (!"Y_UP".equalsIgnoreCase(file.upAxis())) {
            throw new ImportException("This file is " + file.upAxis() +
                "; Mixamo exports are Y_UP. Re-download it from Mixamo as Collada (.dae).");
        }

        int frames = file.frameCount();

        // Per frame, convert each joint's world rotation into the rig's frame
        // and store it relative to its parent track; also record the hips'
        // height and ground position.
        Map<BoneType, List<Quaternionf>> rotations = new EnumMap<>(BoneType.class);
        List<Float> rootHeight = new ArrayList<>();
        List<Vector3f> rootGround = new ArrayList<>();

        // Leg length from the bind pose: hip to knee plus knee to ankle.
        float legLength = file.joints().get(joints.get("LeftLeg"))
            .sceneMatrix().getTranslation(new Vector3f()).length()
            + file.joints().get(joints.get("LeftFoot"))
            .sceneMatrix().getTranslation(new Vector3f()).length();
        // Lowest Y translation of either foot's world matrix over all frames.
        float ankle = Float.MAX_VALUE;

        for (int f = 0; f < frames; f++) {
            Map<BoneType, Quaternionf> world = new EnumMap<>(BoneType.class);
            for (var e : MAP.entrySet()) {
                String joint = e.getValue().joint();
                Quaternionf w = new Quaternionf(file.world(joints.get(joint), f)
                    .getNormalizedRotation(new Quaternionf()));
                // The basis applies first, then the file's world rotation, then the half turn.
                world.put(e.getKey(), new Quaternionf(TO_ARC).mul(w).mul(basisOf(joint)));
            }
            for (var e : MAP.entrySet()) {
                Quaternionf w = world.get(e.getKey());
                BoneType parent = e.getValue().parent();
                // For unit quaternions the conjugate is the inverse, so this is W_parent^-1 *
                // W_joint.
                Quaternionf local = parent == null ? new Quaternionf(w)
                    : new Quaternionf(world.get(parent)).conjugate().mul(w);
                // Keep consecutive quaternions in the same hemisphere so
                // interpolation between them takes the short way round.
                List<Quaternionf> series = rotations.computeIfAbsent(e.getKey(), k -> new ArrayList<>());
                if (!series.isEmpty() && series.get(series.size() - 1).dot(local) < 0) {
                    local.set(-local.x, -local.y, -local.z, -local.w);
                }
                series.add(local.normalize());
            }
            Vector3f hipL = file.world(joints.get("LeftUpLeg"), f).getTranslation(new Vector3f());
            Vector3f hipR = file.world(joints.get("RightUpLeg"), f).getTranslation(new Vector3f());
            // Hip height is the mean of the two upper-leg joints, not of the Hips joint.
            rootHeight.add((hipL.y + hipR.y) * 0.5f);
            rootGround.add(new Vector3f((hipL.x + hipR.x) * 0.5f, 0, (hipL.z + hipR.z) * 0.5f));
            ankle = Math.min(ankle, Math.min(
                file.world(joints.get("LeftFoot"), f).m31(),
                file.world(joints.get("RightFoot"), f).m31()));
        }

        // Hip height with straight legs and feet at their lowest. Leg length 90 and ankle 8 give
        // 98. Hips at 90 then give a root Y of +8 * pixelsPerUnit / 16.
        float standing = legLength + ankle;

        // Measured on the left leg only. A leg length of 90 gives 12 / 90 ≈ 0.133 pixels per file
        // unit.
        float pixelsPerUnit = ARC_LEG_PIXELS / legLength;

        boolean loop = true;
        for (List<Quaternionf> r : rotations.values()) {
            float degrees = (float) Math.toDegrees(new Quaternionf(r.get(0)).conjugate()
                .mul(r.get(frames - 1)).angle());
            // The hemisphere flips can leave the last quaternion negated against the first, so
            // nearly equal rotations can measure close to 360 degrees. 358 folds to 2.
            if (Math.min(degrees, 360 - degrees) > LOOP_DEGREES) {
                loop = false;
                break;
            }
        }

        float[] times = file.times();
        float span = times[frames - 1] - times[0];
        // A span of 1.033 s gives round(20.66) = 21 ticks, a 1.05 s clip. At least 1, so the grid
        // has two keys and k / ticks never divides by zero.
        int ticks = Math.max(1, Math.round(span * TICKS_PER_SECOND));

        // "Walk Cycle (1)" becomes "Walk_Cycle__1_".
        String id = name.replaceAll("[^a-zA-Z0-9_-]", "_");
        AnimationClip clip = new AnimationClip(id, name, (float) ticks / TICKS_PER_SECOND,
            (float) TICKS_PER_SECOND, loop);
        clip.setAttachedToBody(BodyAttachment.LEGACY);

        // Resample onto the tick grid.
        for (int k = 0; k <= ticks; k++) {
            // Keys spread evenly over the file's span, so key 0 and key ticks land on the first
            // and last file times even when rounding changed the clip length.
            float source = times[0] + span * k / ticks;
            // Finds the first i whose next time reaches source, capped at frames - 2 so i + 1 is
            // always a valid frame. The search restarts at 0 for every key.
            int i = 0;
            while (i < frames - 2 && times[i + 1] < source) i++;
            // Clamped to [0, 1]. Two equal times give t = 0 instead of dividing by zero.
            float t = times[i + 1] > times[i]
                ? Math.max(0, Math.min(1, (source - times[i]) / (times[i + 1] - times[i])))
                : 0;

            // Clip time counts from zero on the tick grid, not on the file's own times.
            float time = (float) k / TICKS_PER_SECOND;
            for (var e : rotations.entrySet()) {
                Quaternionf q = new Quaternionf(e.getValue().get(i)).slerp(e.getValue().get(i + 1), t);
                Transform transform = new Transform();
                transform.rotation.set(q);

                // Only ROOT and BODY get a position. Turning about WAIST sends p to q(p - WAIST) +
                // WAIST, which is q p plus the BODY offset set below.
                if (e.getKey() == BoneType.ROOT) {
                    float h0 = rootHeight.get(i), h1 = rootHeight.get(i + 1);
                    float height = h0 + (h1 - h0) * t;
                    // Drop or lift the root by how far the hips are from
                    // standing height, converted to rig units.
                    transform.position.set(0, -(height - standing) * pixelsPerUnit / 16f, 0);
                } else if (e.getKey() == BoneType.BODY) {
                    // Offset so the body rotates about WAIST rather than its origin.
                    transform.position.set(WAIST)
                        .sub(q.transform(new Vector3f(WAIST)));
                }

                clip.getTrack(e.getKey()).addOrUpdateKeyframe(time, transform, KeyframeInterpolation.linear());
            }

            // Horizontal travel relative to the first frame, with Z negated
            // for the rig's axes.
            if (keepTravel) {
                // Interpolated like the rotations and measured from frame 0, so travel starts at
                // zero.
                Vector3f ground = new Vector3f(rootGround.get(i)).lerp(rootGround.get(i + 1), t)
                    .sub(rootGround.get(0));
                Transform travel = new Transform();
                // Same scale as the root height.
                travel.position.set(ground.x, 0, -ground.z).mul(pixelsPerUnit / 16f);
                clip.getTrack(BoneType.ROOT_MOTION).addOrUpdateKeyframe(time, travel, KeyframeInterpolation.linear());
            }
        }
        return clip;
    }
}
