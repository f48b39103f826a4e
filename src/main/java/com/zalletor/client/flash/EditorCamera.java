package com.zalletor.client.flash;

import com.zalletor.core.camera.CameraPose;
import com.zalletor.core.flash.OrbitView;

import net.minecraft.client.Minecraft;

/**
 * The one camera the user sees while editing.
 *
 * <p>While active, smart culling is turned off and the level renderer is reset,
 * and the previous smart-cull setting is restored on deactivation. The view is
 * an orbit that can be eased between positions, or replaced for a while by a
 * look through a {@link CameraPose} ({@link #lookThrough}).
 *
 * <p>A camera move is eased rather than cut: start a move and the view glides
 * to the new one over {@link #EASE_MILLIS} milliseconds.
 */
public final class EditorCamera {

    /** How long a move takes. */
    private static final long EASE_MILLIS = 300;

    /**
     * lens(), shakeNow(), looking() and shown() all report neutral values while this is false, so
     * stale framing, shake or look state never reaches a frame through them.
     */
    private static boolean active = false;
    /** Where the camera is aimed. Present whenever {@link #active}. */
    private static OrbitView view;
    /** Where a move began, and when; {@code null} at rest. */
    private static OrbitView easingFrom;
    private static long easeStart;
    /**
     * Written only on an inactive-to-active switch, so it never holds the editor's own override.
     */
    private static boolean savedSmartCull = true;

    /**
     * The shot's framing: {@code lensX}/{@code lensY} shift the image by that
     * share of a screen (+x right, +y up), and {@code openingHeight} is how much
     * of the picture's height is kept (1 = nothing cropped).
     */
    private static double lensX = 0;
    private static double lensY = 0;
    private static double openingHeight = 1;

    // Smallest share of the picture's height the framing may keep.
    private static final double MIN_OPENING = 0.3;

    /** {@code distance} scaled by the kept share of the picture's height. */
    public static double fit(double distance) { return distance / openingHeight; }

    private static CameraPose looking;  // when the view is through a camera
    private static boolean lookDropped = false;   // dropped since last reported

    private EditorCamera() {}

    public static boolean isActive() {
        return active;
    }

    /** Take the camera over, starting at {@code start}. */
    public static void activate(OrbitView start) {
        Minecraft mc = Minecraft.m_91087_();
        // Re-activating while already active keeps the saved setting. Saving again would capture
        // the editor's own false, and deactivate would then leave smart culling off.
        if (!active) {
            // remember the player's smart-cull setting and turn it off while editing
            savedSmartCull = mc.f_90980_;
            mc.f_90980_ = false;
            if (mc.f_91060_ != null) mc.f_91060_.m_109826_();
        }
        active = true;
        view = start.copy();
        easingFrom = null;
    }

    public static void deactivate() {
        // Repeat calls do nothing, so the saved setting is restored once. The frame and shake are
        // not reset; lens() and shakeNow() hide them until the next activation.
        if (!active) return;
        active = false;
        view = null;
        easingFrom = null;
        looking = null;
        Minecraft mc = Minecraft.m_91087_();
        mc.f_90980_ = savedSmartCull;
        if (mc.f_91060_ != null) mc.f_91060_.m_109826_();
    }

    /**
     * Frame the world inside the shot: the image is shifted by {@code ndcX}/{@code
     * ndcY} (+x right, +y up), and {@code heightShare} of the picture's height is
     * kept (1 = nothing cropped).
     */
    public static void frameIn(double ndcX, double ndcY, double heightShare) {
        // Stored even while inactive, and fit() uses openingHeight regardless of active. With
        // heightShare 0.5, fit(10) gives 20. A share of 0.1 is raised to MIN_OPENING, so fit never
        // scales by more than about 3.3.
        lensX = ndcX;
        lensY = ndcY;
        // clamped to [MIN_OPENING, 1]
        openingHeight = Math.max(MIN_OPENING, Math.min(1, heightShare));
    }

    /** The frame - {@code [lensX, lensY]}, or zeros when inactive. */
    public static double[] lens() {
        return active ? new double[] { lensX, lensY } : new double[] { 0, 0 };
    }

    /**
     * Look out of {@code pose}, a recorded or still camera, while active.
     * {@code null} for the orbit.
     */
    public static void lookThrough(CameraPose pose) {
        // Asking while inactive clears any look instead of storing it, so a look is never carried
        // into the next activation.
        looking = active ? pose : null;
    }

    // Yaw, pitch and roll offsets applied to the view; zeros for none.
    private static float[] shake = new float[3];

    /** Replace the shake; {@code null} clears it. */
    public static void shake(float[] yawPitchRoll) {
        shake = yawPitchRoll == null ? new float[3] : yawPitchRoll;
    }

    public static float[] shakeNow() {
        return active ? shake : new float[3];
    }

    /** The lens being looked out of - null when it is the orbit. */
    public static CameraPose looking() {
        return active ? looking : null;
    }

    /**
     * Whether a look was dropped since the last call; clears the flag.
     */
    public static boolean takeLookDropped() {
        // Read and clear together, so each drop is reported to one caller, once.
        boolean dropped = lookDropped;
        lookDropped = false;
        return dropped;
    }

    /**
     * Give up a look, settling where it was. The view is rebuilt as an orbit from
     * the lens's eye and orientation, keeping the current distance, and starts
     * from rest.
     */
    private static void dropLook() {
        if (looking == null) return;
        CameraPose pose = looking;
        looking = null;
        lookDropped = true;
        // No glide from the lens: the rebuilt orbit is shown at once.
        easingFrom = null;
        // view is present here because a look is only set while active, and deactivate clears it.
        view = OrbitView.fromEye(pose.x(), pose.y(), pose.z(), pose.yaw(), pose.pitch(), view.distance());
    }

    /** A moving subject carries the camera with it, keeping its framing. */
    public static void follow(double dx, double dy, double dz) {
        if (!active || view == null) return;
        if (easingFrom != null) easingFrom.moveFocus(dx, dy, dz); // keep the move's start in step
        view.moveFocus(dx, dy, dz);
    }

    /**
     * Ease to {@code target}, starting from whatever is shown right now.
     *
     * <p>Drops any look first - the target is a place, not the lens.
     */
    public static void easeTo(OrbitView target) {
        if (!active) return;
        dropLook();
        // Starting from the interpolated view rather than the old target keeps a retarget in
        // mid-move continuous.
        easingFrom = shown();
        easeStart = System.currentTimeMillis();
        view = target.copy();
    }

    /**
     * The view itself, for in-place editing (rotation) to write into. Settles any
     * move in progress first - otherwise writing into it would be overwritten by
     * the interpolation on the next frame.
     */
    public static OrbitView edit() {
        dropLook();
        if (easingFrom != null) {
            view = shown();
            easingFrom = null;
        }
        // Null when inactive or before the first activation, since only activate sets view.
        return view;
    }

    /**
     * The view to draw this frame, interpolated part-way through a move. Ends the
     * move once its time is up; {@code null} when inactive.
     */
    public static OrbitView shown() {
        if (!active) return null;
        if (easingFrom == null) return view;
        // Example: 150 ms into a move gives t = 0.5 and s = 0.5; 75 ms gives t = 0.25 and s =
        // 0.15625.
        double t = (System.currentTimeMillis() - easeStart) / (double) EASE_MILLIS;
        // The first call after the time is up ends the move, and later calls return view itself.
        if (t >= 1) {
            easingFrom = null;
            return view;
        }
        double s = t * t * (3 - 2 * t); // smoothstep: ease in, ease out
        return OrbitView.lerp(easingFrom, view, s);
    }
}
