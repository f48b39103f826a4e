package com.zalletor.core.animation;

/**
 * How long a clip is: its limits, presets and tick grid, and counts of what
 * lies past a given time.
 */
public final class ClipDuration {
    public static final float MIN_SECONDS = 0.25f;
    public static final float MAX_SECONDS = 60f;

    public static final int TICKS_PER_SECOND = 20;

    /** Half a tick, in seconds: the margin past a time before something counts as after it. */
    private static final float HALF_TICK = 0.5f / TICKS_PER_SECOND;

    private static final float[] PRESETS = { 1f, 3f, 5f, 10f, 20f };

    private ClipDuration() {}

    /**
     * The preset durations. A copy, for the caller to own.
     */
    public static float[] presets() { return PRESETS.clone(); }

    /* Frame counts offered as snap intervals. */
    private static final int[] SNAP_FRAMES = { 1, 2, 5, 10 };

    /**
     * A copy, for the caller to own.
     */
    public static int[] snapIntervals() { return SNAP_FRAMES.clone(); }

    /**
     * Rounds to the nearest multiple of the given number of frames (at least one).
     */
    public static float snapToFrames(float seconds, int frames) {
        // Frame counts below 1 count as 1. For example, 5 frames gives 0.25 s, so 1.13 s snaps to
        // round(4.52) = 5, which is 1.25 s.
        float interval = Math.max(1, frames) / (float) TICKS_PER_SECOND;
        return Math.round(seconds / interval) * interval;
    }

    /** Clamps into range and quantises to the tick grid. Throws on a non-finite value. */
    public static float sanitize(float duration) {
        if (!Float.isFinite(duration)) {
            throw new IllegalArgumentException("clip duration must be finite, got " + duration);
        }
        // For example, 0.1 becomes 0.25, 100 becomes 60, and 3.033 becomes round(60.66) / 20 =
        // 3.05.
        return Math.round(Math.max(MIN_SECONDS, Math.min(MAX_SECONDS, duration)) * TICKS_PER_SECOND)
                / (float) TICKS_PER_SECOND;
    }

    /**
     * How many keyframes sit more than half a tick after this time, across
     * every track.
     */
    public static int keyframesAfter(AnimationClip clip, float time) {
        int count = 0;
        for (BoneTrack track : clip.getTracks().values()) {
            count += keyframesAfter(track, time);
        }
        return count;
    }

    public static int keyframesAfter(BoneTrack track, float time) {
        // For example, at time 3.0 a key at 3.02 is not counted and one at 3.03 is.
        float beginning = time + HALF_TICK;
        int count = 0;
        for (Keyframe kf : track.getKeyframes()) {
            if (kf.time > beginning) count++;
        }
        return count;
    }

    /**
     * How many events start more than half a tick after this time.
     */
    public static int eventsStartingAfter(AnimationClip clip, float time) {
        float beginning = time + HALF_TICK;
        int count = 0;
        for (TimelineEvent ev : clip.getEvents()) {
            if (ev.getStartTime() > beginning) count++;
        }
        return count;
    }
}
