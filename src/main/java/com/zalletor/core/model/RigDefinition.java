package com.zalletor.core.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/**
 * The shape of a {@link Skeleton} as data: which {@link BoneType bone types}
 * exist, which bone each one hangs from, where its pivot is, which named
 * {@link Socket sockets} hang off them, and the joint limits, twist limits
 * and IK chains of the rig.
 *
 * <p>{@link #HUMANOID_V1_ID} names the rig built by {@link #humanoidV1}.
 */
public class RigDefinition {

    /** The {@code rigId} of the humanoid rig. */
    public static final String HUMANOID_V1_ID = "arc:humanoid_v1";

    private final String rigId;
    private final int version;

    /**
     * Pivots are in 1/16-block units; parent is null for the root.
     */
    public record BoneEntry(BoneType type, BoneType parent, float pivotX, float pivotY, float pivotZ) {}

    /**
     * A named attachment point on a bone, with an offset from its pivot.
     */
    public record Socket(String id, BoneType attachedTo, float offsetX, float offsetY, float offsetZ) {}

    /**
     * The range a joint may be posed over, in degrees about one axis.
     */
    public record AxisLimit(float minDegrees, float maxDegrees) {
        /**
         * isFree on TwistLimit relies on exactly these bounds.
         */
        public static AxisLimit free() {
            return new AxisLimit(-180f, 180f);
        }

        /**
         * Pinned to zero.
         */
        public static AxisLimit locked() {
            return new AxisLimit(0f, 0f);
        }

        public boolean allows(float degrees) {
            // Both bounds are inclusive. NaN is never allowed.
            return degrees >= minDegrees && degrees <= maxDegrees;
        }

        public float clamp(float degrees) {
            // If minDegrees exceeds maxDegrees, every input clamps to minDegrees.
            return Math.max(minDegrees, Math.min(maxDegrees, degrees));
        }

        public boolean isLocked() {
            return minDegrees == 0f && maxDegrees == 0f;
        }
    }

    /**
     * How far a joint may be posed, as pitch, yaw and roll ranges.
     *
     * <p>A hinge such as an elbow or knee is a {@code pitch} range with
     * {@code yaw} and {@code roll} locked.
     */
    public record JointLimit(BoneType bone, AxisLimit pitch, AxisLimit yaw, AxisLimit roll) {

        public static JointLimit hinge(BoneType bone, float minPitch, float maxPitch) {
            return new JointLimit(bone, new AxisLimit(minPitch, maxPitch),
                AxisLimit.locked(), AxisLimit.locked());
        }
    }

    /**
     * How far a limb may be turned about the direction it points in, given
     * as a signed range relative to a neutral pose in which the limb's +Y
     * axis points along {@code (referenceX, referenceY, referenceZ)}. The
     * reference is normalised internally.
     */
    public record TwistLimit(BoneType bone, float referenceX, float referenceY, float referenceZ, AxisLimit range) {

        /**
         * Within this many degrees of the direction opposite the reference
         * the twist is not measurable.
         */
        public static final float UNMEASURED_WITHIN_DEGREES = 10f;

        /** Twist that never fails: the default for every bone a rig does not bound. */
        public static TwistLimit free(BoneType bone) {
            return new TwistLimit(bone, 0f, 1f, 0f, AxisLimit.free());
        }

        public boolean isFree() {
            // Only a range covering at least [-180, 180] counts as free.
            return range.minDegrees() <= -180f && range.maxDegrees() >= 180f;
        }

        /**
         * The twist, in degrees within (-180, 180], the rotation carries about
         * the limb axis relative to the neutral pose. Callers should consult
         * {@link #measurable} before trusting this value.
         */
        public float degrees(Quaternionfc rotation) {
            Vector3f limbNeutral = new Vector3f(0f, 1f, 0f);
            Vector3f neutral = new Vector3f(referenceX, referenceY, referenceZ).normalize();
            // The conjugates below act as inverses because rotateTo gives unit quaternions and the
            // rotation is taken to be unit.
            Quaternionf swingToNeutral = new Quaternionf().rotateTo(limbNeutral, neutral);
            // Express the rotation relative to the neutral pose, then remove
            // the swing to leave the twist about +Y.
            Quaternionf fromNeutral = swingToNeutral.conjugate().mul(rotation);
            // Where +Y ends up; near -Y the swing below has no unique axis, which is what
            // measurable() guards against.
            Vector3f pointing = fromNeutral.transform(new Vector3f(limbNeutral));
            Quaternionf swing = new Quaternionf().rotateTo(limbNeutral, pointing);
            // Removing the swing leaves a rotation about +Y only, so w and y alone give its angle.
            Quaternionf twist = swing.conjugate().mul(fromNeutral);
            double cosHalf = twist.w;
            double sinHalf = twist.y;
            // For example, w = y = 0.7071 gives 2·45 = 90°. Since atan2 returns (-180°, 180°],
            // doubling gives (-360°, 360°]; for example w = -0.7071, y = 0.7071 gives 270°, which
            // the loops below wrap to -90°.
            double degrees = Math.toDegrees(2.0 * Math.atan2(sinHalf, cosHalf));
            while (degrees > 180) degrees -= 360;
            while (degrees <= -180) degrees += 360;
            return (float) degrees;
        }

        /**
         * Whether the limb points more than {@link #UNMEASURED_WITHIN_DEGREES}
         * away from the direction opposite the reference, so that its twist
         * can be measured.
         */
        public boolean measurable(Quaternionfc rotation) {
            Vector3f pointing = rotation.transform(new Vector3f(0f, 1f, 0f));
            // Equivalent to the limb in degrees() pointing near -Y once the neutral swing is
            // removed.
            Vector3f pole = new Vector3f(referenceX, referenceY, referenceZ).normalize().negate();
            // The comparison is strict, so a limb exactly 10° from the pole is unmeasurable.
            return pointing.angle(pole) > Math.toRadians(UNMEASURED_WITHIN_DEGREES);
        }

        /** Whether the limit is free, or the twist is measurable and inside the range. */
        public boolean allows(Quaternionfc rotation) {
            // && binds tighter than ||: a free limit skips measuring, and a bounded limit fails
            // whenever the twist is unmeasurable.
            return isFree() || measurable(rotation) && range.allows(degrees(rotation));
        }
    }

    /**
     * A two-bone IK chain from {@code root} through {@code mid} to an
     * effector.
     *
     * <p>{@code (effectorX, effectorY, effectorZ)} is the effector's offset
     * from {@code mid}. {@code bendSign} must be -1 or +1, the pole must be
     * non-zero, and {@code straightBelowDegrees} must lie strictly between
     * 0 and 90.
     */
    public record IkChain(String id, BoneType root, BoneType mid,
                          float effectorX, float effectorY, float effectorZ,
                          float bendSign, float poleX, float poleY, float poleZ,
                          float straightBelowDegrees) {

        public IkChain {
            // NaN fails both comparisons and is rejected too.
            if (bendSign != 1f && bendSign != -1f) {
                throw new IllegalArgumentException("IK chain " + id + " must bend one way or the "
                    + "other: bendSign is -1 or +1, not " + bendSign);
            }
            float pole2 = poleX * poleX + poleY * poleY + poleZ * poleZ;
            // A squared length below 1e-8 is a pole length below 1e-4.
            if (pole2 < 1.0e-8f) {
                // Stored as given; pole() normalises on read.
                throw new IllegalArgumentException("IK chain " + id + " needs a pole: which way its "
                    + "joint points");
            }
            // Written as a negation so that NaN is rejected as well.
            if (!(straightBelowDegrees > 0f && straightBelowDegrees < 90f)) {
                throw new IllegalArgumentException("IK chain " + id + " needs a small straight-limb "
                    + "threshold, in degrees of bend, not " + straightBelowDegrees);
            }
        }

        /** The pole as a unit vector. */
        public Vector3f pole() {
            return new Vector3f(poleX, poleY, poleZ).normalize();
        }
    }

    private final List<BoneEntry> bones = new ArrayList<>();
    private final Map<String, Socket> sockets = new LinkedHashMap<>();
    private final Map<BoneType, JointLimit> limits = new LinkedHashMap<>();
    private final Map<BoneType, TwistLimit> twistLimits = new LinkedHashMap<>();
    private final Map<String, IkChain> chains = new LinkedHashMap<>();
    private final List<String> tags = new ArrayList<>();

    public RigDefinition(String rigId, int version) {
        this.rigId = rigId;
        this.version = version;
    }

    public String getRigId() {
        return rigId;
    }

    public int getVersion() {
        return version;
    }

    public List<BoneEntry> getBones() {
        return bones;
    }

    public Map<String, Socket> getSockets() {
        return sockets;
    }

    public List<String> getTags() {
        return tags;
    }

    public RigDefinition addBone(BoneType type, BoneType parent, float pivotX, float pivotY, float pivotZ) {
        // Duplicates are not checked; upperSegmentLength uses the first entry for a type.
        bones.add(new BoneEntry(type, parent, pivotX, pivotY, pivotZ));
        return this;
    }

    public RigDefinition addSocket(String id, BoneType attachedTo, float offsetX, float offsetY, float offsetZ) {
        // put replaces an existing socket with the same id; the map keeps its original position.
        // Limits, twist limits and chains behave the same way.
        sockets.put(id, new Socket(id, attachedTo, offsetX, offsetY, offsetZ));
        return this;
    }

    public RigDefinition addTag(String tag) {
        tags.add(tag);
        return this;
    }

    public Socket getSocket(String id) {
        return sockets.get(id);
    }

    public Map<BoneType, JointLimit> getLimits() {
        return limits;
    }

    public Map<String, IkChain> getChains() {
        return chains;
    }

    public RigDefinition addLimit(JointLimit limit) {
        limits.put(limit.bone(), limit);
        return this;
    }

    public RigDefinition addChain(IkChain chain) {
        chains.put(chain.id(), chain);
        return this;
    }

    /** The limit on a joint, defaulting to free when the rig says nothing about it. */
    public JointLimit limitFor(BoneType bone) {
        // The free default is built on each call and not stored.
        return limits.getOrDefault(bone, new JointLimit(bone,
            AxisLimit.free(), AxisLimit.free(), AxisLimit.free()));
    }

    public Map<BoneType, TwistLimit> getTwistLimits() {
        return twistLimits;
    }

    public RigDefinition addTwistLimit(TwistLimit limit) {
        twistLimits.put(limit.bone(), limit);
        return this;
    }

    /** The twist limit on a bone, defaulting to free when the rig says none. */
    public TwistLimit twistLimitFor(BoneType bone) {
        return twistLimits.getOrDefault(bone, TwistLimit.free(bone));
    }

    public IkChain getChain(String id) {
        return chains.get(id);
    }

    /**
     * The length of {@code chain}'s upper segment: the length of the pivot
     * offset of the {@link BoneEntry} for {@code chain.mid()}.
     *
     * @throws IllegalStateException if this rig declares no such bone
     */
    public float upperSegmentLength(IkChain chain) {
        // The mid bone's pivot is its offset from the root bone, so its length is the upper
        // segment. For example, RIGHT_FOREARM (0, 4, 0) gives 4; with the effector at (0, 6, 0)
        // the arm reaches 10.
        for (BoneEntry entry : bones) {
            if (entry.type() == chain.mid()) {
                return length(entry.pivotX(), entry.pivotY(), entry.pivotZ());
            }
        }
        throw new IllegalStateException("Chain '" + chain.id() + "' names mid bone " + chain.mid()
            + ", which this rig does not declare.");
    }

    /** The lower segment runs from the mid bone to the effector. */
    public float lowerSegmentLength(IkChain chain) {
        return length(chain.effectorX(), chain.effectorY(), chain.effectorZ());
    }

    private static float length(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * The humanoid rig. The bones and pivots are copied from
     * {@link HumanoidSkeleton}; sockets, IK chains, hinge limits and twist
     * limits are added on top.
     */
    public static RigDefinition humanoidV1() {
        RigDefinition rig = new RigDefinition(HUMANOID_V1_ID, 1);
        rig.addTag("humanoid").addTag("player-compatible");

        Skeleton reference = new HumanoidSkeleton();
        // Enum order puts parents before children, and types the skeleton lacks are skipped.
        for (BoneType type : BoneType.values()) {
            Bone bone = reference.getBone(type);
            if (bone == null) continue;
            BoneType parent = bone.getParent() != null ? bone.getParent().getType() : null;
            Vector3f pivot = bone.getPivot();
            // Pivot components are copied as floats, so the rig does not share the skeleton's
            // vectors.
            rig.addBone(type, parent, pivot.x, pivot.y, pivot.z);
        }

        // Held items
        rig.addSocket("weapon_main", BoneType.WEAPON_MAIN, 0f, 0f, 0f);
        rig.addSocket("weapon_offhand", BoneType.WEAPON_OFFHAND, 0f, 0f, 0f);
        // Head, at the head pivot
        rig.addSocket("head", BoneType.HEAD, 0f, 0f, 0f);
        // Back, on the body: 2 units along +Y and 1 unit along -Z
        rig.addSocket("back", BoneType.BODY, 0f, 2f, -1f);
        // Anchors on the body
        rig.addSocket("aura_anchor", BoneType.BODY, 0f, 6f, 0f);
        // The two anchors share a position but have distinct ids.
        rig.addSocket("prana_anchor", BoneType.BODY, 0f, 6f, 0f);

        // Two-bone chains for each arm and leg; effectors 6 units from the mid bone
        rig.addChain(new IkChain("right_arm", BoneType.RIGHT_ARM, BoneType.RIGHT_FOREARM,
            0f, 6f, 0f, -1f, -1f, 1f, 1f, 2f));
        // Arguments after the mid bone: effector offset, bendSign, pole, and the straight-limb
        // threshold in degrees. Arm chains bend with sign -1 and leg chains with +1, matching the
        // signs of the hinge ranges below. Poles are mirrored in X.
        rig.addChain(new IkChain("left_arm", BoneType.LEFT_ARM, BoneType.LEFT_FOREARM,
            0f, 6f, 0f, -1f, 1f, 1f, 1f, 2f));
        rig.addChain(new IkChain("right_leg", BoneType.RIGHT_LEG, BoneType.RIGHT_SHIN,
            0f, 6f, 0f, 1f, -1f, 0f, -2f, 2f));
        rig.addChain(new IkChain("left_leg", BoneType.LEFT_LEG, BoneType.LEFT_SHIN,
            0f, 6f, 0f, 1f, 1f, 0f, -2f, 2f));

        // Elbows and knees are hinges; shoulders and hips have no joint limit.
        rig.addLimit(JointLimit.hinge(BoneType.RIGHT_FOREARM, -150f, 0f));
        // Forearm hinges range over negative pitch, shin hinges over positive pitch.
        rig.addLimit(JointLimit.hinge(BoneType.LEFT_FOREARM, -150f, 0f));
        rig.addLimit(JointLimit.hinge(BoneType.RIGHT_SHIN, 0f, 150f));
        rig.addLimit(JointLimit.hinge(BoneType.LEFT_SHIN, 0f, 150f));

        // Arm twist: ±100° about a neutral pointing sideways and toward -Z.
        rig.addTwistLimit(new TwistLimit(BoneType.RIGHT_ARM, -1f, 0f, -1f, new AxisLimit(-100f, 100f)));
        // References are normalised, so (±1, 0, -1) points 45° between the side axis and -Z. The
        // right arm uses -X and the left arm +X.
        rig.addTwistLimit(new TwistLimit(BoneType.LEFT_ARM, 1f, 0f, -1f, new AxisLimit(-100f, 100f)));
        // Leg twist: ±45° about a neutral pointing toward -Z.
        rig.addTwistLimit(new TwistLimit(BoneType.RIGHT_LEG, 0f, 0f, -1f, new AxisLimit(-45f, 45f)));
        rig.addTwistLimit(new TwistLimit(BoneType.LEFT_LEG, 0f, 0f, -1f, new AxisLimit(-45f, 45f)));
        return rig;
    }
}
