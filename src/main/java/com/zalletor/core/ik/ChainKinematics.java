package com.zalletor.core.ik;

import com.zalletor.core.model.Bone;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.RigDefinition;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.model.Transform;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Purely geometric questions about an IK chain in pose space: where the effector and joint
 * sit relative to the root, and what limb lengths the chain actually has right now.
 * <p>
 * The lengths are taken from the pose as it stands, including any local position offset a
 * keyframe has put on the mid bone, rather than from the rest geometry alone.
 * <p>
 * Everything here is in <em>model units at unit scale</em>, relative to the root bone's own
 * pivot.
 */
public final class ChainKinematics {

    private ChainKinematics() {}

    /**
     * Where the effector sits, measured from the root bone's pivot, with the mid and root
     * rotations of the current pose applied.
     */
    public static Vector3f effectorOffsetFromRoot(Skeleton skeleton, RigDefinition rig,
                                                  RigDefinition.IkChain chain) {
        // The pivot is the mid bone's rest offset from the root pivot, in the root's frame.
        Vector3f midPivot = localPivot(rig, chain.mid());
        // The effector offset is expressed in the mid bone's frame, which is why the mid rotation
        // is applied to it.
        Vector3f effector = new Vector3f(
                chain.effectorX(), chain.effectorY(), chain.effectorZ());
        Quaternionf root = rotationOf(skeleton, chain.root());
        Quaternionf mid = rotationOf(skeleton, chain.mid());
        // Walk the chain: the effector rides on the mid, which rides on the root. The mid's
        // offset is added in the root's frame and the root's rotation carries the whole
        // assembly out of it.
        Vector3f viaRoot = new Vector3f(midPivot)
                .add(positionOffsetOf(skeleton, chain.mid()))
                .add(mid.transform(new Vector3f(effector)));
        // JOML's transform writes into its argument and returns it, so viaRoot itself becomes the
        // result.
        return root.transform(viaRoot);
    }

    /** The mid joint's position from the root — the elbow, which is what bends. */
    public static Vector3f midOffsetFromRoot(Skeleton skeleton, RigDefinition rig,
                                             RigDefinition.IkChain chain) {
        Vector3f v = new Vector3f(localPivot(rig, chain.mid()))
                .add(positionOffsetOf(skeleton, chain.mid()));
        return rotationOf(skeleton, chain.root()).transform(v);
    }

    /**
     * The two segment lengths actually present: {@code [upper, lower]}. The upper length is the
     * mid pivot plus whatever position offset the pose has put on the mid bone; the lower length
     * is the chain's effector offset.
     */
    public static float[] effectiveLengths(Skeleton skeleton, RigDefinition rig,
                                           RigDefinition.IkChain chain) {
        Vector3f upperVector = new Vector3f(localPivot(rig, chain.mid()))
                .add(positionOffsetOf(skeleton, chain.mid()));
        Vector3f lowerVector = new Vector3f(
                chain.effectorX(), chain.effectorY(), chain.effectorZ());
        // Example: mid pivot (0, 12, 0) and a mid position of 0.25 blocks in y give (0, 16, 0), so
        // the upper length is 16 rather than the rest length of 12.
        return new float[]{upperVector.length(), lowerVector.length()};
    }

    /**
     * Whether the chain's current segment lengths differ from the rig definition, within a
     * tolerance loose enough to ignore float noise.
     */
    public static boolean lengthsDifferFromRest(Skeleton skeleton, RigDefinition rig,
                                                RigDefinition.IkChain chain) {
        float[] m = effectiveLengths(skeleton, rig, chain);
        // The tolerance is 1e-4 model units on each length.
        return Math.abs(m[0] - rig.upperSegmentLength(chain)) > 1e-4f
                || Math.abs(m[1] - rig.lowerSegmentLength(chain)) > 1e-4f;
    }

    private static Vector3f localPivot(RigDefinition rig, BoneType bone) {
        for (RigDefinition.BoneEntry entry : rig.getBones()) {
            // The first entry of the requested type wins, and an undeclared bone throws rather
            // than defaulting to the origin.
            if (entry.type() == bone) return new Vector3f(entry.pivotX(), entry.pivotY(), entry.pivotZ());
        }
        throw new IllegalStateException("Rig does not declare bone " + bone);
    }

    /** A bone's rotation, folded with the {@code rotationZYX} convention. */
    private static Quaternionf rotationOf(Skeleton skeleton, BoneType type) {
        Bone bone = skeleton.getBone(type);
        // A bone missing from the skeleton counts as unrotated, so the chain is measured as if
        // that joint were at rest.
        if (bone == null) return new Quaternionf();
        Vector3f a = bone.getLocalTransform().getModelPartAngles();
        // rotationZYX(z, y, x) equals rotateZ·rotateY·rotateX, so a vector is turned about X
        // first, then Y, then Z.
        return new Quaternionf().rotationZYX(a.z, a.y, a.x);
    }

    /** A bone's position offset from pivot, converted from blocks to model units. */
    private static Vector3f positionOffsetOf(Skeleton skeleton, BoneType type) {
        Bone bone = skeleton.getBone(type);
        if (bone == null) return new Vector3f();
        Transform t = bone.getLocalTransform();
        // 16 model units per block: a position of 0.5 becomes an offset of 8.
        return new Vector3f(t.position.x * 16f, t.position.y * 16f, t.position.z * 16f);
    }
}
