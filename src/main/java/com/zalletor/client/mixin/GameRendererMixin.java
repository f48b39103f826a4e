package com.zalletor.client.mixin;

import com.zalletor.client.flash.EditorCamera;

import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the editor camera's lens shift to the projection matrix.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    /**
     * At RETURN the matrix is already built, so the lens shift lands on top of vanilla's
     * projection.
     */
    @Inject(method = "getProjectionMatrix", at = @At("RETURN"))
    private void zalletor$editorLens(double fov, CallbackInfoReturnable<Matrix4f> cir) {
        double[] lens = EditorCamera.lens();
        // A lens of zero on both axes skips the translate and leaves the matrix untouched.
        if (lens[0] != 0 || lens[1] != 0) {
            // Move the image after projection, which slides the projection window.
            cir.getReturnValue().translateLocal((float) lens[0], (float) lens[1], 0f);
        }
    }
}
