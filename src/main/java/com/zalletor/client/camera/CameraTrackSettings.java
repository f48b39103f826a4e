package com.zalletor.client.camera;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The camera-track and editor-orbit preferences.
 *
 * <p>Camera tracks are off by default: a clip only moves the player's view
 * once they turn it on.
 */
public final class CameraTrackSettings {

    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.BooleanValue CAMERA_TRACKS;

    /**
     * How much of the tracked view to take, 0..1. Below one the player keeps
     * part of their own view.
     */
    private static final ForgeConfigSpec.DoubleValue CAMERA_STRENGTH;

    /** Reverses the editor's orbit drag direction. */
    private static final ForgeConfigSpec.BooleanValue INVERT_ORBIT;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.push("camera");
        CAMERA_TRACKS = b.comment(
                "Let a playing clip's camera track and camera shakes move your view. Off by default.")
                .define("cameraTracks", false);
        // The default is 1, the full tracked view. The range keeps stored values within 0..1.
        CAMERA_STRENGTH = b.comment(
                "How far your view goes toward a clip's camera, its shake included: 0 not at all, 1 all the way.")
                .defineInRange("cameraStrength", 1.0, 0.0, 1.0);
        b.pop();

        b.push("editor");
        INVERT_ORBIT = b.comment(
                "Turn the editor's orbit the other way: dragging right turns the view left.")
                .define("invertOrbit", false);
        b.pop();

        SPEC = b.build();
    }

    private CameraTrackSettings() {
    }

    public static boolean enabled() {
        // Before the config is loaded, tracks count as off, matching the default.
        return SPEC.isLoaded() && CAMERA_TRACKS.get();
    }

    public static float strength() {
        // Before load, strength reads as 1, matching the default. It has no effect then, since
        // enabled() is false.
        return SPEC.isLoaded() ? (float) (double) CAMERA_STRENGTH.get() : 1f;
    }

    public static boolean invertOrbit() {
        return SPEC.isLoaded() && INVERT_ORBIT.get();
    }

    /**
     * Before the config is loaded, a change is dropped, not kept for later.
     */
    public static void setInvertOrbit(boolean invert) {
        if (SPEC.isLoaded()) {
            INVERT_ORBIT.set(invert);
            INVERT_ORBIT.save();
        }
    }

    public static void setEnabled(boolean on) {
        if (SPEC.isLoaded()) {
            CAMERA_TRACKS.set(on);
            CAMERA_TRACKS.save();
        }
    }

    /** Clamped to 0..1 and saved to the config at once. */
    public static void setStrength(double strength) {
        if (SPEC.isLoaded()) {
            // Out-of-range input is clamped, not refused: 1.3 is stored as 1 and -0.2 as 0.
            CAMERA_STRENGTH.set(Math.max(0, Math.min(1, strength)));
            CAMERA_STRENGTH.save();
        }
    }
}
