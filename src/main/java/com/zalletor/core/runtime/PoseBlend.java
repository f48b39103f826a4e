package com.zalletor.core.runtime;

import com.zalletor.core.animation.BlendStyle;
import com.zalletor.core.model.BodyAttachment;
import com.zalletor.core.model.Bone;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.HumanoidSkeleton;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.model.Transform;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The runtime side of one playing blend.
 *
 * <p>In {@link BlendStyle#SNAP} style the outgoing pose becomes a residual on top of the incoming clip, and
 * that residual decays to zero over the blend. The residual is anchored to the incoming clip's first pose in
 * {@link #begin}; until then the blend applies nothing. When a pose of the outgoing motion a little ahead is
 * known, the decay starts with that motion's velocity instead of from rest.
 *
 * <p>In {@link BlendStyle#FLOW} style the incoming pose is crossfaded directly from a held snapshot of the
 * outgoing pose.
 */
final class PoseBlend {

    /** Offsets smaller than this are treated as none. */
    private static final double NEGLIGIBLE = 1e-7;

    final BlendStyle style;
    final double lengthTicks;
    /** The runtime clock at which the blend began. */
    final double startTicks;
    /** How far ahead of {@code source} the pose in {@code sourceAhead} lies, in ticks. */
    private final double aheadTicks;

    /** Fixed pose the crossfade runs from ({@link BlendStyle#FLOW} only). Null for SNAP. */
    private final Skeleton held;

    /** The pose the outgoing motion was showing, which the SNAP residual starts from. Null for FLOW. */
    private final Skeleton source;

    /**
     * The outgoing motion's pose {@code aheadTicks} later, used for its starting velocity
     * ({@link BlendStyle#SNAP} only). Null when none was given, and for FLOW.
     */
    private final Skeleton sourceAhead;

    /** Per-bone decay state, valid after {@link #begin}. */
    private final Map<BoneType, SnapBone> snap = new EnumMap<>(BoneType.class);

    private boolean begun;

    /**
     * @param snapshotAhead the outgoing pose {@code aheadTicks} later; SNAP style only, may be null
     */
    PoseBlend(final BlendStyle style, final double lengthTicks, final double startTicks,
              final Skeleton snapshot, final Skeleton snapshotAhead, final double aheadTicks,
              final Set<BoneType> attachments) {
        this.style = style;
        this.lengthTicks = lengthTicks;
        this.startTicks = startTicks;
        this.aheadTicks = aheadTicks;
        // Each style keeps only the copies it reads. copyIn builds a new skeleton, so the blend
        // does not share the caller's snapshot object.
        if (style == BlendStyle.FLOW) {
            this.held = copyIn(snapshot, attachments);
            this.source = null;
            this.sourceAhead = null;
        } else {
            this.held = null;
            this.source = copyIn(snapshot, attachments);
            this.sourceAhead = snapshotAhead == null ? null : copyIn(snapshotAhead, attachments);
        }
    }

    /** True if this is a SNAP blend still waiting for {@link #begin} — it has no target yet. */
    boolean awaitingTarget() {
        return style == BlendStyle.SNAP && !begun;
    }

    /**
     * Anchors a SNAP blend to the pose the incoming clip starts from. Does nothing for
     * {@link BlendStyle#FLOW} or once already begun.
     */
    void begin(final Skeleton targetAtStart) {
        if (style != BlendStyle.SNAP || begun) {
            return;
        }
        // Set before the loop, so begin anchors only once. Bones missing from either pose get no
        // entry and later receive no residual.
        this.begun = true;
        for (final BoneType bone : BoneType.values()) {
            final Bone now = source.getBone(bone);
            final Bone then = targetAtStart.getBone(bone);
            if (now == null || then == null) {
                continue;
            }
            final Bone ahead = this.sourceAhead == null ? null : this.sourceAhead.getBone(bone);
            this.snap.put(bone, SnapBone.of(now.getLocalTransform(),
                                            ahead == null ? null : ahead.getLocalTransform(),
                                            aheadTicks, then.getLocalTransform(), lengthTicks));
        }
    }

    /** True once the blend has run its length. */
    boolean finished(final double now) {
        return now - startTicks >= lengthTicks;
    }

    /** 0 = holding the snapshot, 1 = entirely the new motion. Always 1 for SNAP. */
    double motionWeight(final double now) {
        if (style == BlendStyle.SNAP) {
            return 1.0;
        }
        // Clamped to [0, 1]. Example: start 10, length 4, now 11 gives 0.25.
        return Math.max(0.0, Math.min(1.0, (now - startTicks) / lengthTicks));
    }

    /**
     * Blend into {@code target}, the newly-sampled incoming-clip pose. Does nothing once finished.
     */
    void apply(final Skeleton target, final double now) {
        // A clock earlier than startTicks counts as the blend's first tick. The early return below
        // also means a zero length never reaches the division.
        final double tau = Math.max(0.0, now - startTicks);
        if (tau >= lengthTicks) {
            return;
        }
        if (style == BlendStyle.FLOW) {
            final float blend = (float) (tau / lengthTicks);
            for (final BoneType bone : BoneType.values()) {
                final Bone fromBone = held.getBone(bone);
                final Bone toBone = target.getBone(bone);
                if (fromBone == null || toBone == null) {
                    continue;
                }
                final Transform from = fromBone.getLocalTransform();
                final Transform to = toBone.getLocalTransform();
                // Rotation is slerped along the shortest path and position is lerped linearly.
                // Both are written into the target's own transforms.
                to.setFromQuaternion(Transform.slerpShortestPath(from.getRotationQuaternion(),
                                                                 to.getRotationQuaternion(), blend));
                to.position.set(from.position.x + (to.position.x - from.position.x) * blend,
                                from.position.y + (to.position.y - from.position.y) * blend,
                                from.position.z + (to.position.z - from.position.z) * blend);
            }
            return;
        }
        if (!begun) {
            // No target pose yet, so there is no residual to add.
            return;
        }
        // Only bones anchored in begin receive a residual. Bones the target lacks are skipped.
        for (final Map.Entry<BoneType, SnapBone> entry : this.snap.entrySet()) {
            final Bone bone = target.getBone(entry.getKey());
            if (bone != null) {
                entry.getValue().apply(bone.getLocalTransform(), tau);
            }
        }
    }

    /**
     * A copy of {@code pose} with the given attachments re-expressed. Done once here, so that
     * {@link #apply} does not redo it on every frame.
     */
    static Skeleton copyIn(final Skeleton pose, final Set<BoneType> attachments) {
        final Skeleton copy = new HumanoidSkeleton();
        copyPose(pose, copy);
        BodyAttachment.reexpress(copy, attachments);
        return copy;
    }

    static void copyPose(final Skeleton from, final Skeleton to) {
        for (final BoneType bone : BoneType.values()) {
            final Bone src = from.getBone(bone);
            final Bone dst = to.getBone(bone);
            if (src == null || dst == null) {
                continue;
            }
            dst.getLocalTransform().set(src.getLocalTransform());
        }
        // The attached-to-body state travels with the copied transforms.
        to.setAttachedToBody(from.getAttachedToBody());
    }

    /**
     * The outgoing motion at one bone, expressed as a decaying residual on top of the incoming clip: an axis
     * and a quintic angle about it, and three quintic position offsets.
     */
    private record SnapBone(Vector3f axis, Quintic angle, Quintic px, Quintic py, Quintic pz) {

        /**
         * @param decayTicks the blend's length, over which the residual decays to zero
         */
        static SnapBone of(final Transform outgoing, final Transform outgoingAhead, final double aheadTicks,
                           final Transform incoming, final double decayTicks) {
            // q is outgoing times the inverse of incoming, so q applied ahead of incoming gives
            // back outgoing. At tau 0 the residual, premultiplied in apply, reproduces the
            // outgoing rotation exactly.
            final Quaternionf q = new Quaternionf(outgoing.rotation)
                    .mul(new Quaternionf(incoming.rotation).invert());
            // Negating every component gives the same rotation. Keeping w non-negative keeps
            // theta0 within [0, pi].
            if (q.w < 0.0f) { // shortest arc
                q.set(-q.x, -q.y, -q.z, -q.w);
            }
            final double vectorLength = Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z);
            final double theta0 = 2.0 * Math.atan2(vectorLength, q.w); // [0, pi]
            final Vector3f axis = vectorLength > NEGLIGIBLE
                    ? new Vector3f((float) (q.x / vectorLength), (float) (q.y / vectorLength), (float) (q.z / vectorLength))
                    : new Vector3f(1.0f, 0.0f, 0.0f); // already at rest - axis unused
            double theta1 = 0.0;
            double vx1 = 0.0, vy1 = 0.0, vz1 = 0.0;
            // Without an ahead pose, or with aheadTicks 0 or less, every starting velocity stays 0
            // and the decay starts from rest.
            if (outgoingAhead != null && aheadTicks > 0.0) {
                final Quaternionf q1 = new Quaternionf(outgoingAhead.rotation)
                        .mul(new Quaternionf(incoming.rotation).invert());
                // Only the part of the ahead rotation about the same axis is measured. Any twist
                // about other axes is dropped, so theta1 is a signed angle comparable with theta0.
                final double view = q1.x * axis.x + q1.y * axis.y + q1.z * axis.z; // how aligned with the axis
                theta1 = 2.0 * Math.atan2(view, q1.w);
                if (theta1 > Math.PI) {
                    theta1 -= 2.0 * Math.PI;
                }
                if (theta1 < -Math.PI) {
                    theta1 += 2.0 * Math.PI;
                }
                // Example: theta0 0.5 rad, ahead angle 0.4 rad, aheadTicks 2 gives -0.05 rad per
                // tick, which is motion toward zero.
                theta1 = (theta1 - theta0) / aheadTicks; // angular speed about the axis
                vx1 = (outgoingAhead.position.x - outgoing.position.x) / aheadTicks;
                vy1 = (outgoingAhead.position.y - outgoing.position.y) / aheadTicks;
                vz1 = (outgoingAhead.position.z - outgoing.position.z) / aheadTicks;
            }
            return new SnapBone(axis,
                                Quintic.of(theta0, theta1, decayTicks),
                                Quintic.of(outgoing.position.x - incoming.position.x, vx1, decayTicks),
                                Quintic.of(outgoing.position.y - incoming.position.y, vy1, decayTicks),
                                Quintic.of(outgoing.position.z - incoming.position.z, vz1, decayTicks));
        }

        /**
         * Adds the decaying residual at {@code tau} ticks into the blend to {@code out}, the freshly-sampled
         * incoming pose at this bone.
         */
        void apply(final Transform out, final double tau) {
            // at returns exactly 0 after the decay or for ZERO, so no rotation work is done then.
            final double theta = this.angle.at(tau);
            if (theta != 0.0) {
                final Quaternionf residual = new Quaternionf().fromAxisAngleRad(this.axis, (float) theta);
                final Quaternionf q = residual.mul(out.rotation);
                // Normalised so the float product does not drift from unit length.
                q.normalize();
                out.setFromQuaternion(q);
            }
            out.position.add((float) this.px.at(tau),
                             (float) this.py.at(tau),
                             (float) this.pz.at(tau));
        }

    }

    /**
     * A scalar decay by a quintic that starts at a position and velocity and comes to rest at zero — zero
     * value, velocity and acceleration — at the end of its length.
     */
    record Quintic(double sign, double x0, double v0, double a0,
                   double a, double b, double c, double length) {
        static final Quintic ZERO = new Quintic(1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

        /**
         * @param length the time available for the decay
         */
        static Quintic of(double x0, double v0, final double length) {
            // Flip the signs so the position always starts positive; the velocity is flipped too.
            double sign = 1.0;
            // After this x0 is never negative. sign restores the direction in at.
            if (x0 < 0) {
                sign = -1;
                x0 = -x0;
                v0 = -v0;
            }
            // A negligible offset, or no time to decay, adds nothing even if the motion has speed.
            if (x0 < NEGLIGIBLE || length <= 0.0) {
                return ZERO;
            }
            // Motion away from zero is not carried into the decay.
            if (v0 > 0) {
                v0 = 0;
            }
            // Motion toward zero shortens the decay so that it does not overshoot.
            double t = length;
            if (v0 < 0) {
                // The decay is never shorter than the clip allows. Example: x0 1, v0 -0.5 caps t
                // at 10, so a length of 6 stays 6 and a length of 20 becomes 10.
                t = Math.min(t, -5.0 * x0 / v0);
            }
            // The starting acceleration is never negative and is zero when starting from rest.
            // Example: x0 1, v0 -0.5, t 6 gives (24 - 20) / 36, about 0.111, which brakes the
            // approach to zero.
            final double a0 = Math.max(0.0, (-8.0 * v0 * t - 20.0 * x0) / (t * t));
            // a, b and c make value, velocity and acceleration all zero at t. Example: x0 1, v0 0,
            // t 10 gives a0 0, a -6e-5, b 1.5e-3, c -0.01, and -6 + 15 - 10 + 1 = 0 at tau 10.
            final double a = -(a0 * t * t + 6.0 * v0 * t + 12.0 * x0) / (2.0 * Math.pow(t, 5.0));
            final double b = (3.0 * a0 * t * t + 16.0 * v0 * t + 30.0 * x0) / (2.0 * Math.pow(t, 4.0));
            final double c = -(3.0 * a0 * t * t + 12.0 * v0 * t + 20.0 * x0) / (2.0 * Math.pow(t, 3.0));
            return new Quintic(sign, x0, v0, a0, a, b, c, t);
        }

        double at(final double tau) {
            // Past its length the value is 0, matching the rest state the coefficients reach
            // there. A length of 0 makes ZERO always 0.
            if (tau >= this.length || this.length == 0) {
                return 0.0;
            }
            final double t2 = tau * tau;
            final double t3 = t2 * tau;
            final double t4 = t2 * t2;
            final double t5 = t3 * t2;
            return (this.a * t5 + this.b * t4 + this.c * t3 + 0.5 * this.a0 * t2 + this.v0 * tau + this.x0) * this.sign;
        }

    }

}
