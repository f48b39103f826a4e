package com.zalletor.client.camera;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Carries a tracked pose into the view: roll and field of view through the
 * viewport events, and the first-person hand cancelled while the view has
 * left the player. The position itself comes from
 * {@link CameraTrackApplicator#frame}.
 *
 * <p>Client only.
 */
@Mod.EventBusSubscriber(modid = "zalletor", value = Dist.CLIENT)
public final class CameraTrackEvents {

    private CameraTrackEvents() {
    }

    @SubscribeEvent
    public static void roll(ViewportEvent.ComputeCameraAngles event) {
        // Roll is only set while a clip holds the view. Otherwise the event is left untouched.
        if (CameraTrackApplicator.active()) {
            event.setRoll(CameraTrackApplicator.roll());
        }
    }

    @SubscribeEvent
    public static void fieldOfView(ViewportEvent.ComputeFov event) {
        // Only scale the configured FOV, not one something else already changed.
        if (CameraTrackApplicator.active() && event.usedConfiguredFov()) {
            // The applicator mixes toward the tracked FOV by this frame's weight.
            event.setFOV(CameraTrackApplicator.fov(event.getFOV()));
        }
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        // The hand is cancelled only past the detach distance. Small offsets, such as shake, keep
        // it drawn.
        if (CameraTrackApplicator.tookView()) {
            event.setCanceled(true);
        }
    }
}
