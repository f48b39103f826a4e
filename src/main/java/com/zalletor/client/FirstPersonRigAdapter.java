package com.zalletor.client;

import com.zalletor.client.model.ArticulatedPlayerModel;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.HumanoidSkeleton;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.zalletor.core.runtime.PlayerAnimationController;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraftforge.client.event.RenderArmEvent;

/**
 * Maps an {@link com.zalletor.core.model.HumanoidSkeleton} pose onto the first-person arm
 * cuboids (Forge's {@code RenderArmEvent}).
 *
 * <p>Arms only: legs aren't drawn in first person, and no weapon cuboid exists, so
 * WEAPON_MAIN/WEAPON_OFFHAND are not mapped here.
 */
public final class FirstPersonRigAdapter {

    private FirstPersonRigAdapter() {
    }

    // Every BoneType carries exactly one disposition, checked when the class loads, so a new
    // BoneType missing from these lists fails immediately.
    public static final Set<BoneType> RENDERED_BONES = EnumSet.of(
            BoneType.LEFT_ARM, BoneType.LEFT_FOREARM, BoneType.RIGHT_ARM, BoneType.RIGHT_FOREARM);
    /**
     * Bones that exist in the pose but are never drawn in first person.
     */
    public static final Set<BoneType> NOT_RENDERED_BY_DESIGN = EnumSet.of(
            BoneType.ROOT, BoneType.ROOT_MOTION, BoneType.BODY, BoneType.HEAD,
            BoneType.LEFT_LEG, BoneType.LEFT_SHIN, BoneType.RIGHT_LEG, BoneType.RIGHT_SHIN);
    /**
     * Bones that have no first-person cuboid to map onto.
     */
    public static final Set<BoneType> UNSUPPORTED_BONES = EnumSet.of(
            BoneType.WEAPON_MAIN, BoneType.WEAPON_OFFHAND);

    static {
        // A failure here stops the class from initializing, so every use of the adapter fails
        // until the sets are fixed.
        for (BoneType bone : BoneType.values()) {
            int dispositions = 0;
            if (RENDERED_BONES.contains(bone)) {
                dispositions++;
            }
            if (NOT_RENDERED_BY_DESIGN.contains(bone)) {
                dispositions++;
            }
            if (UNSUPPORTED_BONES.contains(bone)) {
                dispositions++;
            }
            // Zero means the bone is missing from all three sets. Two or three means it is listed
            // more than once.
            if (dispositions != 1) {
                throw new IllegalStateException(
                        "FirstPersonRigAdapter does not declare exactly one disposition for BoneType."
                                + bone.name() + " (found " + dispositions + "). "
                                + "Add it to RENDERED_BONES, NOT_RENDERED_BY_DESIGN or "
                                + "UNSUPPORTED_BONES.");
            }
        }
    }

    // Reused pose object; every bone is overwritten on each call, so nothing carries over.
    private static final Skeleton FIRST_PERSON_POSE = new HumanoidSkeleton();

    /** Copies {@code pose} into the reused first-person pose, then clears the root's rotation and
     *  the body's transform so the arms are not carried by the body frame. */
    private static Skeleton withoutCarriers(Skeleton pose) {
        for (BoneType type : BoneType.values()) {
            FIRST_PERSON_POSE.getBone(type).setLocalTransform(pose.getBone(type).getLocalTransform());
        }
        // The attachment is copied too, so the reused pose never keeps the one from a previous
        // call.
        FIRST_PERSON_POSE.setAttachedToBody(pose.getAttachedToBody());
        // Only the root's rotation is cleared, and its position is kept. The body is reset
        // entirely.
        FIRST_PERSON_POSE.getBone(BoneType.ROOT).getLocalTransform().rotation.identity();
        FIRST_PERSON_POSE.getBone(BoneType.BODY).getLocalTransform().reset();
        return FIRST_PERSON_POSE;
    }

    /**
     * Renders the posed first-person arm and sleeve in place of the vanilla arm. Acts only while the
     * player's controller is posing with more than default locomotion; otherwise the vanilla arm is
     * left alone. The sleeve follows the player's sleeve-layer setting.
     */
    public static void onRenderArm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        PlayerAnimationController controller =
                AnimationRuntimeManager.getInstance().peekController(player.m_20148_());
        // peekController never creates a controller. Returning without cancelling lets the vanilla
        // arm draw.
        if (controller == null || !controller.isPosing() || controller.onlyDefaultLocomotion()) {
            return;
        }
        var renderer = Minecraft.m_91087_().m_91290_().m_114382_(player);
        // Only player renderers have an articulated model to swap in.
        if (!(renderer instanceof PlayerRenderer playerRenderer)) {
            return;
        }
        ArticulatedPlayerModel<AbstractClientPlayer> model = ArticulatedRenderSwap.articulatedFor(playerRenderer);
        if (model == null) {
            return;
        }
        // The pose is sampled at the current point within the tick, so the arm moves between
        // ticks.
        ArticulatedRigAdapter.applyPose(withoutCarriers(
                controller.framePose(ClientAnimationHandler.secondsIntoTick())), model);
        boolean rightArm = event.getArm() == HumanoidArm.RIGHT;
        ModelPart arm = rightArm ? model.rightArmUpper : model.leftArmUpper;
        ModelPart sleeve = rightArm ? model.rightSleeveUpper : model.leftSleeveUpper;
        // The arm is always shown. The sleeve is shown only when the player has that sleeve layer
        // enabled.
        arm.f_104207_ = true;
        sleeve.f_104207_ = player.m_36170_(
                rightArm ? PlayerModelPart.RIGHT_SLEEVE : PlayerModelPart.LEFT_SLEEVE);

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource buffer = event.getMultiBufferSource();
        int packedLight = event.getPackedLight();
        ResourceLocation skin = player.m_108560_();
        // Arm and sleeve are drawn from the same skin with different render types.
        arm.m_104301_(poseStack, buffer.m_6299_(RenderType.m_110446_(skin)),
                packedLight, OverlayTexture.f_118083_);
        sleeve.m_104301_(poseStack, buffer.m_6299_(RenderType.m_110473_(skin)),
                packedLight, OverlayTexture.f_118083_);
        // Cancelled only after drawing. Every earlier return leaves the vanilla arm in place.
        event.setCanceled(true);
    }
}
