package com.zalletor.client;

import com.zalletor.ZalleTorMod;
import com.zalletor.client.model.ArticulatedPlayerModel;
import com.zalletor.client.model.RigParts;
import com.zalletor.core.model.Bone;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.model.Transform;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Drives the live in-game rig: applies the player's local bone transforms onto the per-player
 * {@link ArticulatedPlayerModel}. The core skeleton stores LOCAL transforms; for a tree of
 * parented ModelParts, each part's local pose is set independently (children inherit from
 * their parent part's render matrix), so no manual parent propagation is needed here.
 *
 * <p>Every primary part in {@link RigParts#PARTS} gets its bone's pose; a part with a carrier
 * is then moved rigidly along with that carrier.
 */
public class ArticulatedRigAdapter {

    /** Bones the live rig drives a part or a held-item socket for. */
    public static final Set<BoneType> RENDERED_BONES = EnumSet.of(BoneType.ROOT,
            BoneType.BODY, BoneType.HEAD, BoneType.LEFT_ARM, BoneType.RIGHT_ARM, BoneType.LEFT_FOREARM,
            BoneType.RIGHT_FOREARM, BoneType.LEFT_LEG, BoneType.RIGHT_LEG, BoneType.LEFT_SHIN, BoneType.RIGHT_SHIN,
            BoneType.WEAPON_MAIN, BoneType.WEAPON_OFFHAND);

    /**
     * Bones with NO part <i>by design</i>: {@link BoneType#ROOT_MOTION} is the root-motion
     * carrier and has no visual part.
     */
    public static final Set<BoneType> NOT_RENDERED_BY_DESIGN = EnumSet.of(BoneType.ROOT_MOTION);

    /**
     * Bones the skeleton has but no part renders yet; a clip animating one logs a warning.
     * Currently empty.
     */
    public static final Set<BoneType> UNSUPPORTED_BONES = EnumSet.noneOf(BoneType.class);

    /** Summed rotation degrees and summed position offsets at or below these are not motion. */
    private static final float WARN_THRESHOLD_DEGREES = 0.5F;
    /**
     * Compared against the summed absolute position, which is measured in blocks.
     */
    private static final float WARN_THRESHOLD_UNITS = 0.001F;

    /** Bones already reported this session - the warning is informational, it must not flood. */
    private static final Set<BoneType> warnedThisSession = EnumSet.noneOf(BoneType.class);

    static {
        // Every bone MUST have exactly one disposition. Adding a BoneType without triaging it
        // fails as soon as this class loads.
        for (BoneType b : BoneType.values()) {
            // Counts how many of the three sets claim the bone. Zero or two or more makes the
            // class fail to load.
            int claims = (RENDERED_BONES.contains(b) ? 1 : 0)
                    + (NOT_RENDERED_BY_DESIGN.contains(b) ? 1 : 0)
                    + (UNSUPPORTED_BONES.contains(b) ? 1 : 0);
            if (claims != 1) throw new IllegalStateException(
                    "ArticulatedRigAdapter does not declare exactly one disposition for "
                    + "BoneType." + b.name() + " (found " + claims + "). Add it to RENDERED_BONES, "
                    + "NOT_RENDERED_BY_DESIGN or UNSUPPORTED_BONES.");
        }
    }

    /**
     * Applies the skeleton's current local transforms onto the model's ModelParts: root first,
     * then the primary parts, then the hand sockets, then the overlays synced from their solids.
     */
    public static void applyPose(Skeleton skeleton, ArticulatedPlayerModel<?> model) {
        warnIfUnsupportedBonesAreAnimated(skeleton);
        // The root is applied first, onto its own pivot, before any part that hangs beneath it.
        applyBone(skeleton, BoneType.ROOT, model.rootPivot);
        // MUST be decided before any bone is applied: the carrier lookup depends on it.
        model.attachedToBody = skeleton.getAttachedToBody();
        for (RigParts.Part part : RigParts.PARTS) {
            // Non-primary parts are skipped here; syncOverlays copies their pose from their solids
            // at the end.
            if (!part.primary()) continue;
            ModelPart target = model.partsByPath.get(part.path());
            // A part path this model does not have is skipped instead of failing.
            if (target == null) continue;
            applyBone(skeleton, part.bone(), target);
            // Carrying must follow applyBone, because carry starts from the part's freshly written
            // pose.
            if (part.carrier() != null) {
                // Move the part rigidly with the part that carries it.
                ModelPart carrier = model.partsByPath.get(part.carrier(model.attachedToBody));
                carry(target, carrier);
            }
        }
        // Hand bones drive the held-item sockets; which socket is main and which is offhand
        // follows the player's main arm.
        boolean mainIsLeft = model.mainArm == HumanoidArm.LEFT;
        // With a left main arm the sockets swap, so WEAPON_MAIN always drives the main-hand
        // socket.
        applyBone(skeleton, BoneType.WEAPON_MAIN, mainIsLeft ? model.leftHandSocket : model.rightHandSocket);
        applyBone(skeleton, BoneType.WEAPON_OFFHAND, mainIsLeft ? model.rightHandSocket : model.leftHandSocket);
        model.syncOverlays();
    }

    /**
     * Moves the carried part by the carrier's rotation about the carrier's position, so it
     * keeps its offset and turns with the piece it is attached to.
     *
     * <p>The offset is read from the carrier's BIND pose, not its animated one.
     */
    private static void carry(ModelPart part, ModelPart carrier) {
        PartPose bind = carrier.m_233566_();
        // rotationZYX builds Rz·Ry·Rx, the same order ModelPart composes its angles when
        // rendering.
        Quaternionf rotation = new Quaternionf().rotationZYX(carrier.f_104205_, carrier.f_104204_, carrier.f_104203_);
        // Example: carrier bind (5,2,0) and part at (5,12,0) give an offset of (0,10,0). That
        // offset is rotated, then added to the carrier's current position.
        Vector3f rotated = rotation.transform(new Vector3f(
                part.f_104200_ - bind.f_171405_,
                part.f_104201_ - bind.f_171406_,
                part.f_104202_ - bind.f_171407_));
        part.f_104200_ = carrier.f_104200_ + rotated.x;
        part.f_104201_ = carrier.f_104201_ + rotated.y;
        part.f_104202_ = carrier.f_104202_ + rotated.z;
        // Compose rather than replace, so the part keeps its own rotation.
        Quaternionf composed = rotation.mul(
                new Quaternionf().rotationZYX(part.f_104205_, part.f_104204_, part.f_104203_));
        Vector3f angles = Transform.modelPartAngles(composed);
        part.f_104203_ = angles.x;
        part.f_104204_ = angles.y;
        part.f_104205_ = angles.z;
    }

    /**
     * Writes one bone's transform onto one ModelPart's rotation + position. Set, not accumulated, so
     * the pose is idempotent across frames.
     */
    private static void applyBone(Skeleton skeleton, BoneType type, ModelPart part) {
        Bone bone = skeleton.getBone(type);
        if (bone == null) return;
        Transform t = bone.getLocalTransform();
        // The bind pose is the zero point: positions become bind plus offset.
        PartPose bind = part.m_233566_();
        // The rotation replaces the part's angles outright, so any bind rotation is discarded, not
        // added to.
        applyRotation(part, t);
        // MC model units are pixels (16 per block); Transform.position is in blocks.
        part.f_104200_ = bind.f_171405_ + t.position.x * 16f;
        part.f_104201_ = bind.f_171406_ + t.position.y * 16f;
        part.f_104202_ = bind.f_171407_ + t.position.z * 16f;
    }

    /** Writes the bone's rotation straight onto the part's Euler angle fields. */
    private static void applyRotation(ModelPart part, Transform t) {
        Vector3f angles = t.getModelPartAngles();
        part.f_104203_ = angles.x;
        part.f_104204_ = angles.y;
        part.f_104205_ = angles.z;
    }

    /**
     * Warns - once per bone per session - when a clip ANIMATES a bone named in
     * {@link #UNSUPPORTED_BONES}. Only bones the skeleton actually has AND that carry motion above
     * the thresholds count, so rest-pose bones stay silent.
     */
    private static void warnIfUnsupportedBonesAreAnimated(Skeleton skeleton) {
        for (BoneType type : UNSUPPORTED_BONES) {
            if (warnedThisSession.contains(type)) continue;
            Bone bone = skeleton.getBone(type);
            if (bone == null) continue;
            Transform t = bone.getLocalTransform();
            Vector3f deg = t.getRotationDegrees();
            // Example: rotations of 0.3° and 0.3° sum to 0.6°, which is above 0.5°, so the bone
            // warns.
            float rotation = sum(Math.abs(deg.x), Math.abs(deg.y), Math.abs(deg.z));
            float offset = sum(Math.abs(t.position.x), Math.abs(t.position.y), Math.abs(t.position.z));
            // Exceeding either threshold alone is enough to warn.
            if (rotation <= WARN_THRESHOLD_DEGREES && offset <= WARN_THRESHOLD_UNITS) continue;
            warnedThisSession.add(type);
            ZalleTorMod.LOGGER.warn("[Arc] A played clip animates {} but ArticulatedRigAdapter has no part for it. Held items are "
                    + "placed by PlayerItemInHandLayer, which this adapter does not drive, so this bone's motion is not "
                    + "rendered in-game and the editor preview will not match gameplay for it. Real support arrives with "
                    + "HeldItemSocketAdapter - see ARC_SPEC_PHASE_B_RIG_PARITY.md section 7 step 5. Logged once per bone per session.",
                    type);
        }
    }

    private static float sum(float a, float b, float c) {
        return a + b + c;
    }
}
