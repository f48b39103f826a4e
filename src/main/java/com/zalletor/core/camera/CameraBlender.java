package com.zalletor.core.camera;

/**
 * Blends the view between camera sources.
 *
 * <p>Whenever the source changes, the view eases from whatever was last shown to the new
 * source's pose over a given number of ticks.
 */
public final class CameraBlender {

    /** The source the view last locked onto. When this stops matching, a blend has begun. */
    private Object shown;

    /** What was on screen when the source changed, or {@code null} if nothing was yet. */
    private CameraPose fromPose;

    /** The weight of that pose when the source changed. */
    private float fromWeight;

    /** The time, in ticks, when the source changed. */
    private double startTicks;

    /** The last shot returned, or {@code null} if none. */
    private Shot last;

    /** The length of the current blend in ticks; zero or less cuts. */
    private double lengthTicks;

    /** The shot to apply this frame: a pose and how strongly to let it through. */
    public record Shot(CameraPose pose, float weight) {}

    /**
     * Advances the blend and returns what to apply this frame.
     *
     * @param controller which source is framing, or {@code null} if none is
     * @param pose       that source's pose this frame, or {@code null} if it gave none
     * @param blendTicks the length of the transition
     * @param nowTicks   the current time, in ticks
     * @return the pose to blend to and the weight to blend at, or {@code null} to leave the view
     *         exactly where it is (nothing framing, and nothing left to settle)
     */
    public Shot frame(Object controller, CameraPose pose, double blendTicks, double nowTicks) {
        // Compared by identity, and going to null counts as a change too, so every switch starts a
        // new blend from the shot last returned, even in the middle of another blend.
        if (controller != shown) {
            fromPose = last == null ? null : last.pose();
            fromWeight = last == null ? 0f : last.weight();
            startTicks = nowTicks;
            // A negative length is treated as zero, which cuts straight to the new source.
            lengthTicks = Math.max(0, blendTicks);
            shown = controller;
        }
        // With nothing framing, any pose passed in is ignored and only the previous shot is left
        // to fade out.
        if (controller == null) {
            pose = null;
        }

        // Clamped so that times before the start or past the end hold at 0 or 1. For example, a 10
        // tick blend at 5 ticks gives a progress of 0.5, and smoothstep also gives 0.5.
        double progress = lengthTicks <= 0 ? 1.0
                : Math.max(0, Math.min(1, (nowTicks - startTicks) / lengthTicks));
        // Smoothstep ease, so the blend starts and ends gently.
        float t = (float) (progress * progress * (3 - 2 * progress));

        Shot shot;
        if (pose == null && (fromPose == null || progress >= 1)) {
            shot = null; // nothing framing and nothing left to settle from
        } else if (pose == null) {
            // The old pose is not moved here. Only its weight fades, from its weight at the switch
            // down to 0.
            shot = new Shot(fromPose, fromWeight * (1 - t));
        } else if (fromPose == null) {
            // Nothing was on screen before, so the new pose is applied as it is and only its
            // weight ramps up from 0.
            shot = new Shot(pose, t);
        } else {
            // The weight eases from the old weight up to 1. For example, an old weight of 0.4 at t
            // = 0.5 gives 0.7.
            shot = new Shot(CameraPose.mix(fromPose, pose, t), fromWeight + (1 - fromWeight) * t);
        }
        // A null shot is stored too, so the next source starts with no pose to blend from.
        last = shot;
        return shot;
    }

    /** Forgets everything, so the very next source cuts rather than blends. */
    public void reset() {
        shown = null;
        last = null;
        fromPose = null;
        fromWeight = 0f;
        lengthTicks = 0;
    }
}
