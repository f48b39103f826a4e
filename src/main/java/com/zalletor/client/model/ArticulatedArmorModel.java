/*
 * Builds and holds an armour model whose arms and legs each have a separate lower child part, so
 * the lower half of a limb can take its own pose under the upper one. createLayer starts from
 * HumanoidArmorModel's mesh and rebuilds each limb through splitArm or splitLeg, which hang a
 * LimbSplitter lower segment under it. The constructor expects a root baked from that layer.
 * ArticulatedPlayerModel.m_102872_ copies its own lower-segment poses onto the four public lower
 * fields.
 */
package com.zalletor.client.model;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

public class ArticulatedArmorModel<T extends LivingEntity> extends HumanoidArmorModel<T> {
    private static final String LEFT_ARM_LOWER = "left_arm_lower";
    private static final String RIGHT_ARM_LOWER = "right_arm_lower";
    private static final String LEFT_LEG_LOWER = "left_leg_lower";
    private static final String RIGHT_LEG_LOWER = "right_leg_lower";

    /**
     * The upper fields hold the same part objects as the inherited limb fields, so posing either
     * name moves the same part.
     */
    public final ModelPart leftArmUpper = this.f_102812_;
    public final ModelPart rightArmUpper = this.f_102811_;
    public final ModelPart leftLegUpper = this.f_102814_;
    public final ModelPart rightLegUpper = this.f_102813_;
    public final ModelPart leftArmLower;
    public final ModelPart rightArmLower;
    public final ModelPart leftLegLower;
    public final ModelPart rightLegLower;

    public ArticulatedArmorModel(ModelPart root) {
        super(root);
        // Resolve the lower halves by name; they exist because createLayer builds them with the splitter.
        this.leftArmLower = this.f_102812_.m_171324_(LEFT_ARM_LOWER);
        this.rightArmLower = this.f_102811_.m_171324_(RIGHT_ARM_LOWER);
        this.leftLegLower = this.f_102814_.m_171324_(LEFT_LEG_LOWER);
        this.rightLegLower = this.f_102813_.m_171324_(RIGHT_LEG_LOWER);
    }

    public static LayerDefinition createLayer(CubeDeformation deformation) {
        // Start from vanilla's armour mesh and replace the limbs with split ones.
        MeshDefinition mesh = HumanoidArmorModel.m_269566_(deformation);
        PartDefinition root = mesh.m_171576_();
        // Leg boxes are sized from (deformation - 0.1).
        CubeDeformation legDeformation = deformation.m_171469_(-0.1F);
        // The right arm box spans x -3 to 1 about a pivot at x -5, and the left spans -1 to 3
        // about x 5; only the left limbs pass mirror as true.
        splitArm(root, "right_arm", RIGHT_ARM_LOWER, -3.0F, -5.0F, false, deformation);
        splitArm(root, "left_arm", LEFT_ARM_LOWER, -1.0F, 5.0F, true, deformation);
        splitLeg(root, "right_leg", RIGHT_LEG_LOWER, -1.9F, false, legDeformation);
        splitLeg(root, "left_leg", LEFT_LEG_LOWER, 1.9F, true, legDeformation);
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    private static void splitArm(PartDefinition root, String name, String lowerName, float boxX, float pivotX,
            boolean mirror, CubeDeformation deformation) {
        // The upper box runs y -2 to 4 from the shoulder pivot, and the lower segment hangs at y 4
        // and is 6 tall, so the two halves together cover y -2 to 10.
        PartDefinition arm = root.m_171599_(name,
                box(40, 16, mirror).m_171488_(boxX, -2.0F, -2.0F, 4.0F, 6.0F, 4.0F, deformation),
                PartPose.m_171419_(pivotX, 2.0F, 0.0F));
        arm.m_171599_(lowerName, LimbSplitter.lowerSegment(40, 16, boxX, 4.0F, deformation, mirror),
                PartPose.m_171419_(0.0F, 4.0F, 0.0F));
    }

    private static void splitLeg(PartDefinition root, String name, String lowerName,
            float pivotX, boolean mirror, CubeDeformation deformation) {
        // The upper leg box runs y 0 to 6 from the hip pivot at y 12, and the lower segment hangs
        // at y 6, so the whole leg still spans 12 units.
        PartDefinition leg = root.m_171599_(name,
                box(0, 16, mirror).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F, deformation),
                PartPose.m_171419_(pivotX, 12.0F, 0.0F));
        leg.m_171599_(lowerName, LimbSplitter.lowerSegment(0, 16, -2.0F, 4.0F, deformation, mirror),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F));
    }

    private static CubeListBuilder box(int texU, int texV, boolean mirror) {
        // m_171480_ is applied only when mirror is true; lowerSegment receives the same flag, so
        // both halves of a limb match.
        CubeListBuilder builder = CubeListBuilder.m_171558_().m_171514_(texU, texV);
        return mirror ? builder.m_171480_() : builder;
    }
}
