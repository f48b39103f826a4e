package com.zalletor.client.render;

import com.zalletor.client.ZalleTorClient;
import com.zalletor.client.ArticulatedRigAdapter;
import com.zalletor.client.flash.ArcActor;
import com.zalletor.client.flash.WorldView;
import com.zalletor.client.model.ArticulatedPlayerModel;
import com.zalletor.client.screen.theme.Tokens;
import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.Keyframe;
import com.zalletor.core.model.BodyAttachment;
import com.zalletor.core.model.Bone;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.HumanoidSkeleton;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.model.Transform;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Renders the posed player model into the editor canvas with an orbit /
 * zoom / pan camera, plus optional ground grid, onion-skin ghosts, motion
 * arc and bone highlight washes. It also remembers the rig as it was drawn
 * so picking and gizmos work against the same pose as the pixels.
 */
public class PreviewRenderer {

    private final Minecraft minecraft = Minecraft.m_91087_();

    private ArticulatedPlayerModel<LivingEntity> playerModel;
    private boolean playerModelIsSlim;

    /** When set, overrides the main-hand option for the preview. */
    private HumanoidArm previewMainArmOverride;

    private HeldItems heldItems;

    /** (Re)build the preview model when missing or when the local player's skin slimness changed. */
    public void init() {
        boolean slim = localPlayerIsSlim();
        // The model is kept across frames and rebuilt only when the local player's slimness
        // differs from the one it was built with.
        if (playerModel != null && playerModelIsSlim == slim) return;
        playerModel = new ArticulatedPlayerModel<>(minecraft.m_167973_()
                .m_171103_(slim ? ZalleTorClient.ARTICULATED_PLAYER_SLIM : ZalleTorClient.ARTICULATED_PLAYER), slim);
        playerModel.f_102610_ = false;
        playerModelIsSlim = slim;
    }

    private void applyPreviewMainArm() {
        playerModel.mainArm = previewMainArm();
    }

    /**
     * Which arm the preview treats as the main hand: the override if set,
     * otherwise the game's main-hand option (right when options are missing).
     */
    private HumanoidArm previewMainArm() {
        if (previewMainArmOverride != null) return previewMainArmOverride;
        return minecraft.f_91066_ == null ? HumanoidArm.RIGHT
                : minecraft.f_91066_.m_232107_().m_231551_();
    }

    /**
     * Draw the local player's held items on the preview model using the
     * vanilla third-person hand transforms.
     */
    private void renderHeldItems(PoseStack poseStack, MultiBufferSource buffers, int light) {
        LocalPlayer holder = minecraft.f_91074_;
        if (holder == null) return;
        // The layer is built once. Its parent looks up preview.playerModel on every call, so a
        // model rebuilt by init() is picked up without rebuilding the layer.
        if (heldItems == null) {
            heldItems = new HeldItems(this, minecraft.m_91290_().m_234586_());
        }
        // When the main arm is left, the main-hand stack goes to the LEFT hand and the off-hand
        // stack to the RIGHT.
        boolean mainIsRight = previewMainArm() == HumanoidArm.RIGHT;
        ItemStack main = holder.m_21205_();
        ItemStack off = holder.m_21206_();
        heldItems.draw(holder, mainIsRight ? main : off, HumanoidArm.RIGHT, poseStack, buffers, light);
        heldItems.draw(holder, mainIsRight ? off : main, HumanoidArm.LEFT, poseStack, buffers, light);
    }

    /** The vanilla held-item layer, bound to this preview's model and skin. */
    private static final class HeldItems
            extends ItemInHandLayer<LivingEntity, ArticulatedPlayerModel<LivingEntity>> {
        HeldItems(PreviewRenderer preview, net.minecraft.client.renderer.ItemInHandRenderer items) {
            super(new RenderLayerParent<LivingEntity, ArticulatedPlayerModel<LivingEntity>>() {
                @Override
                public ArticulatedPlayerModel<LivingEntity> m_7200_() {
                    return preview.playerModel;
                }

                @Override
                public net.minecraft.resources.ResourceLocation m_5478_(LivingEntity entity) {
                    return preview.characterSkin();
                }
            }, items);
        }

        void draw(LivingEntity holder, ItemStack stack, HumanoidArm arm,
                  PoseStack poseStack, MultiBufferSource buffers, int light) {
            this.m_117184_(holder, stack,
                    arm == HumanoidArm.RIGHT
                            ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                            : ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                    arm, poseStack, buffers, light);
        }
    }

    private boolean localPlayerIsSlim() {
        // A null model name from the player counts as not slim.
        return minecraft.f_91074_ != null && "slim".equals(minecraft.f_91074_.m_108564_());
    }

    /** Reset all model parts to their initial pose so bone transforms are absolute, not accumulated. */
    private void resetModelPose() {
        playerModel.f_102808_.m_233569_();
        playerModel.f_102810_.m_233569_();
        playerModel.leftArmUpper.m_233569_();
        playerModel.leftArmLower.m_233569_();
        playerModel.rightArmUpper.m_233569_();
        playerModel.rightArmLower.m_233569_();
        playerModel.leftLegUpper.m_233569_();
        playerModel.leftLegLower.m_233569_();
        playerModel.rightLegUpper.m_233569_();
        playerModel.rightLegLower.m_233569_();
    }

    /**
     * Resolve a bone to the body-space pivot it is hung from (see
     * {@link ArticulatedPlayerModel#pivotFromBody}). Falls back to
     * {@link BodyAttachment#defaultPivotFromBody} when no model exists yet.
     */
    public Vector3f pivotFromBody(BoneType bone) {
        return playerModel != null
                ? playerModel.pivotFromBody(bone)
                : BodyAttachment.defaultPivotFromBody(bone);
    }

    // ── viewport camera ─────────────────────────────────────────────────────
    /** Orbit yaw in degrees (around Y). 0 = front. */
    public float cameraYaw = 25f;
    /** Orbit pitch in degrees (around X). */
    public float cameraPitch = 18f;
    /** Zoom: the model is drawn at this value times 1.5 pixels per unit. */
    public float cameraZoom = 42f;
    /**
     * Viewport pan as a fraction of the canvas size. Positive X moves the
     * model right, positive Y moves it down. Clamped to
     * {@link #MAX_PAN_FRACTION} so the rig can't be panned off screen.
     */
    public float cameraPanX = 0f;
    public float cameraPanY = 0f;
    /** Largest absolute pan offset allowed on either axis, as a fraction of the canvas. */
    public static final float MAX_PAN_FRACTION = 0.4f;

    /** Preset camera angles with a display label. */
    public enum CameraPreset {
        FRONT("Front View", 0f, 14f, 40f),
        SIDE_RIGHT("Right Side", -90f, 12f, 40f),
        SIDE_LEFT("Left Side", 90f, 12f, 40f),
        TOP("Top-Down", 0f, 80f, 48f),
        ISOMETRIC("Perspective", 35f, 22f, 44f);

        public final String label;
        public final float yaw;
        public final float pitch;
        public final float zoom;

        CameraPreset(String label, float yaw, float pitch, float zoom) {
            this.label = label;
            this.yaw = yaw;
            this.pitch = pitch;
            this.zoom = zoom;
        }
    }

    /** Apply a {@link CameraPreset} and recentre the pan. */
    public void setCameraPreset(CameraPreset preset) {
        this.cameraYaw = preset.yaw;
        this.cameraPitch = preset.pitch;
        this.cameraZoom = preset.zoom;
        resetPan();
    }

    /**
     * Nudge the viewport pan by a fractional offset of the canvas size,
     * clamped to {@link #MAX_PAN_FRACTION}.
     */
    public void panBy(float dxFraction, float dyFraction) {
        // Each axis is clamped after adding. A pan of 0.35 nudged by 0.1 stops at 0.4, and
        // repeated nudges never push past ±0.4.
        this.cameraPanX = Math.max(-MAX_PAN_FRACTION,
                Math.min(MAX_PAN_FRACTION, this.cameraPanX + dxFraction));
        this.cameraPanY = Math.max(-MAX_PAN_FRACTION,
                Math.min(MAX_PAN_FRACTION, this.cameraPanY + dyFraction));
    }

    /** Recentre the viewport pan. */
    public void resetPan() {
        this.cameraPanX = 0f;
        this.cameraPanY = 0f;
    }

    /** Screen position of the view centre in pixels, including the pan offset. */
    private float[] viewCenter(float screenW, float screenH) {
        // The centre sits 10 pixels above the canvas middle before panning. On a 400×300 canvas
        // with pan (0.1, -0.2) it lands at (240, 80).
        return new float[]{
                screenW / 2f + cameraPanX * screenW,
                screenH / 2f - 10f + cameraPanY * screenH,
        };
    }

    /** Show the ground grid beneath the model. */
    public boolean showGroundGrid = true;

    /**
     * Optional whole-model transform applied before drawing the live preview;
     * {@code null} for none.
     */
    public Transform travel = null;

    /** Onion-skin: show the preceding/following keyframe ghosts for the current time. */
    public boolean showOnionSkin = false;

    /** Show the motion arc: the right hand's approximate path over the whole clip. */
    public boolean showMotionArc = false;

    /** Reused scratch skeleton for evaluating clips in the preview overlays and path sampling. */
    private final Skeleton evalSkeleton = new HumanoidSkeleton();

    /** Separate scratch skeleton for thumbnails, so they never disturb {@link #evalSkeleton}. */
    private final Skeleton thumbSkeleton = new HumanoidSkeleton();

    /**
     * Render the preview model into the canvas: camera, optional ground grid,
     * onion-skin and motion arc, then the posed model with held items and
     * highlight washes.
     */
    public void render(PoseStack poseStack, int screenW, int screenH,
                       Skeleton skeleton, float partialTick,
                       AnimationClip activeClip, float currentTime) {
        init();
        // init() can leave the model null, in which case nothing is drawn and no GL state is
        // touched.
        if (playerModel == null) return;
        applyPreviewMainArm();

        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // The depth clear keeps the model from being hidden by depth written earlier in the frame.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);

        poseStack.m_85836_();

        applyViewportCamera(poseStack, screenW, screenH);
        if (showGroundGrid) renderGroundGrid(poseStack);
        if (showOnionSkin && activeClip != null) renderOnionSkin(poseStack, activeClip, currentTime);
        if (showMotionArc && activeClip != null) renderMotionArc(poseStack, activeClip);
        Lighting.m_166384_();

        ResourceLocation skin = characterSkin();
        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        VertexConsumer vertexConsumer = bufferSource.m_6299_(RenderType.m_110458_(skin));

        // Onion-skin ghosts and the hand-path sampling pose the shared playerModel themselves, so
        // it is reset and re-posed from the live skeleton after them. Without this the model, the
        // recorded rig and the washes would show the last ghost's pose.
        resetModelPose();

        // Pose the body before drawing.
        applyBoneTransforms(skeleton);

        // The travel transform covers only the live model, held items, the recorded rig and the
        // washes. The grid, ghosts and motion arc above use the camera matrix alone, so travel
        // never moves them.
        poseStack.m_85836_();
        if (travel != null) {
            poseStack.m_252880_(travel.position.x, travel.position.y, travel.position.z);
            poseStack.m_252781_(new Quaternionf(travel.rotation));
        }
        // Model and held items draw full-bright.
        int packedLight = 0x00F000F0;
        playerModel.m_7695_(poseStack, vertexConsumer, packedLight,
                OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);

        renderHeldItems(poseStack, bufferSource, packedLight);
        bufferSource.m_109911_();

        // Remember what was actually drawn, against the exact matrix it was
        // drawn with, for picking and the gizmo.
        recordDrawnRig(playerModel, poseStack.m_85850_().m_252922_());

        // This must run after recordDrawnRig and before the inner m_85849_. washPart walks
        // playerModel at the pose just drawn, and drawnRig decides which parts get washed. Moving
        // it earlier would wash with the previous frame's rig and without the travel transform.
        renderHighlight(poseStack);

        // Matches the m_85836_ that wraps the travel transform.
        poseStack.m_85849_();

        Lighting.m_84930_();
        // Matches the m_85836_ at the start of render; the camera transform is discarded here.
        poseStack.m_85849_();
        RenderSystem.disableDepthTest();
    }

    /**
     * Load the viewport camera: move to the view centre, scale by the zoom
     * (negative on Z to flip handedness), then apply pitch and yaw.
     */
    void applyViewportCamera(PoseStack poseStack, float screenW, float screenH) {
        float[] center = viewCenter(screenW, screenH);
        poseStack.m_252880_(center[0], center[1], 500f);
        // At the default zoom of 42 the model is drawn at 63 pixels per unit.
        float modelScale = cameraZoom * 1.5f;
        poseStack.m_85841_(modelScale, modelScale, -modelScale);
        // Pitch is applied to the stack before yaw, so the model spins about its own vertical axis
        // first and the view is then tilted. Swapping them would tilt the orbit axis with the yaw.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(cameraPitch));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(cameraYaw));
        poseStack.m_252880_(0f, -0.75f, 0f);
    }

    /**
     * Draw the model posed by {@code clip} at {@code time} (rest pose when the
     * clip is null) at a fixed three-quarter view, centred on
     * {@code centerX/centerY} at the given scale. Used for card thumbnails.
     */
    public void renderThumbnail(PoseStack poseStack, float centerX, float centerY,
                                float modelScale, AnimationClip clip, float time) {
        init();
        if (playerModel == null) return;
        applyPreviewMainArm();

        // Resetting first gives the rest pose for a null clip and keeps a previous thumbnail's
        // pose from leaking into this one.
        thumbSkeleton.resetPose();
        if (clip != null) clip.evaluate(time, thumbSkeleton);

        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // Start from a clean depth buffer, as the live preview does.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);

        poseStack.m_85836_();
        poseStack.m_252880_(centerX, centerY, 500f);
        poseStack.m_85841_(modelScale, modelScale, -modelScale);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(THUMB_PITCH));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(THUMB_YAW));
        poseStack.m_252880_(0f, -0.75f, 0f);

        Lighting.m_166384_();
        ResourceLocation skin = characterSkin();
        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        VertexConsumer vertexConsumer = bufferSource.m_6299_(RenderType.m_110458_(skin));

        // This overwrites playerModel's pose but never records a rig, so picking and the gizmo
        // keep using the last live preview.
        resetModelPose();
        applyBoneTransforms(thumbSkeleton);

        int packedLight = 0x00F000F0;
        playerModel.m_7695_(poseStack, vertexConsumer, packedLight,
                OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        bufferSource.m_109911_();

        Lighting.m_84930_();
        poseStack.m_85849_();
        RenderSystem.disableDepthTest();
    }

    // ── Onion-skin ghosts ───────────────────────────────────────────────────
    /**
     * The times of the nearest keyframes that bracket {@code currentTime}:
     * element 0 is the latest keyframe more than 0.04s before it (or null),
     * element 1 the earliest more than 0.04s after it (or null).
     */
    public static Float[] onionTimes(AnimationClip clip, float currentTime) {
        // Keyframes within 0.04s of currentTime count for neither side. With keys at 0, 0.5 and
        // 1.0 and currentTime 0.52, prev is 0 and next is 1.0, and 0.5 is ignored.
        final float EPS = 0.04f;
        Float prevTime = null, nextTime = null;
        for (BoneType bt : BoneType.values()) {
            for (Keyframe kf : clip.getTrack(bt).getKeyframes()) {
                // The search covers every bone's track, so the ghost times are the nearest
                // keyframes of any bone. A time shared by several tracks is the same value on
                // each.
                if (kf.time < currentTime - EPS) {
                    if (prevTime == null || kf.time > prevTime) prevTime = kf.time;
                } else if (kf.time > currentTime + EPS) {
                    if (nextTime == null || kf.time < nextTime) nextTime = kf.time;
                }
            }
        }
        return new Float[]{prevTime, nextTime};
    }

    /** Sample count for the hand path and the motion arc. */
    public static final int HAND_PATH_SAMPLES = 36;

    /**
     * The main hand's socket position over the clip's whole duration,
     * {@link #HAND_PATH_SAMPLES} + 1 evenly spaced samples; empty when there is
     * no model or the clip has no duration.
     */
    public List<Vector3f> handPath(AnimationClip clip) {
        init();
        List<Vector3f> path = new ArrayList<>();
        // A clip of ~zero length returns an empty path rather than 37 copies of the same point.
        if (playerModel == null || clip.getDuration() <= 0.001f) return path;
        applyPreviewMainArm();
        // Track the main hand's socket.
        String socket = playerModel.mainArm == HumanoidArm.LEFT
                ? "/left_arm/left_arm_lower/left_hand_socket"
                : "/right_arm/right_arm_lower/right_hand_socket";
        for (int i = 0; i <= HAND_PATH_SAMPLES; i++) {
            // There are 37 samples spanning 0 to duration inclusive; a 1.8s clip is sampled every
            // 0.05s.
            float t = (i / (float) HAND_PATH_SAMPLES) * clip.getDuration();
            clip.evaluate(t, evalSkeleton);
            // Each sample starts from the reset pose so bone transforms don't pile up across
            // samples. The model is left in the last sample's pose, and render re-poses it before
            // drawing.
            resetModelPose();
            applyBoneTransforms(evalSkeleton);
            path.add(PosedRig.pivotAlong(playerModel, MODEL_UNITS, socket));
        }
        return path;
    }

    private void renderOnionSkin(PoseStack poseStack, AnimationClip clip, float currentTime) {
        // Both ghosts are evaluated into evalSkeleton and drawn with the shared playerModel, so
        // each is reset and re-posed before it is drawn.
        Float[] times = onionTimes(clip, currentTime);
        Float prevTime = times[0], nextTime = times[1];
        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        ResourceLocation skin = characterSkin();

        VertexConsumer vertexConsumer = bufferSource.m_6299_(RenderType.m_110473_(skin));

        // Previous keyframe ghost tinted blue, next keyframe ghost tinted orange.
        if (prevTime != null) {
            clip.evaluate(prevTime, evalSkeleton);
            resetModelPose();
            applyBoneTransforms(evalSkeleton);
            playerModel.m_7695_(poseStack, vertexConsumer, 0x00F000F0,
                    OverlayTexture.f_118083_, 0.20f, 0.80f, 1.0f, 0.30f);
            bufferSource.m_109911_();
        }
        if (nextTime != null) {
            vertexConsumer = bufferSource.m_6299_(RenderType.m_110473_(skin));
            clip.evaluate(nextTime, evalSkeleton);
            resetModelPose();
            applyBoneTransforms(evalSkeleton);
            playerModel.m_7695_(poseStack, vertexConsumer, 0x00F000F0,
                    OverlayTexture.f_118083_, 1.0f, 0.55f, 0.10f, 0.30f);
            bufferSource.m_109911_();
        }
    }

    // ── Motion-arc trace ─────────────────────────────────────────────────────
    /**
     * Draw an approximation of the right hand's path across the whole clip as
     * a line strip, with the colour shifting along the timeline. Drawn with no
     * depth test so the arc is never hidden behind the body.
     */
    private void renderMotionArc(PoseStack poseStack, AnimationClip clip) {
        if (clip.getDuration() <= 0.001f) return;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f mat = poseStack.m_85850_().m_252922_();
        final int samples = HAND_PATH_SAMPLES;
        final float dur = clip.getDuration();
        // The strip joins consecutive samples: 37 vertices make 36 segments.
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINE_STRIP, DefaultVertexFormat.f_85815_);

        for (int i = 0; i <= samples; i++) {
            float t = (i / (float) samples) * dur;
            clip.evaluate(t, evalSkeleton);
            Bone rArm = evalSkeleton.getBone(BoneType.RIGHT_ARM);
            Bone rFore = evalSkeleton.getBone(BoneType.RIGHT_FOREARM);
            Bone root = evalSkeleton.getBone(BoneType.ROOT);
            // With no arm bones the point stays at the default shoulder, x = -0.3125, y = 0.5.
            float px = -5f / 16f, py = 1.0f * 8f / 16f, pz = 0f; // default right shoulder
            if (rArm != null && rFore != null) {
                // Approximate the hand from the upper-arm yaw and the combined arm + forearm pitch.
                Vector3f rArmEuler = rArm.getLocalTransform().getRotationDegrees();
                Vector3f rForeEuler = rFore.getLocalTransform().getRotationDegrees();
                float pitchR = (float) Math.toRadians(rArmEuler.x + rForeEuler.x);
                float yawR = (float) Math.toRadians(rArmEuler.y);
                float armLen = 0.65f;
                // With zero yaw and pitch the point is (-0.3125, 0.775, 0). A combined pitch of
                // 90° swings it to y = 0.125, z = 0.65.
                px = -(float) Math.sin(yawR) * armLen - 5f / 16f;
                py = (float) Math.cos(pitchR) * armLen + 2f / 16f;
                pz = (float) Math.sin(pitchR) * armLen;
            }
            if (root != null) {
                px += root.getLocalTransform().position.x;
                py += root.getLocalTransform().position.y;
                pz += root.getLocalTransform().position.z;
            }
            // The colour runs from (0.20, 0.80, 1.00) at the clip's start to (1.00, 0.50, 0.50) at
            // its end.
            float progress = i / (float) samples;
            float r = 0.20f + progress * 0.80f;
            float g = 0.80f - progress * 0.30f;
            float b = 1.0f - progress * 0.50f;
            buffer.m_252986_(mat, px, py, pz)
                    .m_85950_(r, g, b, 0.9f).m_5752_();
        }
        tesselator.m_85914_();
        // The depth test is turned back on because the live model, drawn after this, relies on it.
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /** Yaw for the thumbnail's three-quarter view. */
    private static final float THUMB_YAW = 30f;
    /** Pitch for the thumbnail's three-quarter view. */
    private static final float THUMB_PITCH = 12f;

    /**
     * Floor: a translucent disc, a soft drop shadow under the feet, and a grid
     * clipped to the disc with an outer ring.
     */
    private void renderGroundGrid(PoseStack poseStack) {
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f mat = poseStack.m_85850_().m_252922_();

        // The disc, the shadow (y - 0.001) and the grid and ring (y - 0.002) sit at slightly
        // different heights so the layers don't share one depth under the LEQUAL test.
        final float y = 1.5f;      // floor height
        final float halfW = 1.8f;  // disc radius

        // Disc.
        final int seg = 40;
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        buffer.m_252986_(mat, 0f, y, 0f).m_85950_(0.12f, 0.14f, 0.20f, 0.90f).m_5752_();
        // Running to i == seg repeats the first rim vertex, which closes the fan: 41 rim vertices
        // for 40 wedges.
        for (int i = 0; i <= seg; i++) {
            float a = (float) (i * 2 * Math.PI / seg);
            float rx = (float) Math.cos(a) * halfW, rz = (float) Math.sin(a) * halfW;
            buffer.m_252986_(mat, rx, y, rz).m_85950_(0.07f, 0.08f, 0.12f, 0.75f).m_5752_();
        }
        tesselator.m_85914_();

        // Drop shadow: dark centre fading to transparent at its edge.
        float yS = y - 0.001f;
        float rS = 0.55f;
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        buffer.m_252986_(mat, 0f, yS, 0f).m_85950_(0.02f, 0.02f, 0.04f, 0.95f).m_5752_();
        for (int i = 0; i <= seg; i++) {
            float a = (float) (i * 2 * Math.PI / seg);
            buffer.m_252986_(mat, (float) Math.cos(a) * rS, yS, (float) Math.sin(a) * rS)
                    .m_85950_(0.02f, 0.02f, 0.04f, 0.0f).m_5752_();
        }
        tesselator.m_85914_();

        // Grid clipped to the disc; a line through the centre is highlighted
        // (orange for X = 0, cyan for Z = 0).
        final float step = 0.25f;
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        for (float gx = -halfW; gx <= halfW + 0.001f; gx += step) {
            // At the disc's edge the chord is zero: the first line, gx = -1.8, gets z2 = 0. Lines
            // shorter than 0.05 on either side are skipped instead of drawn as specks.
            float z2 = (float) Math.sqrt(Math.max(0f, halfW * halfW - gx * gx));
            if (z2 <= 0.05f) continue;
            boolean isCenter = Math.abs(gx) < 0.01f;
            float r = isCenter ? 1.0f : 0.25f, gg = isCenter ? 0.45f : 0.35f,
                  b = isCenter ? 0.15f : 0.55f, a = isCenter ? 0.95f : 0.50f;
            buffer.m_252986_(mat, gx, y - 0.002f, -z2).m_85950_(r, gg, b, a).m_5752_();
            buffer.m_252986_(mat, gx, y - 0.002f,  z2).m_85950_(r, gg, b, a).m_5752_();
        }
        for (float gz = -halfW; gz <= halfW + 0.001f; gz += step) {
            float x2 = (float) Math.sqrt(Math.max(0f, halfW * halfW - gz * gz));
            if (x2 <= 0.05f) continue;
            boolean isCenter = Math.abs(gz) < 0.01f;
            float r = isCenter ? 0.15f : 0.25f, gg = isCenter ? 0.85f : 0.35f,
                  b = isCenter ? 1.0f : 0.55f, a = isCenter ? 0.95f : 0.50f;
            buffer.m_252986_(mat, -x2, y - 0.002f, gz).m_85950_(r, gg, b, a).m_5752_();
            buffer.m_252986_(mat, x2,  y - 0.002f, gz).m_85950_(r, gg, b, a).m_5752_();
        }
        // Outer ring.
        for (int i = 0; i < seg; i++) {
            float a1 = (float) (i * 2 * Math.PI / seg), a2 = (float) ((i + 1) * 2 * Math.PI / seg);
            float rx1 = (float) Math.cos(a1) * halfW, rz1 = (float) Math.sin(a1) * halfW;
            float rx2 = (float) Math.cos(a2) * halfW, rz2 = (float) Math.sin(a2) * halfW;
            buffer.m_252986_(mat, rx1, y - 0.002f, rz1).m_85950_(0.30f, 0.60f, 0.90f, 0.85f).m_5752_();
            buffer.m_252986_(mat, rx2, y - 0.002f, rz2).m_85950_(0.30f, 0.60f, 0.90f, 0.85f).m_5752_();
        }
        tesselator.m_85914_();
        RenderSystem.disableBlend();
    }

    /** Pose the model from the skeleton. */
    private void applyBoneTransforms(Skeleton skeleton) {
        ArticulatedRigAdapter.applyPose(skeleton, playerModel);
    }

    /** Scale from model units to the units the rig is captured in (16 per block). */
    private static final Matrix4f MODEL_UNITS = new Matrix4f().scaling(16f);

    /**
     * The rig as of the most recent render, and the view it was drawn with.
     * Null when nothing has been drawn.
     */
    private PosedRig drawnRig;
    private ViewProjection drawnView;

    /** Remember a freshly drawn rig and the matrix it was drawn with. */
    void recordDrawnRig(ArticulatedPlayerModel<?> model, Matrix4f drawnWith) {
        // The capture is scaled by 16, so a model-space height of 0.75 is recorded as 12.
        drawnRig = PosedRig.capture(model, MODEL_UNITS);
        drawnView = new DrawnView(drawnWith);
    }

    /** Capture a rig from a model in the same units the preview records. */
    public static PosedRig captureRig(ArticulatedPlayerModel<?> model) {
        return PosedRig.capture(model, MODEL_UNITS);
    }

    /** Use a rig and view drawn elsewhere for picking and the gizmo. */
    public void useDrawn(PosedRig rig, ViewProjection view) {
        drawnRig = rig;
        drawnView = view;
    }

    public ViewProjection drawnView() { return drawnView; }

    public PosedRig drawnRig() { return drawnRig; }

    /** Drop the drawn rig and its view. */
    public void forgetDrawn() {
        drawnRig = null;
        drawnView = null;
    }

    /**
     * Which bone the line of sight through the given screen point hits on the
     * drawn rig, or null when nothing is drawn or nothing is hit.
     */
    public BoneType pickBone(float x, float y, float uiScale) {
        if (drawnRig == null || drawnView == null) return null;
        Vector3f[] sight = drawnView.lineOfSight(x, y, uiScale);
        PosedRig.Pick pick = drawnRig.pick(sight[0], sight[1]);
        return pick == null ? null : pick.bone();
    }

    // ── highlight washes ────────────────────────────────────────────────────

    private BoneType highlightHovered;
    private BoneType highlightSelected;
    private boolean highlightShown;

    /** Wash alpha for the hovered part. */
    private static final float HOVER_WASH = 0.38f;
    /** Wash alpha for the parts of a highlighted limb. */
    private static final float LIMB_WASH = 0.16f;
    /** Wash alpha for the selected part. */
    private static final float SELECTED_WASH = 0.24f;

    /** Set the hovered and selected bones and whether highlights are shown. */
    public void setHighlight(BoneType hovered, BoneType selected, boolean shown) {
        this.highlightHovered = hovered;
        this.highlightSelected = selected;
        this.highlightShown = shown;
    }

    /** Draw the highlight washes for the current hover/selection state. */
    private void renderHighlight(PoseStack poseStack) {
        List<HighlightPlan.Tint> tints =
                HighlightPlan.of(highlightHovered, highlightSelected, highlightShown);
        // No tints or no drawn rig means there is nothing to wash, and no buffer is opened.
        if (tints.isEmpty() || drawnRig == null) return;

        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer wash = buffers.m_6299_(RenderType.m_269166_());
        for (HighlightPlan.Tint tint : tints) {
            // A bone with no part to wash is skipped.
            String path = HighlightPlan.layerToWash(tint.bone(), drawnRig);
            if (path == null) continue;
            switch (tint.kind()) {
                case SELECTED -> washPart(poseStack, wash, path, Tokens.HIGHLIGHT_SELECTED, SELECTED_WASH);
                case LIMB -> washPart(poseStack, wash, path, Tokens.HIGHLIGHT_HOVER, LIMB_WASH);
                case HOVER -> washPart(poseStack, wash, path, Tokens.HIGHLIGHT_HOVER, HOVER_WASH);
                default -> {}
            }
        }
        buffers.m_109911_();
    }

    /**
     * Re-draw the cubes of one model part in the wash colour, walking the same
     * ModelPart tree so it lands at exactly the drawn pose. Only the part's own
     * cubes are drawn, not its children's.
     */
    private void washPart(PoseStack poseStack, VertexConsumer wash, String path, int colour, float alpha) {
        // The path must start with "/" and name existing children, e.g.
        // "/right_arm/right_arm_lower/right_hand_socket" gives three segments. The transforms of
        // the first two and of root are applied, and only the last part's cubes are drawn.
        String[] segments = path.substring(1).split("/");
        poseStack.m_85836_();
        ModelPart part = playerModel.root;
        part.m_104299_(poseStack);
        for (int i = 0; i < segments.length - 1; i++) {
            part = part.m_171324_(segments[i]);
            part.m_104299_(poseStack);
        }
        // The colour is read as 0xRRGGBB and its top byte is ignored; the wash alpha comes from
        // the argument. For example, 0xFF8000 gives r=1.0, g≈0.502, b=0.
        float r = ((colour >> 16) & 0xFF) / 255f;
        float g = ((colour >> 8) & 0xFF) / 255f;
        float b = (colour & 0xFF) / 255f;
        part.m_171324_(segments[segments.length - 1]).m_171309_(poseStack,
                (pose, child, index, cube) -> {
                    if (child.isEmpty()) {
                        cube.m_171332_(pose, wash, 0x00F000F0, OverlayTexture.f_118083_, r, g, b, alpha);
                    }
                });
        poseStack.m_85849_();
    }

    /** The drawn rig's pivot for a bone — see {@link PosedRig#pivotOf}; null when nothing is drawn. */
    public Vector3f posedPivot(BoneType boneType) {
        return drawnRig == null ? null : drawnRig.pivotOf(boneType);
    }

    /**
     * The frame a handle on this bone works in: the drawn part's origin and
     * its parent's rotation. A bone without a drawn part uses the root-motion
     * rest placement with no rotation. Null when nothing has been drawn or the
     * part's frame can't be resolved.
     */
    public GizmoFrame gizmoFrame(BoneType boneType) {
        if (drawnRig == null) return null;
        String path = drawnRig.pathOf(boneType);
        if (path != null) {
            Vector3f pivot = drawnRig.originOf(path);
            Matrix3f parent = drawnRig.parentRotationOf(path);
            // A bone with a path but no resolvable origin or parent rotation yields null rather
            // than a partial frame.
            return pivot == null || parent == null ? null : new GizmoFrame(pivot, parent);
        }
        // A fresh copy is handed out so a caller changing the pivot cannot alter the shared rest
        // constant.
        return new GizmoFrame(new Vector3f(ROOT_MOTION_REST), new Matrix3f());
    }

    /** ROOT's rest placement — see {@link #gizmoFrame}. */
    private static final Vector3f ROOT_MOTION_REST = new Vector3f(0f, 24f, 0f);

    /** A handle's frame: its pivot and the rotation of the part it hangs from. */
    public record GizmoFrame(Vector3f pivot, Matrix3f parentRotation) {

        /** A model point as an offset in this frame. */
        public Vector3f toFrame(Vector3f modelPoint) {
            // The matrix is copied because transpose() changes its receiver, and the point is
            // copied because sub() and transform() change theirs. For a pure rotation the
            // transpose is the inverse, so toFrame(fromFrame(o)) gives back o.
            return new Matrix3f(parentRotation).transpose()
                    .transform(new Vector3f(modelPoint).sub(pivot));
        }

        /** An offset in this frame back to a model point. */
        public Vector3f fromFrame(Vector3f offset) {
            // The offset is copied so the caller's vector is left unchanged; parentRotation is
            // only read.
            return parentRotation.transform(new Vector3f(offset)).add(pivot);
        }
    }

    /**
     * The skin to render: the world view's actor if there is one, otherwise
     * the local player's, otherwise the default skin.
     */
    private ResourceLocation characterSkin() {
        ArcActor actor = WorldView.actor();
        // An actor from the world view takes precedence over the local player's skin.
        if (actor != null) return actor.m_108560_();
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null
                ? mc.f_91074_.m_108560_()
                : DefaultPlayerSkin.m_118626_();
    }
}
