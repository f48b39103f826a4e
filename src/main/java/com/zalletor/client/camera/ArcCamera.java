package com.zalletor.client.camera;

import com.zalletor.core.camera.CameraPose;
import com.zalletor.core.camera.CameraShake;
import com.zalletor.core.camera.CameraTrack;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.zalletor.core.runtime.PlayerAnimationController;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Turns a clip's camera track into the view it describes, for one frame. The
 * clip's {@link PlayerAnimationController#cameraSource camera source} says
 * which clip leads and how far along it is; the track says where the camera
 * goes at that point.
 *
 * <p>The track describes a shot around the player, so it is carried by the
 * player: its position comes from the player's interpolated position, its yaw
 * from the interpolated body yaw.
 */
public final class ArcCamera {

    private ArcCamera() {
    }

    /** The arc camera for one player, or empty when nothing on their body tracks. */
    public static Optional<CameraPose> sample(UUID player) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a level there is no player entity to look up, so no camera is sampled.
        if (mc.f_91073_ == null) return Optional.empty();
        Player entity = mc.f_91073_.m_46003_(player);
        PlayerAnimationController controller =
                AnimationRuntimeManager.getInstance().peekController(player);
        if (entity == null || controller == null) return Optional.empty();

        float partialTick = mc.m_91296_();
        // The partial tick is passed as seconds at 20 ticks a second, so half a tick (0.5) becomes
        // 0.025.
        var source = controller.cameraSource(partialTick / 20f);
        // A leading clip with no camera track gives no arc camera. Its shake is still read through
        // shake().
        if (source == null || source.clip().getCameraTrack() == null) return Optional.empty();
        return Optional.of(inWorld(entity, source.clip().getCameraTrack(), source.seconds(), partialTick));
    }

    /**
     * Shake at the player's current clip, as three values -- zeros when
     * nothing shakes.
     */
    public static float[] shake(UUID player) {
        PlayerAnimationController controller =
                AnimationRuntimeManager.getInstance().peekController(player);
        // A new float[3] is all zeros, the "nothing shakes" answer.
        if (controller == null) return new float[3];
        var source = controller.cameraSource(
                Minecraft.m_91087_().m_91296_() / 20f);
        if (source == null) return new float[3];
        // CameraShake.at takes ticks, so the seconds go back to ticks: 1.5 s becomes 30.0.
        return CameraShake.at(source.clip(), source.seconds() * 20.0);
    }

    /** A point of the track carried to where the {@code entity} stands. */
    static CameraPose inWorld(LivingEntity entity, CameraTrack track, float seconds, float partialTick) {
        double px = Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
        double py = Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_());
        double pz = Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());
        float yaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        return track.sample(seconds).toWorld(px, py, pz, yaw);
    }

}
