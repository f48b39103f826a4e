package com.zalletor.client.camera;

import com.zalletor.core.camera.CameraBlender;
import com.zalletor.core.camera.CameraPose;
import com.zalletor.core.camera.CameraShake;
import com.zalletor.core.runtime.AnimationRuntimeManager;
import com.zalletor.core.runtime.PlayerAnimationController;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * The first-person side of camera tracks: while the setting is on, a clip the
 * local player plays moves their view to the camera it describes, shake
 * included, blended with their own view by the configured strength.
 *
 * <p>Roll, field of view and the hand are applied by {@link CameraTrackEvents}
 * from the state this keeps.
 *
 * <p>Client only.
 *
 * @see CameraBlender
 * @see ArcCamera
 */
public final class CameraTrackApplicator {

    private CameraTrackApplicator() {
    }

    /**
     * Past this distance the tracked view is taken to have left the player;
     * below it the first-person hand still draws.
     */
    private static final double DETACH_DISTANCE = 0.5;

    private static final CameraBlender BLENDER = new CameraBlender();

    private static boolean active = false;
    private static float weight;

    /** Degrees, to turn the view around its axis. */
    private static float roll;
    /** Degrees, the tracked camera's field of view. */
    private static float fov;
    private static boolean tookView = false;

    /**
     * One frame's camera, or {@code null} when no clip takes the view.
     *
     * @param entity  the client's view entity -- only the local player is taken over
     * @param partial partial tick
     */
    public static CameraPose frame(Entity entity, double x, double y, double z,
                                   float azimuth, float pitch, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        // Any frame that is not the local player's, or that comes while tracks are off, resets the
        // blender, so a later takeover starts afresh.
        if (!CameraTrackSettings.enabled()
                || mc.f_91074_ == null || mc.f_91073_ == null
                || entity != mc.f_91074_) {
            standDown();
            return null;
        }

        float fovDegrees = mc.f_91066_.m_231837_().m_231551_().floatValue();
        CameraPose ownView = CameraPose.of(x, y, z, azimuth, pitch, 0, fovDegrees);
        PlayerAnimationController controller =
                AnimationRuntimeManager.getInstance().peekController(mc.f_91074_.m_20148_());
        var source = controller == null ? null
                : controller.cameraSource(partial / 20f);

        CameraPose arc = null;
        if (source != null) {
            // Without a track the shake is applied to the player's own view.
            float[] shaken = CameraShake.at(
                    source.clip(), source.seconds() * 20.0);
            CameraPose tracked = source.clip().getCameraTrack() == null
                    ? ownView
                    : ArcCamera.inWorld(mc.f_91074_, source.clip().getCameraTrack(),
                            source.seconds(), partial);
            arc = tracked.shaken(shaken);
        }

        // The blender's clock is in ticks with the partial tick added, for example 1200 + 0.25 =
        // 1200.25.
        double now = mc.f_91073_.m_46467_() + partial;
        // A null clip still goes through the blender rather than returning early. Only the blender
        // says whether a shot remains.
        CameraBlender.Shot shot = BLENDER.frame(source == null ? null : source.clip(), arc,
                controller == null ? 0 : controller.cameraBlendTicks(), now);
        // Strength scales the blend weight: a blend of 0.8 at strength 0.5 gives 0.4.
        float frameWeight = shot == null ? 0 : shot.weight() * CameraTrackSettings.strength();
        // Unlike standDown, this keeps the blender's state, so following frames continue the same
        // blend.
        if (frameWeight <= 0) {
            active = false;
            tookView = false;
            return null;
        }

        CameraPose view = CameraPose.mix(ownView, shot.pose(), frameWeight);

        active = true;
        weight = frameWeight;
        roll = view.roll();
        // Roll comes from the mixed view, but fov comes from the unmixed shot, because fov(double)
        // applies the weight itself. Mixing here would apply the weight twice.
        fov = shot.pose().fov();

        // Only a view displaced from where the player stands counts as taken.
        double dx = view.x() - x, dy = view.y() - y, dz = view.z() - z;
        // Compares squared lengths, so the 0.5 threshold is checked against 0.25.
        tookView = dx * dx + dy * dy + dz * dz > DETACH_DISTANCE * DETACH_DISTANCE;

        return view;
    }

    /**
     * Clears the blender and both flags. Called whenever a frame is not taken over.
     */
    public static void standDown() {
        BLENDER.reset();
        active = false;
        tookView = false;
    }

    /** True while this frame's view came from a clip's camera. */
    public static boolean active() {
        return active;
    }

    /**
     * True while the tracked view is displaced from where the player stands,
     * so the first-person hand should not draw.
     */
    public static boolean tookView() {
        return active && tookView;
    }

    public static float roll() {
        return roll;
    }

    public static double fov(double playerFov) {
        // Linear mix: a player FOV of 70, a tracked FOV of 30 and a weight of 0.5 give 50.
        return playerFov + (fov - playerFov) * weight;
    }

    /** This frame's amount between the player's view and the tracked one:
     *  0 at the player, 1 fully tracked. */
    public static float weight() {
        return active ? weight : 0;
    }
}
