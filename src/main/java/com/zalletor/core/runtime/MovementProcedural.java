package com.zalletor.core.runtime;

import com.zalletor.core.graph.AnimationGraph;
import com.zalletor.core.ik.ChainKinematics;
import com.zalletor.core.ik.TwoBoneIkSolver;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.RigDefinition;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.model.Transform;

/**
 * Procedural movement, layered over the clip: hip lead from the travel angle,
 * a chest that turns back part of it, lean into turns and acceleration, turn
 * debt, and foot lock so a planted foot stays on its ground point.
 *
 * <p>The turn, lean and feet parts only run in graph states that ask for them.
 * Foot lock can be switched off as a whole with {@link #setFootIk(boolean)}.
 */
public final class MovementProcedural {

    /** Switch for the foot lock. Off by default. */
    private static volatile boolean footIk;

    // ---------------------------------------------------------------------
    // Tuning constants.
    // ---------------------------------------------------------------------

    public static final String LOCKED_ON = "locked_on";

    public static final String HEAD_FOLLOWS_LOOK = "head_follows_look";

    public static final String TURN_DEBT = "turn_debt";

    /**
     * Peak lead in degrees. sin(2 × angle) is zero at 0, 90 and 180 degrees of travel and largest
     * at 45, which gives 20 degrees. At 20 this stays under the 35 clamp.
     */
    static final float HIP_LEAD = 20f;
    static final float HIP_LEAD_MAX = 35f;
    /** Share of the hip lead the chest turns back. */
    static final float CHEST_LAG = 0.6f;
    /** Most of the clip's yaw the chest cancels while locked on, degrees. */
    static final float LOCKED_CHEST_MAX = 45f;

    /**
     * Bank target is 2.9 × turn rate × speed, clamped to ±15. A turn rate of 10 at speed 0.3 gives
     * 8.7.
     */
    static final float BANK = 2.9f;
    static final float BANK_MAX = 15f;

    /**
     * Pitch target is 40 × acceleration. 0.1 gives 4; anything from 0.2 up clamps to 8.
     */
    static final float PITCH = 40f;
    static final float PITCH_MAX = 8f;

    /** Largest turn debt, degrees. */
    static final float DEBT_MAX = 90f;
    /** Debt only <em>builds</em> while standing still — see {@link #tick()}. */
    static final float STANDING = 0.02f;
    /** Fraction a value closes on its target per tick. */
    static final float EASE = 0.35f;
    /** Per-part ease: a part eases in only when its <em>own</em> condition holds. */
    static final float PART_STEP = 0.25f;
    /** Fraction of the debt repaid per tick once turning stops. */
    static final float DEBT_RELEASE = 0.55f;

    /** A foot may plant at or below this model height (Y down, ground at 24). */
    static final float PLANT_AT = 23.75f;
    /** Above this model height a planted foot counts as lifted. */
    static final float LIFT_AT = 23.5f;
    /** Beyond this many model units from its anchor a planted foot lets go. */
    static final float LET_GO = 4f;
    /**
     * A foot counts as still when it moves no more than this share of the body's
     * own movement, plus the slack below.
     */
    static final double STILL_SHARE = 0.5;
    /** Stillness allowance per sample, in model units. */
    static final double STILL_SLACK = 0.12;
    /** The knee must be bent at least this many degrees to plant. */
    static final float KNEE_NEEDED = 6f;
    /** Below this sideways offset from the hip-foot line the knee hint falls back to −Z. */
    static final float KNEE_SIDE = 1f;

    /** How fast a foot's influence fades once it lets go, per tick. */
    static final float FOOT_STEP = 0.5f;

    /** World blocks per model unit. */
    static final double BLOCKS_PER_UNIT = 0.05859375;

    public static boolean footIk() {
        return footIk;
    }

    public static void setFootIk(boolean on) {
        footIk = on;
    }

    private static final RigDefinition RIG = RigDefinition.humanoidV1();

    private final PlayerAnimationController owner;

    private float hipLead, hipLeadO;
    private float lockedHips;
    private float bank, bankO;
    private float pitch, pitchO;
    private float debt, debtO;
    /** The debt carried through the current turn state, before the clip pays it off. */
    private float debtAtTurnStart;
    private boolean inTurn;

    /**
     * Per-part weights that ease toward the state's procedural parts, so a part
     * fades in and out instead of switching.
     */
    private float turnWeight, leanWeight, feetWeight;

    /** Degrees the camera turned since last tick. */
    private float yawChange;

    private WorldFrame frame;
    private final Foot right;
    private final Foot left;

    /** The player's world position and body yaw, used to pin planted feet in world space. */
    public record WorldFrame(double x, double y, double z, float yaw) {}

    void setFrame(WorldFrame f) {
        this.frame = f;
    }

    /**
     * Overwrites rather than adds, so only the last value before tick() counts. tick() then resets
     * it.
     */
    void noteYawChange(float degrees) {
        this.yawChange = degrees;
    }

    /** The turn debt, degrees. */
    public float debt() {
        return debt;
    }

    /** Whether a foot is planted and fully held. */
    boolean footHeld(int leg) {
        // 0 is the right leg; any other value means the left.
        Foot f = leg == 0 ? right : left;
        return f.planted && f.weight >= 1f;
    }

    // -- For the overlay. --
    float hipLead() { return hipLead; }
    float bank() { return bank; }
    float pitch() { return pitch; }

    MovementProcedural(PlayerAnimationController owner) {
        this.owner = owner;
        this.right = new Foot(RIG.getChain("right_leg"));
        this.left = new Foot(RIG.getChain("left_leg"));
    }

    /** Advance the procedural values by one tick. */
    void tick() {
        AnimationGraph.State state = owner.baseState();
        boolean played = owner.baseDirectPlay();
        java.util.Set<AnimationGraph.Procedural> parts =
                state == null ? java.util.Set.of() : state.procedural();

        // Each part eases in on its own condition and out when it ends, so entering
        // a state without a part can never leave stale motion in it. Direct-played
        // clips get no turn and no feet.
        turnWeight = fade(turnWeight, !played && (parts.contains(AnimationGraph.Procedural.TURN)
                || (state != null && state.paysTurnDebt())));
        leanWeight = fade(leanWeight, parts.contains(AnimationGraph.Procedural.LEAN));
        feetWeight = fade(feetWeight, footIk && !played && parts.contains(AnimationGraph.Procedural.FEET));

        float speed = (float) owner.parameterOr("speed", 0.0);
        float travelAngle = (float) owner.parameterOr("travel_angle", 0.0);
        float turnRate = (float) owner.parameterOr("turn_rate", 0.0);
        float acceleration = (float) owner.parameterOr("acceleration", 0.0);
        boolean locked = owner.parameterOr(LOCKED_ON, 0.0) != 0.0;

        // The previous values are kept so apply() can interpolate between ticks.
        hipLeadO = hipLead;
        bankO = bank;
        pitchO = pitch;
        debtO = debt;

        // -- Hip lead: follows sin(2 × travel angle); none while locked on or
        // standing. --
        float targetLead = (locked || speed < STANDING) ? 0f
                : clamp(HIP_LEAD * (float) Math.sin(Math.toRadians(2.0 * travelAngle)), HIP_LEAD_MAX);
        // Closes 35% of the gap per tick and never lands exactly: 20 goes to 13, then 8.45 toward
        // 0.
        hipLead += EASE * (targetLead - hipLead);

        // -- Bank: turn rate times speed. --
        float targetBank = clamp(BANK * turnRate * speed, BANK_MAX);
        bank += EASE * (targetBank - bank);

        // -- Pitch: acceleration reads as lean at the waist. --
        float targetPitch = clamp(PITCH * acceleration, PITCH_MAX);
        pitch += EASE * (targetPitch - pitch);

        // -- Turn debt: the yaw the hips and chest still owe the camera. A turn
        // state pays it off over its clip; standing still builds it; otherwise
        // it is repaid. --
        boolean standing = speed < STANDING;
        if (state != null && state.paysTurnDebt() && !played) {
            // Keep adding the camera's turn while the state runs, and pay it off
            // as the clip advances.
            if (!inTurn) {
                inTurn = true;
                // Captured only on entering the state; camera turn during the state is then added
                // on top of it.
                debtAtTurnStart = debt;
            }
            debtAtTurnStart += yawChange;
            // Debt falls linearly with the clip's normalized time. An entry debt of 60 is 30 at
            // time 0.5 and 0 at time 1.
            debt = debtAtTurnStart * (float) (1.0 - owner.baseNormalizedTime());
        } else {
            inTurn = false;
            if (turnWeight > 0f && standing) {
                debt += yawChange;
                if (Math.abs(debt) > DEBT_MAX) {
                    debt = Math.signum(debt) * DEBT_MAX;
                }
            } else {
                // Repaid at a steady fraction per tick.
                debt *= (1f - DEBT_RELEASE);
                if (Math.abs(debt) < 0.05f) {
                    debt = 0f;
                }
            }
        }
        yawChange = 0f;
        owner.senseFloat(TURN_DEBT, debt);

        // Feet tick after the debt, dropping anchors that have fully faded.
        right.tick();
        left.tick();
    }

    /** Ease a part's weight toward fully-on or fully-off; ~4 ticks either way. */
    private static float fade(float weight, boolean on) {
        // A step of 0.25 takes 4 ticks from 0 to 1; the result stays within [0, 1].
        return Math.max(0f, Math.min(1f, weight + (on ? PART_STEP : -PART_STEP)));
    }

    private static float clamp(float v, float max) {
        return Math.max(-max, Math.min(max, v));
    }

    /**
     * Layer the motion and foot lock into the pose, lerped between the tick
     * values by {@code aheadTicks}. Mutates the root, the torso and, under foot
     * lock, the legs.
     *
     * @param drawn the player is drawn this frame; the foot lock only runs then
     */
    void apply(Skeleton out, double aheadTicks, boolean drawn) {
        // Clamped so frames never extrapolate past the current tick.
        float a = (float) Math.max(0, Math.min(1, aheadTicks));
        float leadSmooth = lerp(hipLeadO, hipLead, a) * turnWeight;
        float debtSmooth = lerp(debtO, debt, a) * turnWeight;
        float bankSmooth = lerp(bankO, bank, a) * leanWeight;
        float pitchSmooth = lerp(pitchO, pitch, a) * leanWeight;
        boolean locked = owner.parameterOr(LOCKED_ON, 0.0) != 0.0;
        if (leadSmooth == 0f && debtSmooth == 0f && bankSmooth == 0f && pitchSmooth == 0f
                && feetWeight == 0f && !locked) {
            return;
        }

        Transform root = out.getBone(BoneType.ROOT).getLocalTransform();
        Transform torso = out.getBone(BoneType.BODY).getLocalTransform();

        // While locked on, the chest cancels the clip's own yaw, up to 45 degrees.
        float headExtra = 0f;
        // The clip's yaw is read before the root is rewritten below, so the chest cancels the
        // clip's yaw only, not the added hip turn.
        if (locked && turnWeight > 0f) {
            float clipYaw = modelYaw(root.getRotationQuaternion());
            headExtra = -clamp(clipYaw, LOCKED_CHEST_MAX) * turnWeight;
        }

        // The hips turn by the lead and the debt; the chest turns back by part
        // of the lead and all of the debt.
        // Yaw, then pitch, then roll, applied before the clip's root rotation.
        float hipsModelYaw = -(leadSmooth + debtSmooth);
        org.joml.Quaternionf extra = new org.joml.Quaternionf()
                .rotateY((float) Math.toRadians(hipsModelYaw))
                .rotateX((float) Math.toRadians(pitchSmooth))
                .rotateZ((float) Math.toRadians(bankSmooth));
        root.setFromQuaternion(extra.mul(root.getRotationQuaternion(), new org.joml.Quaternionf()));

        float torsoModelYaw = CHEST_LAG * leadSmooth + debtSmooth + headExtra;
        if (torsoModelYaw != 0f) {
            org.joml.Quaternionf c = new org.joml.Quaternionf()
                    .rotateY((float) Math.toRadians(torsoModelYaw));
            torso.setFromQuaternion(c.mul(torso.getRotationQuaternion(), new org.joml.Quaternionf()));
        }

        // -- Foot lock. Runs after the hips so it sees the real leg pose. Players
        // not drawn run no foot pass at all. --
        if (drawn) {
            if (frame != null && feetWeight > 0f) {
                double now = owner.nowTicks(aheadTicks);
                right.apply(out, now);
                left.apply(out, now);
            } else {
                // Without a frame or outside a feet state the feet let go.
                right.release();
                left.release();
            }
        }
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * The yaw (degrees) the model currently faces, where 0 is facing −Z. Read from
     * the posed root quaternion by pushing the model's forward axis through it.
     */
    static float modelYaw(org.joml.Quaternionf q) {
        // With the identity, forward is (0,0,−1) and gives 0. A rotation that sends forward to −X
        // gives 90.
        org.joml.Vector3f fwd = q.transform(new org.joml.Vector3f(0, 0, -1));
        return (float) Math.toDegrees(Math.atan2(-fwd.x, -fwd.z));
    }

    // -- Frames ----------------------------------------------------------

    /** Model point to world; model Y points down and model height 24 is the frame's ground. */
    static double[] toWorld(org.joml.Vector3f m, WorldFrame f) {
        // At yaw 0, model +X maps to world +X and model +Z to world −Z. Model height 12 is 12
        // units above ground, 0.703125 blocks.
        double yaw = Math.toRadians(f.yaw());
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double bx = Math.sin(yaw), bz = -Math.cos(yaw);
        double s = BLOCKS_PER_UNIT;
        return new double[]{
                f.x() + s * (m.x * lx + m.z * bx),
                f.y() + s * (24.0 - m.y),
                f.z() + s * (m.x * lz + m.z * bz)
        };
    }

    /**
     * Inverse of toWorld. The two axes are orthonormal, so the transposed basis undoes the turn
     * exactly.
     */
    static org.joml.Vector3f toModel(double[] w, WorldFrame f) {
        double yaw = Math.toRadians(f.yaw());
        double lx = Math.cos(yaw), lz = Math.sin(yaw);
        double bx = Math.sin(yaw), bz = -Math.cos(yaw);
        double dx = (w[0] - f.x()) / BLOCKS_PER_UNIT;
        double dy = (w[1] - f.y()) / BLOCKS_PER_UNIT;
        double dz = (w[2] - f.z()) / BLOCKS_PER_UNIT;
        return new org.joml.Vector3f(
                (float) (dx * lx + dz * lz),
                (float) (24.0 - dy),
                (float) (dx * bx + dz * bz));
    }

    /** A bone's <em>authored</em> pivot, in model units. */
    private static org.joml.Vector3f bind(BoneType bone) {
        // Scans linearly on every call; throws if the rig lacks the bone.
        for (com.zalletor.core.model.RigDefinition.BoneEntry e : RIG.getBones()) {
            if (e.type() == bone) {
                return new org.joml.Vector3f(e.pivotX(), e.pivotY(), e.pivotZ());
            }
        }
        throw new IllegalStateException("no bone " + bone);
    }

    /** Where a standing foot already is, in model units. */
    static org.joml.Vector3f footModel(Skeleton s, RigDefinition.IkChain chain) {
        // Leg offsets are carried by the root's part rotation.
        org.joml.Quaternionf rootRot = partRotation(s.getBone(BoneType.ROOT).getLocalTransform());
        return legPivot(s, chain, rootRot).add(rootRot.transform(
                com.zalletor.core.ik.ChainKinematics.effectorOffsetFromRoot(s, RIG, chain)));
    }

    static org.joml.Vector3f kneeModel(Skeleton s, RigDefinition.IkChain chain) {
        org.joml.Quaternionf rootRot = partRotation(s.getBone(BoneType.ROOT).getLocalTransform());
        return legPivot(s, chain, rootRot).add(rootRot.transform(
                com.zalletor.core.ik.ChainKinematics.midOffsetFromRoot(s, RIG, chain)));
    }

    static RigDefinition.IkChain chain(String id) {
        return RIG.getChain(id);
    }

    /** The root bone's pivot, in model units. */
    static final org.joml.Vector3f HIPS = new org.joml.Vector3f(0, 12, 0);

    private static org.joml.Vector3f legPivot(Skeleton s, RigDefinition.IkChain chain,
                                              org.joml.Quaternionf rootRot) {
        // The leg swings about its own pivot and the root moves the model over it.
        Transform r = s.getBone(BoneType.ROOT).getLocalTransform();
        Transform l = s.getBone(chain.root()).getLocalTransform();
        // The root pivot moves only by its animated offset; the leg's offset turns
        // with the root.
        org.joml.Vector3f rootPivot = new org.joml.Vector3f(HIPS)
                .add(new org.joml.Vector3f(r.position).mul(16f));
        // bind returns a new vector, so adding to it leaves the rig's data unchanged.
        org.joml.Vector3f offset = bind(chain.root()).add(new org.joml.Vector3f(l.position).mul(16f));
        return rootPivot.add(rootRot.transform(offset));
    }

    /** The part rotation from the model-part angles, in Z-Y-X order. */
    private static org.joml.Quaternionf partRotation(Transform t) {
        org.joml.Vector3f a = t.getModelPartAngles();
        return new org.joml.Quaternionf().rotationZYX(a.z, a.y, a.x);
    }

    /** One leg. */
    private final class Foot {

        final RigDefinition.IkChain chain;
        /** The world-locked point, set when the foot plants. */
        double[] anchor;
        /** How strongly the anchor currently holds, 0..1. */
        float weight;
        boolean planted;
        /** The clip's foot in world space at the previous apply. */
        double[] lastClipWorld;
        double lastBodyX, lastBodyZ;
        int stillFrames, movingFrames;
        /** When the plant let go, and its weight then; the weight fades from there. */
        double releasedAt;
        float weightAtRelease;

        Foot(RigDefinition.IkChain chain) {
            this.chain = chain;
        }

        void tick() {
            // Forget the anchor once the foot has fully let go; apply() does the fading.
            if (weight == 0f && !planted) {
                anchor = null;
            }
        }

        /** Stop holding the foot planted. */
        void release() {
            planted = false;
        }

        void apply(Skeleton s, double now) {
            // Fade the last plant out on the tick clock whenever it is no longer
            // planted, however often apply() is called per tick.
            if (!planted) {
                // The fade runs on the tick clock rather than per call: weight is the release
                // weight minus 0.5 per tick since letting go, so 1.0 reaches zero 2 ticks later,
                // and 0.75 ticks after release it is 0.625.
                weight = (float) Math.max(0, weightAtRelease - FOOT_STEP * (now - releasedAt));
            }
            // A missing parameter counts as on the ground.
            boolean onGround = owner.parameterOr("on_ground", 1.0) != 0.0;

            // Posed geometry: the clip's legs, the rig's lengths.
            org.joml.Quaternionf rootRot = partRotation(s.getBone(BoneType.ROOT).getLocalTransform());
            org.joml.Vector3f pivot = legPivot(s, chain, rootRot);
            org.joml.Vector3f foot = new org.joml.Vector3f(pivot).add(rootRot.transform(
                    ChainKinematics.effectorOffsetFromRoot(s, RIG, chain)));
            // angle() is in the 0..360 range once converted to degrees; kneeGap folds it onto
            // 0..180, so 350 reads as a 10 degree bend.
            float kneeBend = (float) Math.toDegrees(
                    s.getBone(chain.mid()).getLocalTransform().getRotationQuaternion().angle());
            float kneeGap = Math.min(kneeBend, 360f - kneeBend);
            // A nearly straight knee cannot hold a plant: let go and restart the
            // stillness count.
            if (kneeGap < KNEE_NEEDED) {
                if (planted) {
                    planted = false;
                    releasedAt = now;
                    weightAtRelease = weight;
                }
                stillFrames = 0;
            }
            double[] clipWorld = toWorld(foot, frame);
            // The first sample has no previous position, so the counters stay unchanged.
            if (lastClipWorld != null) {
                // How far the clip moves the foot, against how far the body moved.
                double footMoved = Math.hypot(clipWorld[0] - lastClipWorld[0], clipWorld[2] - lastClipWorld[2]);
                double bodyMoved = Math.hypot(frame.x() - lastBodyX, frame.z() - lastBodyZ);
                // With the body moving 0.2 blocks, the foot may move about 0.107 blocks and still
                // count. Standing, the allowance is only the slack, about 0.007 blocks.
                boolean still = footMoved <= STILL_SHARE * bodyMoved + STILL_SLACK * BLOCKS_PER_UNIT;
                stillFrames = still ? stillFrames + 1 : 0;
                // Planting and letting go each need two samples in a row.
                movingFrames = still ? 0 : movingFrames + 1;
            }
            lastClipWorld = clipWorld;
            lastBodyX = frame.x();
            lastBodyZ = frame.z();

            // The world anchor is re-projected through this frame's position and yaw, so body
            // motion shifts it in model space.
            org.joml.Vector3f held = anchor == null ? null : toModel(anchor, frame);

            if (planted) {
                // Let go on leaving the ground, lifting, stepping, or drifting too
                // far from the anchor.
                if (!onGround || foot.y < LIFT_AT
                        || movingFrames >= 2
                        || held.distance(foot) > LET_GO) {
                    planted = false;
                    // The fade-out starts here from this frame's weight.
                    releasedAt = now;
                    weightAtRelease = weight;
                }
            } else if (onGround && foot.y >= PLANT_AT
                    && stillFrames >= 2 && kneeGap >= KNEE_NEEDED) {
                planted = true;
                // Anchor the point the fading solve is standing on, so a new plant
                // does not snap the foot.
                org.joml.Vector3f from = held == null ? foot : new org.joml.Vector3f(held).lerp(foot, 1f - weight);
                anchor = toWorld(from, frame);
                // A plant is on the ground: its height is the frame's.
                anchor[1] = frame.y();
                held = toModel(anchor, frame);
                weight = 1f;
            }

            // With no anchor, the clip's leg pose is left as is.
            if (held == null) {
                return;
            }
            // Even a released foot is solved toward its easing point, or letting go
            // of the ground snaps the leg the whole remaining distance at once.
            float w = weight * feetWeight;
            if (w <= 0f) {
                return;
            }

            // Solve the leg toward a target between the anchor and the clip's foot.
            org.joml.Vector3f target = new org.joml.Vector3f(held).lerp(foot, 1f - w);
            // Solves in the leg's own space: the target is taken relative to the pivot and the
            // root's part rotation is undone. invert writes into the new quaternion, so rootRot
            // keeps its value.
            org.joml.Vector3f local = rootRot.invert(new org.joml.Quaternionf())
                    .transform(new org.joml.Vector3f(target).sub(pivot));
            float[] lengths = ChainKinematics.effectiveLengths(s, RIG, chain);
            // The knee hint is where the clip has the knee, unless it sits almost
            // on the hip-foot line.
            org.joml.Vector3f knee = ChainKinematics.midOffsetFromRoot(s, RIG, chain);
            org.joml.Vector3f line = new org.joml.Vector3f(local).normalize();
            // The part of the clip's knee offset that is perpendicular to the hip-foot line. If it
            // is under 1 unit, the bend plane is ill-defined.
            org.joml.Vector3f side = new org.joml.Vector3f(knee).sub(new org.joml.Vector3f(line).mul(knee.dot(line)));
            if (side.length() < KNEE_SIDE) {
                knee = new org.joml.Vector3f(0, 0, -1);
            }

            TwoBoneIkSolver.Result r = TwoBoneIkSolver.solve(
                    lengths[0], lengths[1], local, 0f, chain.bendSign(), knee,
                    RIG.limitFor(chain.mid()).pitch(), RIG.twistLimitFor(chain.root()));
            // A degenerate solve leaves the clip's leg untouched.
            if (r.degenerate()) {
                return;
            }

            s.getBone(chain.root()).getLocalTransform().setFromQuaternion(r.rootRotation());
            s.getBone(chain.mid()).getLocalTransform().setFromQuaternion(r.midRotation());
        }
    }
}
