/*
 * Builds and poses a player model whose arms, legs, sleeves and pants are each split into an upper
 * part and a lower child. It also adds an empty hand socket under each forearm and a cubeless root
 * pivot at hip height. The constructor resolves every RigParts path into partsByPath, so the root
 * must come from createLayer. On each posing call, m_6973_ lets the superclass pose the base
 * parts, then copies those poses onto the outer layers. m_7695_ uses a one-shot drawTint and may
 * report the draw to ActorCapture. m_6002_ walks the pose stack to a hand socket, and m_102872_
 * also passes the lower segments to ArticulatedArmorModel. mainArm, attachedToBody and drawTint
 * are public and are set from outside.
 */
package com.zalletor.client.model;

import com.zalletor.client.flash.ActorCapture;
import com.zalletor.core.model.BodyAttachment;
import com.zalletor.core.model.BoneType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ArticulatedPlayerModel<T extends LivingEntity> extends PlayerModel<T> {
    static final String LEFT_ARM_LOWER = "left_arm_lower";
    static final String RIGHT_ARM_LOWER = "right_arm_lower";
    static final String LEFT_LEG_LOWER = "left_leg_lower";
    static final String RIGHT_LEG_LOWER = "right_leg_lower";
    static final String LEFT_SLEEVE_LOWER = "left_sleeve_lower";
    static final String RIGHT_SLEEVE_LOWER = "right_sleeve_lower";
    static final String LEFT_PANTS_LOWER = "left_pants_lower";

    /**
     * Empty child of each lower forearm that the held item is placed from.
     */
    static final String LEFT_HAND_SOCKET = "left_hand_socket";
    static final String RIGHT_HAND_SOCKET = "right_hand_socket";

    static final String RIGHT_PANTS_LOWER = "right_pants_lower";

    /**
     * Cubeless part at hip height that the body and legs can be carried by.
     */
    static final String ROOT_PIVOT = "root_pivot";

    /**
     * The y of 12 matches the hip pivot that splitLeg gives both legs.
     */
    static final PartPose ROOT_PIVOT_REST = PartPose.m_171419_(0F, 12F, 0F);
    /**
     * These must match the arm paths listed in RigParts.PARTS, because carrierOf only finds a
     * carrier for an exact path.
     */
    private static final String LEFT_ARM_PATH = "/left_arm";
    private static final String RIGHT_ARM_PATH = "/right_arm";

    public final ModelPart leftArmUpper;
    public final ModelPart rightArmUpper;
    public final ModelPart leftLegUpper;
    public final ModelPart rightLegUpper;
    public final ModelPart leftArmLower;
    public final ModelPart rightArmLower;
    public final ModelPart leftLegLower;
    public final ModelPart rightLegLower;
    public final ModelPart leftSleeveUpper;
    public final ModelPart rightSleeveUpper;
    public final ModelPart leftPantsUpper;
    public final ModelPart rightPantsUpper;
    public final ModelPart leftHandSocket;
    public final ModelPart rightHandSocket;
    public final ModelPart rootPivot;
    public final ModelPart leftSleeveLower;
    public final ModelPart rightSleeveLower;
    public final ModelPart leftPantsLower;
    public final ModelPart rightPantsLower;
    public HumanoidArm mainArm = HumanoidArm.RIGHT;

    /**
     * Bones whose body-carried parts stay pinned to the body; the rest are carried by the root pivot.
     */
    public Set<BoneType> attachedToBody = BodyAttachment.LEGACY;

    /** Offset of the bone's pivot from the chest's, in model pixels. */
    public Vector3f pivotFromBody(BoneType bone) {
        // Subtracts the chest primary part's pose coordinates from the bone's primary part's, axis
        // by axis. The bone needs a primary row in RigParts.PARTS: a weapon bone has none, so
        // primaryOf returns null and this line throws.
        PartPose part = partsByPath.get(RigParts.primaryOf(bone).path()).m_233566_();
        PartPose chest = partsByPath.get(RigParts.primaryOf(BoneType.BODY).path()).m_233566_();
        return new Vector3f(part.f_171405_ - chest.f_171405_,
                part.f_171406_ - chest.f_171406_, part.f_171407_ - chest.f_171407_);
    }

    /**
     * Read only by m_6002_, which adds a half-unit shift for slim arms.
     */
    private final boolean slimArms;

    public final ModelPart root;

    /**
     * Every rig part and cubeless part, keyed by path.
     */
    public final Map<String, ModelPart> partsByPath;

    /**
     * RGBA multiplier applied to the next draw only, then cleared.
     */
    public float[] drawTint;

    public ArticulatedPlayerModel(ModelPart root, boolean slim) {
        super(root, slim);
        this.slimArms = slim;
        this.root = root;
        // The LinkedHashMap keeps RigParts order, with cubed parts first and then the root pivot
        // and sockets. Both "/body" and "/root_pivot" are keys, so any carrier that carrierOf
        // returns for an arm can be looked up.
        Map<String, ModelPart> resolved = new LinkedHashMap<>();
        for (RigParts.Part part : RigParts.PARTS) {
            resolved.put(part.path(), RigParts.resolve(root, part.path()));
        }
        for (String cubeless : RigParts.CUBELESS) {
            resolved.put(cubeless, RigParts.resolve(root, cubeless));
        }
        this.partsByPath = Collections.unmodifiableMap(resolved);
        // The upper fields are the inherited limb and overlay parts themselves, not copies.
        this.leftArmUpper = this.f_102812_;
        this.rightArmUpper = this.f_102811_;
        this.leftLegUpper = this.f_102814_;
        this.rightLegUpper = this.f_102813_;
        this.leftArmLower = this.f_102812_.m_171324_(LEFT_ARM_LOWER);
        this.rightArmLower = this.f_102811_.m_171324_(RIGHT_ARM_LOWER);
        this.leftLegLower = this.f_102814_.m_171324_(LEFT_LEG_LOWER);
        this.rightLegLower = this.f_102813_.m_171324_(RIGHT_LEG_LOWER);
        this.leftSleeveUpper = this.f_103374_;
        this.rightSleeveUpper = this.f_103375_;
        this.leftPantsUpper = this.f_103376_;
        this.rightPantsUpper = this.f_103377_;
        this.leftHandSocket = this.leftArmLower.m_171324_(LEFT_HAND_SOCKET);
        this.rightHandSocket = this.rightArmLower.m_171324_(RIGHT_HAND_SOCKET);
        this.rootPivot = root.m_171324_(ROOT_PIVOT);
        this.leftSleeveLower = this.leftSleeveUpper.m_171324_(LEFT_SLEEVE_LOWER);
        this.rightSleeveLower = this.rightSleeveUpper.m_171324_(RIGHT_SLEEVE_LOWER);
        this.leftPantsLower = this.leftPantsUpper.m_171324_(LEFT_PANTS_LOWER);
        this.rightPantsLower = this.rightPantsUpper.m_171324_(RIGHT_PANTS_LOWER);
    }

    public static LayerDefinition createLayer(boolean slim) {
        // The mesh starts at zero deformation, and the limbs and overlays are then declared again
        // under the same names with split versions.
        MeshDefinition mesh = PlayerModel.m_170825_(CubeDeformation.f_171458_, slim);
        PartDefinition root = mesh.m_171576_();
        // Arm sizes follow PlayerModel's slim and wide variants; the outer layers are inflated by 0.25.
        CubeDeformation base = CubeDeformation.f_171458_;
        CubeDeformation overlay = new CubeDeformation(0.25F);
        // For wide arms the right box spans x -3 to 1 and the left -1 to 3. For slim arms the
        // width is 3, so the right spans -2 to 1 and the left -1 to 2, with the shoulder pivot
        // half a unit lower.
        float armPivotY = slim ? 2.5F : 2.0F;
        float armWidth = slim ? 3.0F : 4.0F;
        float rightArmBoxX = slim ? -2.0F : -3.0F;
        // The lower sides are textured 6 rows below the upper part: for the left arm at (32, 48),
        // the sides read from row 54, while the end cap reuses row 48.
        splitArm(root, "left_arm", LEFT_ARM_LOWER, 32, 48, -1.0F, armWidth, 5.0F, armPivotY, base);
        splitArm(root, "right_arm", RIGHT_ARM_LOWER, 40, 16, rightArmBoxX, armWidth, -5.0F, armPivotY, base);
        // Sockets have nothing to draw; they are empty leaves under each forearm.
        root.m_171597_("left_arm").m_171597_(LEFT_ARM_LOWER).m_171599_(LEFT_HAND_SOCKET, CubeListBuilder.m_171558_(), PartPose.f_171404_);
        root.m_171597_("right_arm").m_171597_(RIGHT_ARM_LOWER).m_171599_(RIGHT_HAND_SOCKET, CubeListBuilder.m_171558_(), PartPose.f_171404_);
        splitArm(root, "left_sleeve", LEFT_SLEEVE_LOWER, 48, 48, -1.0F, armWidth, 5.0F, armPivotY, overlay);
        splitArm(root, "right_sleeve", RIGHT_SLEEVE_LOWER, 40, 32, rightArmBoxX, armWidth, -5.0F, armPivotY, overlay);
        splitLeg(root, "left_leg", LEFT_LEG_LOWER, 16, 48, 1.9F, base);
        splitLeg(root, "right_leg", RIGHT_LEG_LOWER, 0, 16, -1.9F, base);
        splitLeg(root, "left_pants", LEFT_PANTS_LOWER, 0, 48, 1.9F, overlay);
        splitLeg(root, "right_pants", RIGHT_PANTS_LOWER, 0, 32, -1.9F, overlay);
        addRootPivot(root);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    static void addRootPivot(PartDefinition root) {
        root.m_171599_(ROOT_PIVOT, CubeListBuilder.m_171558_(), ROOT_PIVOT_REST);
    }

    private static void splitArm(PartDefinition root, String upperName, String lowerName, int texU, int texV,
            float boxX, float width, float pivotX, float pivotY, CubeDeformation deformation) {
        // The upper box runs y -2 to 4, and the forearm hangs at y 4 with a 6-tall box, giving y
        // -2 to 10. Sleeves get the same geometry inflated by 0.25.
        PartDefinition arm = root.m_171599_(upperName,
                CubeListBuilder.m_171558_().m_171514_(texU, texV)
                        .m_171488_(boxX, -2.0F, -2.0F, width, 6.0F, 4.0F, deformation),
                PartPose.m_171419_(pivotX, pivotY, 0.0F));
        arm.m_171599_(lowerName, LimbSplitter.lowerSegment(texU, texV, boxX, width, deformation, false),
                PartPose.m_171419_(0.0F, 4.0F, 0.0F));
    }

    private static void splitLeg(PartDefinition root, String upperName, String lowerName,
            int texU, int texV, float pivotX, CubeDeformation deformation) {
        // The upper leg covers y 0 to 6 and the shin hangs at y 6, so the leg runs 0 to 12 below
        // the hip pivot.
        PartDefinition leg = root.m_171599_(upperName,
                CubeListBuilder.m_171558_().m_171514_(texU, texV)
                        .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F, deformation),
                PartPose.m_171419_(pivotX, 12.0F, 0.0F));
        leg.m_171599_(lowerName, LimbSplitter.lowerSegment(texU, texV, -2.0F, 4.0F, deformation, false),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F));
    }

    /**
     * Copies each base part's pose onto its outer layer, upper and lower segments alike.
     */
    public void syncOverlays() {
        f_102809_.m_104315_(f_102808_);
        f_103378_.m_104315_(f_102810_);
        // The lower overlay parts are children of the overlay uppers, not of the base limbs. Each
        // lower segment therefore has to be copied on its own, or sleeves and pants would not
        // follow a bent elbow or knee.
        leftSleeveUpper.m_104315_(leftArmUpper);
        leftSleeveLower.m_104315_(leftArmLower);
        rightSleeveUpper.m_104315_(rightArmUpper);
        rightSleeveLower.m_104315_(rightArmLower);
        leftPantsUpper.m_104315_(leftLegUpper);
        leftPantsLower.m_104315_(leftLegLower);
        rightPantsUpper.m_104315_(rightLegUpper);
        rightPantsLower.m_104315_(rightLegLower);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        // The copy runs after the superclass has posed the base parts, so the overlays take this
        // call's poses rather than stale ones.
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        syncOverlays();
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
        // The tint applies to this draw only, so it is cleared before drawing.
        float[] tint = drawTint;
        drawTint = null;
        // The tint needs at least four entries. For example, {1, 1, 1, 0.5} keeps the colour and
        // halves alpha for this draw.
        if (tint != null) {
            red *= tint[0];
            green *= tint[1];
            blue *= tint[2];
            alpha *= tint[3];
        }
        super.m_7695_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        // This runs only while ActorCapture.isArmed reports this model. It passes the model
        // together with data taken from the pose stack after the draw.
        if (ActorCapture.isArmed(this)) {
            ActorCapture.drew(this, poseStack.m_85850_().m_252922_());
        }
    }

    /**
     * Moves the pose stack to the hand socket: the upper arm with the slim-arm shift, then the
     * forearm with its offset below the shoulder undone, then the socket.
     */
    @Override
    public void m_6002_(HumanoidArm arm, PoseStack poseStack) {
        boolean left = arm == HumanoidArm.LEFT;
        ModelPart upper = left ? this.leftArmUpper : this.rightArmUpper;
        ModelPart lower = left ? this.leftArmLower : this.rightArmLower;
        ModelPart socket = left ? this.leftHandSocket : this.rightHandSocket;

        // The shift is half a unit, outward to the left or right, and only for slim arms. It is
        // zero otherwise, so nothing moves for wide arms.
        Vector3f slimShift = new Vector3f(this.slimArms ? (left ? -0.5F : 0.5F) : 0.0F, 0.0F, 0.0F);
        // Rotate the shift by the part that currently carries the arm.
        ModelPart carrier = this.partsByPath.get(
                RigParts.carrierOf(left ? LEFT_ARM_PATH : RIGHT_ARM_PATH, this.attachedToBody));
        new Quaternionf().rotationZYX(carrier.f_104205_, carrier.f_104204_, carrier.f_104203_).transform(slimShift);

        // The shift is added only around the upper arm's pose-stack step and is subtracted right
        // after. The stack keeps the shifted position, while the part's stored position is
        // unchanged for later posing and drawing.
        upper.f_104200_ += slimShift.x;
        upper.f_104201_ += slimShift.y;
        upper.f_104202_ += slimShift.z;
        upper.m_104299_(poseStack);
        upper.f_104200_ -= slimShift.x;
        upper.f_104201_ -= slimShift.y;
        upper.f_104202_ -= slimShift.z;
        lower.m_104299_(poseStack);
        // The forearm's pose y is 4 from splitArm, so this moves back up by 4 / 16 = 0.25 before
        // the socket step.
        poseStack.m_252880_(0.0F, -lower.m_233566_().f_171406_ / 16.0F, 0.0F);
        socket.m_104299_(poseStack);
    }

    /**
     * Also copies the lower limb segments when the target is an articulated armour model.
     */
    @Override
    public void m_102872_(HumanoidModel<T> target) {
        super.m_102872_(target);
        // Only ArticulatedArmorModel targets receive the lower segments. Any other target gets
        // just what the superclass copies.
        if (target instanceof ArticulatedArmorModel<?> armor) {
            armor.rightArmLower.m_104315_(this.rightArmLower);
            armor.leftArmLower.m_104315_(this.leftArmLower);
            armor.rightLegLower.m_104315_(this.rightLegLower);
            armor.leftLegLower.m_104315_(this.leftLegLower);
        }
    }
}
