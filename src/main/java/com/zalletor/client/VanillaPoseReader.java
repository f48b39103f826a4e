package com.zalletor.client;

import com.zalletor.core.model.BodyAttachment;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.HumanoidSkeleton;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.model.Transform;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/**
 * Reads a vanilla humanoid model's six parts into a {@link HumanoidSkeleton}.
 *
 * <p>Client-only ({@link HumanoidModel} lives in {@code net.minecraft.client}).
 */
public final class VanillaPoseReader {

    /** Reused by {@link #readToScratch(HumanoidModel)} to avoid allocating per call. */
    private static final Skeleton SCRATCH = new HumanoidSkeleton();

    private VanillaPoseReader() {
    }

    /**
     * RETURNS {@link #SCRATCH}, shared by every caller: treat it as read-only and do NOT store the
     * returned {@link Skeleton} in any field that outlives the current evaluation.
     */
    public static Skeleton readToScratch(HumanoidModel<?> model) {
        // A second call overwrites the result of the first.
        return read(model, SCRATCH);
    }

    /** Reads into {@code out} and returns it. */
    public static Skeleton read(HumanoidModel<?> model, Skeleton out) {
        // Resets the pose so bones this reader never sets, such as forearms and shins, keep no
        // values from a previous read.
        out.resetPose();
        // A vanilla model has no body attachment: clear any left over from a previous read.
        out.setAttachedToBody(BodyAttachment.NONE);
        readPart(model.f_102808_, out, BoneType.HEAD);
        readPart(model.f_102810_, out, BoneType.BODY);
        readPart(model.f_102812_, out, BoneType.LEFT_ARM);
        readPart(model.f_102811_, out, BoneType.RIGHT_ARM);
        readPart(model.f_102814_, out, BoneType.LEFT_LEG);
        readPart(model.f_102813_, out, BoneType.RIGHT_LEG);
        return out;
    }

    /**
     * Allocates a fresh skeleton on every call, so this result may be kept.
     */
    public static Skeleton read(HumanoidModel<?> model) {
        return read(model, new HumanoidSkeleton());
    }

    /**
     * Positions are stored as an offset from the resting pose. A part at rest reads as zero
     * offset.
     */
    private static void readPart(ModelPart part, Skeleton out, BoneType type) {
        Transform t = out.getBone(type).getLocalTransform();
        PartPose bind = part.m_233566_(); // the cuboid's resting pose (16px units)
        // Rotation built straight from the part's Euler angles.
        t.rotation.rotationZYX(part.f_104205_, part.f_104204_, part.f_104203_);
        // Offset from the resting pose, converted from pixels to blocks.
        t.position.set(
                (part.f_104200_ - bind.f_171405_) / 16f,
                (part.f_104201_ - bind.f_171406_) / 16f,
                (part.f_104202_ - bind.f_171407_) / 16f);
    }
}
