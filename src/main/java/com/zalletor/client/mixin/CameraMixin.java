package com.zalletor.client.mixin;

import com.zalletor.client.camera.CameraTrackApplicator;
import com.zalletor.client.flash.EditorCamera;
import com.zalletor.core.camera.CameraPose;
import com.zalletor.core.flash.OrbitView;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Places the camera after vanilla's setup. While the editor shows an orbit view the
 * editor holds the camera; otherwise a camera track may supply the pose, and when it
 * supplies none vanilla's camera stays as it is.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow private boolean f_90560_;

    @Shadow protected abstract void m_90572_(float yRot, float xRot);

    @Shadow protected abstract void m_90584_(double x, double y, double z);

    /**
     * Runs at the end of setup, so whatever is written here replaces vanilla's placement for this
     * frame; an early return leaves vanilla's result as it is.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void zalletor$editorCamera(BlockGetter level, Entity entity, boolean thirdPerson,
                                         boolean inverseView, float partialTicks, CallbackInfo ci) {
        OrbitView view = EditorCamera.shown();
        if (view == null) {
            Camera self = (Camera) (Object) this;
            Vec3 at = self.m_90583_();
            // The track gets vanilla's own position and angles, so when it returns null the camera
            // keeps exactly what vanilla computed.
            CameraPose shown = CameraTrackApplicator.frame(entity, at.f_82479_, at.f_82480_, at.f_82481_,
                self.m_90590_(), self.m_90589_(), partialTicks);
            if (shown != null) {
                // f_90560_ is raised only when the track took the view; a pose without that leaves
                // the flag as vanilla set it.
                if (CameraTrackApplicator.tookView()) {
                    this.f_90560_ = true;
                }
                this.m_90572_(shown.yaw(), shown.pitch());
                this.m_90584_(shown.x(), shown.y(), shown.z());
            }
            return;
        }
        // The editor holds the shot, so any standing take steps down.
        CameraTrackApplicator.standDown();
        // "Look from that camera" drives the view along its pose; the free orbit
        // supplies the eye and the angle otherwise.
        CameraPose look = EditorCamera.looking();
        if (look != null) {
            this.f_90560_ = true;
            this.m_90572_(look.yaw(), look.pitch());
            this.m_90584_(look.x(), look.y(), look.z());
            return;
        }
        double[] eye = view.eye();
        this.f_90560_ = true;
        // Shake is added only to yaw (index 0) and pitch (index 1); the eye position is never
        // shaken.
        float[] shake = EditorCamera.shakeNow();
        this.m_90572_((float) view.yaw() + shake[0], (float) view.pitch() + shake[1]);
        this.m_90584_(eye[0], eye[1], eye[2]);
    }
}
