package com.zalletor.client.mixin;

import com.zalletor.client.ArticulatedRigAdapter;
import com.zalletor.client.ClientAnimationHandler;
import com.zalletor.client.VanillaPoseReader;
import com.zalletor.client.flash.ActorCapture;
import com.zalletor.client.flash.ArcActor;
import com.zalletor.client.flash.PoseSources;
import com.zalletor.client.model.ArticulatedPlayerModel;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.zalletor.core.runtime.PlayerAnimationController;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies Arc's runtime pose to player models around vanilla's {@code setupAnim}:
 * the articulated parts are reset before it runs, and the playing pose is applied
 * after it.
 */
@Mixin(HumanoidModel.class)
public abstract class PlayerModelMixin<T extends LivingEntity> {

    /**
     * Resets every addressed part of an articulated player model to its initial pose
     * before vanilla writes it.
     */
    @Inject(method = "setupAnim", at = @At("HEAD"))
    private void zalletor$resetArcPose(T entity, float limbSwing, float limbSwingAmount,
                                         float ageInTicks, float netHeadYaw, float headPitch,
                                         CallbackInfo ci) {
        // Going through Object lets instanceof test the mixin target against a type the compiler
        // would treat as unrelated.
        Object self = this;
        if (entity instanceof AbstractClientPlayer && self instanceof ArticulatedPlayerModel<?> articulated) {
            // Every addressed part is reset, so a part left posed by an earlier Arc pose does not
            // carry over where vanilla writes nothing this frame.
            for (ModelPart piece : articulated.partsByPath.values()) {
                piece.m_233569_();
            }
        }
    }

    /** Replaces the limb-swing input with the staged value when a pose source supplies one. */
    @ModifyVariable(method = "setupAnim", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private float zalletor$stageLimbSwing(float limbSwing) {
        // limbs[0] replaces limbSwing and limbs[1] replaces limbSwingAmount; a null array leaves
        // both vanilla inputs.
        float[] limbs = PoseSources.limbs();
        return limbs == null ? limbSwing : limbs[0];
    }

    /**
     * Ordinal 1 is the second float argument, limbSwingAmount.
     */
    @ModifyVariable(method = "setupAnim", at = @At("HEAD"), ordinal = 1, argsOnly = true)
    private float zalletor$stageLimbSwingAmount(float limbSwingAmount) {
        float[] limbs = PoseSources.limbs();
        return limbs == null ? limbSwingAmount : limbs[1];
    }

    @Inject(method = "setupAnim", at = @At("TAIL"))
    private void zalletor$applyArcPose(T entity, float limbSwing, float limbSwingAmount,
                                         float ageInTicks, float netHeadYaw, float headPitch,
                                         CallbackInfo ci) {
        // Only players drawn through a PlayerModel are handled; every other humanoid keeps
        // vanilla's pose alone.
        if (!(entity instanceof AbstractClientPlayer player)
                || !(((Object) this) instanceof PlayerModel<?> playerModel)) {
            return;
        }

        if ((Object) this instanceof ArticulatedPlayerModel<?> posing) {
            // Capture and tint run before the override and controller checks, so they apply even
            // when nothing below poses the model.
            ActorCapture.posing(posing, player);
            // An actor's tint becomes the model's draw tint; a plain player is null
            // and the draw is untinted.
            posing.drawTint = player instanceof ArcActor actor ? actor.tint() : null;
        }

        // A pose source override takes precedence over the runtime controller.
        PoseSources.Source override = PoseSources.override(player.m_20148_());
        // An override returns before the controller, so the controller observes no vanilla pose
        // this frame; a null pose from it leaves vanilla's pose showing.
        if (override != null) {
            Skeleton posed = override.pose();
            if (posed != null && (Object) this instanceof ArticulatedPlayerModel<?> articulated) {
                ArticulatedRigAdapter.applyPose(posed, articulated);
            }
            return;
        }

        PlayerAnimationController controller =
            AnimationRuntimeManager.getInstance().peekController(player.m_20148_());
        if (controller == null) {
            return;
        }

        // Seconds, not a fraction: at 20 ticks per second, 0.025 s into the tick is 0.5 of a tick
        // below.
        float secondsIntoTick = ClientAnimationHandler.secondsIntoTick();

        // Feed the controller the pose vanilla produced this frame.
        controller.observeVanilla(VanillaPoseReader.readToScratch(playerModel), secondsIntoTick);

        if ((Object) this instanceof ArticulatedPlayerModel<?> articulated && controller.isPosing()) {
            // Feed the controller the entity's world position and body yaw, lerped
            // across the tick.
            float partial = secondsIntoTick * 20.0f;
            controller.setWorldFrame(
                Mth.m_14139_(partial, player.f_19854_, player.m_20185_()),
                Mth.m_14139_(partial, player.f_19855_, player.m_20186_()),
                Mth.m_14139_(partial, player.f_19856_, player.m_20189_()),
                Mth.m_14189_(partial, player.f_20884_, player.f_20883_));
            // framePose takes seconds into the tick, not the 0 to 1 fraction used for the lerps
            // above.
            Skeleton skeleton = controller.framePose(secondsIntoTick);
            ArticulatedRigAdapter.applyPose(skeleton, articulated);
        }
    }
}
