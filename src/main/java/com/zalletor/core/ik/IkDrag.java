package com.zalletor.core.ik;

import com.zalletor.core.model.RigDefinition;
import com.zalletor.core.model.Skeleton;

import org.joml.Vector3f;

/**
 * The interactive half of two-bone IK — what a live drag does.
 * <p>
 * Each solve works against the chain's current pose: its current segment lengths and the plane
 * the limb is currently bent in, so successive drag steps continue from the pose the last one
 * produced.
 */
public final class IkDrag {

    private IkDrag() {}

    /**
     * Solves the chain toward a target given relative to the root pivot, with no extra swivel.
     */
    public static TwoBoneIkSolver.Result step(Skeleton skeleton, RigDefinition rig,
                                              RigDefinition.IkChain chain, Vector3f pointerTarget) {
        return solve(skeleton, rig, chain, pointerTarget, 0f);
    }

    /**
     * Solve while turning the arm about its own reach by {@code degrees}: the target is the
     * effector's current position, and the turn is passed to the solver as the swivel.
     */
    public static TwoBoneIkSolver.Result turn(Skeleton skeleton, RigDefinition rig,
                                              RigDefinition.IkChain chain, float degrees) {
        // With the current effector as target and the current lengths, the reach stays the same
        // and only the bend plane turns about the target line.
        Vector3f effector = ChainKinematics.effectorOffsetFromRoot(skeleton, rig, chain);
        return solve(skeleton, rig, chain, effector, degrees);
    }

    /**
     * The plane the limb is currently bent in: the component of the joint offset perpendicular
     * to the root-to-effector line. Handing this back to the solver as the bend direction keeps
     * the elbow on the side it is already on.
     * <p>
     * The chain's pole is taken while the limb runs straight or any of the offsets is
     * degenerate, since an elbow that is not bent has no plane of its own to inherit.
     */
    public static Vector3f currentBend(Skeleton skeleton, RigDefinition rig,
                                       RigDefinition.IkChain chain) {
        Vector3f toMid = ChainKinematics.midOffsetFromRoot(skeleton, rig, chain);
        Vector3f effector = ChainKinematics.effectorOffsetFromRoot(skeleton, rig, chain);
        // This runs from the elbow to the effector, so its angle to toMid is the elbow's bend: 0°
        // when the limb is straight.
        Vector3f lowerSegment = new Vector3f(effector).sub(toMid);
        // The squared threshold 1e-8 means a length below 1e-4, and any such offset has no usable
        // direction.
        if (toMid.lengthSquared() < 1e-8f || lowerSegment.lengthSquared() < 1e-8f
                || effector.lengthSquared() < 1e-8f) {
            return chain.pole();
        }
        // The vector angle is in radians, while the chain's threshold is compared in degrees.
        if ((float) Math.toDegrees(toMid.angle(lowerSegment)) < chain.straightBelowDegrees()) {
            return chain.pole();
        }
        Vector3f toward = new Vector3f(effector).normalize();
        // Both vectors are fresh copies, so mutating them in place is local. Example: toMid (0,
        // 10, 3) and effector (0, 20, 0) give (0, 0, 3). The result is not normalized, since the
        // solver only uses its direction.
        return toMid.sub(toward.mul(toMid.dot(toward)));
    }

    private static TwoBoneIkSolver.Result solve(Skeleton skeleton, RigDefinition rig,
                                                RigDefinition.IkChain chain,
                                                Vector3f pointerTarget, float swivelDegrees) {
        float[] lengths = ChainKinematics.effectiveLengths(skeleton, rig, chain);
        // The lengths and the bend plane both come from the current pose, so a pose whose lengths
        // differ from the rig is solved as it stands.
        return TwoBoneIkSolver.solve(lengths[0], lengths[1], pointerTarget, swivelDegrees,
                chain.bendSign(), currentBend(skeleton, rig, chain),
                rig.limitFor(chain.mid()).pitch(), rig.twistLimitFor(chain.root()));
    }

}
