// Stand-in for Minecraft's HumanoidModel: head, hat, body, arms and legs as ModelParts. setupAnim turns the head to
// the look and swings the limbs with the walk; drawing does nothing.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/**
 * Holds the seven humanoid parts by name; posing writes their rotations, and the hat then copies
 * the head.
 */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_;
    public ArmPose f_102815_ = ArmPose.EMPTY, f_102816_ = ArmPose.EMPTY;
    public boolean f_102817_;

    public HumanoidModel(ModelPart root) {
        f_102808_ = root.m_171324_("head");
        f_102809_ = root.m_171324_("hat");
        f_102810_ = root.m_171324_("body");
        f_102811_ = root.m_171324_("right_arm");
        f_102812_ = root.m_171324_("left_arm");
        f_102813_ = root.m_171324_("right_leg");
        f_102814_ = root.m_171324_("left_leg");
    }

    /** Host-side: the humanoid mesh, every box grown by {@code grow}. */
    public static MeshDefinition createMesh(CubeDeformation grow) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4, -8, -4, 8, 8, 8, grow), PartPose.f_171404_);
        root.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0).m_171488_(-4, -8, -4, 8, 8, 8, grow.m_171469_(0.5F)), PartPose.f_171404_);
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 16).m_171488_(-4, 0, -2, 8, 12, 4, grow), PartPose.f_171404_);
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171488_(-3, -2, -2, 4, 12, 4, grow), PartPose.m_171419_(-5, 2, 0));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171480_().m_171488_(-1, -2, -2, 4, 12, 4, grow), PartPose.m_171419_(5, 2, 0));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-2, 0, -2, 4, 12, 4, grow), PartPose.m_171419_(-1.9F, 12, 0));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171480_().m_171488_(-2, 0, -2, 4, 12, 4, grow), PartPose.m_171419_(1.9F, 12, 0));
        return mesh;
    }

    /** The head follows the look; arms and legs swing against each other with the walk. */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        f_102808_.f_104204_ = (float) Math.toRadians(netHeadYaw);
        f_102808_.f_104203_ = (float) Math.toRadians(headPitch);
        // Unlike Minecraft, this stub swings limbs by the raw cosine, without the game's stride
        // scaling, and ignores arm poses, crouching and attacks.
        float swing = (float) Math.cos(limbSwing) * limbSwingAmount;
        f_102811_.f_104203_ = swing;
        f_102812_.f_104203_ = -swing;
        f_102813_.f_104203_ = -swing;
        f_102814_.f_104203_ = swing;
        f_102809_.m_104315_(f_102808_);
    }

    /**
     * Draws nothing in this stub, unlike Minecraft, which renders every part.
     */
    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, float r, float g, float b, float a) { }

    public void m_8009_(boolean visible) {
        f_102808_.f_104207_ = f_102809_.f_104207_ = f_102810_.f_104207_ = visible;
        f_102811_.f_104207_ = f_102812_.f_104207_ = f_102813_.f_104207_ = f_102814_.f_104207_ = visible;
    }

    /** Copies the pose and flags onto {@code target}. */
    public void m_102872_(HumanoidModel<T> target) {
        // The young flag is not copied here, unlike Minecraft, which also copies attack, riding
        // and young state.
        target.f_102815_ = f_102815_;
        target.f_102816_ = f_102816_;
        target.f_102817_ = f_102817_;
        target.f_102808_.m_104315_(f_102808_);
        target.f_102809_.m_104315_(f_102809_);
        target.f_102810_.m_104315_(f_102810_);
        target.f_102811_.m_104315_(f_102811_);
        target.f_102812_.m_104315_(f_102812_);
        target.f_102813_.m_104315_(f_102813_);
        target.f_102814_.m_104315_(f_102814_);
    }

    /** Moves the stack to the given arm. */
    public void m_6002_(HumanoidArm arm, PoseStack poseStack) {
        (arm == HumanoidArm.LEFT ? f_102812_ : f_102811_).m_104299_(poseStack);
    }

    /**
     * Only two of Minecraft's arm poses.
     */
    public enum ArmPose { EMPTY, ITEM }
}
