package com.zalletor.core.camera;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.TimelineEvent;
import com.zalletor.core.animation.TimelineEventType;

import java.util.List;
import java.util.Map;

/**
 * Camera shake, computed as a yaw, pitch and roll offset in degrees.
 *
 * <p>A shake event carries {@code strength}, {@code duration_ticks} and {@code frequency} in its
 * properties. The offset is a pure function of the time, so sampling the same instant twice
 * gives the same result.
 */
public final class CameraShake {

    /**
     * Only static helpers, so this class has no instances.
     */
    private CameraShake() {
    }

    public static final float DEFAULT_STRENGTH = 0.5f;
    public static final float DEFAULT_DURATION_TICKS = 8f;
    public static final float DEFAULT_FREQUENCY = 12f;

    /** The peak offset for each axis at full strength, in degrees: yaw, pitch and roll. */
    private static final float[] MAX_DEGREES = {2.5f, 2.5f, 1.5f};

    /**
     * One shake: the tick it starts on, and its strength, duration and frequency.
     *
     * <p>A property that is missing or does not read as a finite number takes its default.
     */
    public record Shake(int tick, float strength, float durationTicks, float frequency) {

        /**
         * Reads a shake event's properties, each defaulted; strength is clamped to 0..1, and
         * duration and frequency to 0 or more.
         */
        public static Shake of(int tick, Map<String, String> properties) {
            // A readable value outside 0..1 is clamped rather than defaulted. For example, "3"
            // gives a strength of 1.
            float strength = clamp(read(properties, "strength", CameraShake.DEFAULT_STRENGTH), 0f, 1f);
            float durationTicks = Math.max(0f, read(properties, "duration_ticks",
                    CameraShake.DEFAULT_DURATION_TICKS));
            float frequency = Math.max(0f, read(properties, "frequency", CameraShake.DEFAULT_FREQUENCY));
            return new Shake(tick, strength, durationTicks, frequency);
        }

        /**
         * This shake's offset at a moment, as yaw, pitch and roll in degrees. Before the shake,
         * after its duration and at zero strength it is all zeros.
         *
         * @param ticksSince ticks since this shake began
         * @return yaw, pitch and roll, in degrees
         */
        public float[] at(double ticksSince) {
            // This also covers a zero duration, because any ticksSince of 0 or more is then at or
            // past the end. That keeps the division below from ever dividing by zero.
            if (ticksSince < 0 || ticksSince >= durationTicks || strength <= 0) {
                return new float[3];
            }
            // Fades from full strength to nothing, quadratically.
            double decay = 1 - (ticksSince / durationTicks);
            // For example, strength 0.5 and duration 8 at 2 ticks: decay is 0.75 and the envelope
            // is 0.28125.
            double envelope = strength * decay * decay;
            // Frequency is in cycles per second, at 20 ticks per second.
            double phase = (ticksSince / 20.0) * frequency;
            float[] displacement = new float[3];
            for (int axis = 0; axis < 3; axis++) {
                // The noise is seeded by the start tick and the axis. The axes wander
                // independently, and two shakes starting on the same tick with the same settings
                // move identically.
                displacement[axis] = (float) (MAX_DEGREES[axis] * envelope * noise(tick, axis, phase));
            }
            return displacement;
        }

        private static float read(Map<String, String> properties, String key, float defaultValue) {
            // The map itself must not be null; only a missing key falls back to the default.
            String raw = properties.get(key);
            if (raw == null) {
                return defaultValue;
            }
            try {
                float value = Float.parseFloat(raw.trim());
                // "NaN" and "Infinity" parse, but are treated as unreadable.
                return Float.isFinite(value) ? value : defaultValue;
            } catch (NumberFormatException notANumber) {
                return defaultValue;
            }
        }

        private static float clamp(float value, float min, float max) {
            return Math.max(min, Math.min(max, value));
        }
    }

    /**
     * The sum of all camera shake events in a clip at a moment.
     *
     * @param ticks the time, in ticks
     * @return yaw, pitch and roll in degrees
     */
    public static float[] at(AnimationClip clip, double ticks) {
        float[] total = new float[3];
        for (TimelineEvent moment : clip.getEvents()) {
            if (moment.getType() != TimelineEventType.CAMERA_SHAKE) {
                continue;
            }
            // Seconds are rounded to the nearest tick at 20 per second, so 0.37 s becomes tick 7.
            // The properties are re-read on every call.
            int tick = Math.round(moment.getStartTime() * 20f);
            add(total, Shake.of(tick, moment.getProperties()).at(ticks - tick));
        }
        return total;
    }

    /** {@link #at(AnimationClip, double)}, for a list of shakes already read. */
    public static float[] at(List<Shake> shakes, double ticks) {
        float[] total = new float[3];
        for (Shake shake : shakes) {
            add(total, shake.at(ticks - shake.tick()));
        }
        return total;
    }

    /**
     * Sums without any clamping, so overlapping shakes can exceed a single shake's peak.
     */
    private static void add(float[] total, float[] more) {
        for (int axis = 0; axis < 3; axis++) {
            total[axis] += more[axis];
        }
    }

    /**
     * Value noise in -1..1: a pure function of its inputs, smoothly interpolated between
     * hashed lattice points.
     */
    static double noise(int tick, int axis, double phase) {
        // Floor, not truncation, keeps t within 0..1 for negative phases too.
        long base = (long) Math.floor(phase);
        double t = phase - base;
        // Smoothstep between lattice points.
        double eased = t * t * (3 - 2 * t);
        // At a whole phase, eased is 0 and the value is exactly this lattice point, so the noise
        // is continuous across cells.
        double a = lattice(tick, axis, base);
        double b = lattice(tick, axis, base + 1);
        return a + (b - a) * eased;
    }

    /** A lattice value in -1..1, a pure function of the shake's tick, the axis and the cell. */
    private static double lattice(int tick, int axis, long cell) {
        // SplitMix64-style mixing, so neighbouring cells and ticks do not share a value.
        long mixed = tick * 0x9E3779B97F4A7C15L + axis * 0xBF58476D1CE4E5B9L + cell * 0x94D049BB133111EBL;
        // Long multiplication wraps on overflow, and only the resulting bits matter here.
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        mixed ^= mixed >>> 31;
        // The top 53 bits become a double in [0, 1), which is then mapped to [-1, 1).
        return ((mixed >>> 11) * (1.0 / (1L << 53))) * 2.0 - 1.0;
    }
}
