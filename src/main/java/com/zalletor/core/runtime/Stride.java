package com.zalletor.core.runtime;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.model.HumanoidSkeleton;
import com.zalletor.core.model.RigDefinition;
import com.zalletor.core.model.Skeleton;

import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Vector3f;

/**
 * Measures how fast a walk clip's planted feet travel, and when each foot is planted.
 */
public final class Stride {

    /** The foot curve is read at this many equal intervals over the clip. */
    static final int SAMPLES = 60;
    /** How far below the highest foot reading of an interval a foot may be and still count as planted. */
    static final float SUPPORT_BAND = 0.75f;
    /** How far below the clip's overall support level a foot may be and still count as in contact. */
    static final float FLIGHT_BAND = 2.5f;
    /**
     * How far a foot may move backward along z between two samples before it counts as swinging.
     */
    static final float SWING_STEP = 0.05f;
    /**
     * The lowest credible speed, in blocks per tick: below this the clip is treated as not walking at all.
     */
    static final float LEAST = 0.005f;

    /** Measured once per clip; weak so that discarded clips are dropped. */
    private static final Map<AnimationClip, Float> MEASURED = new WeakHashMap<>();

    private Stride() {
    }

    /**
     * The speed in blocks per tick the clip's planted feet travel at, or NaN when it does not measure up
     * as a walk (see {@link #LEAST}).
     */
    public static synchronized float of(final AnimationClip clip) {
        // NaN results are cached too, so a clip that is not a walk is measured only once.
        // WeakHashMap is not thread-safe, hence the synchronized methods.
        return MEASURED.computeIfAbsent(clip, Stride::measure);
    }

    /** Per clip, cached like {@link #MEASURED}. */
    private static final Map<AnimationClip, boolean[][]> CONTACTS =
            new WeakHashMap<>();

    /**
     * Whether each foot ({@code [left, right]}) is in contact at each of the {@link #SAMPLES} equal
     * intervals: not swinging, and within {@link #FLIGHT_BAND} of the support level. A clip with no
     * extent has no samples.
     */
    public static synchronized boolean[][] contacts(final AnimationClip clip) {
        return CONTACTS.computeIfAbsent(clip, c -> {
            // The negated test also catches a NaN duration along with zero and negative ones.
            if (!(c.getDuration() > 0f)) return new boolean[][] {{}, {}};
            final Vector3f[][] f = feet(c);
            // The support level is the extreme foot height over the whole clip.
            float low = Float.NEGATIVE_INFINITY;
            // The support level is the greatest y either foot reaches.
            for (final Vector3f[] foot : f)
                for (final Vector3f p : foot) low = Math.max(low, p.y);
            final boolean[][] out = new boolean[2][SAMPLES];
            for (int i = 0; i < SAMPLES; i++) {
                // The last sample pairs with the first, treating the clip as a loop.
                final int j = (i + 1) % SAMPLES;
                for (int side = 0; side < 2; side++) {
                    // Example: z going from 3.0 to 2.9 is a step of -0.1, below -0.05, so the foot
                    // counts as swinging.
                    final boolean swinging = f[side][j].z - f[side][i].z < -SWING_STEP;
                    out[side][i] = !swinging && f[side][i].y >= low - FLIGHT_BAND;
                }
            }
            return out;
        });
    }

    /** The foot chains' sampled foot positions: {@code [left, right][SAMPLES]}, in model units. */
    private static Vector3f[][] feet(final AnimationClip clip) {
        final float duration = clip.getDuration();
        final RigDefinition.IkChain leftLeg = MovementProcedural.chain("left_leg");
        final RigDefinition.IkChain rightLeg = MovementProcedural.chain("right_leg");
        final Vector3f[][] out = new Vector3f[2][SAMPLES];
        final Skeleton s = new HumanoidSkeleton();
        for (int i = 0; i < SAMPLES; i++) {
            // Samples run from 0 up to just short of the duration. The wrapped pair covers the
            // final interval.
            clip.evaluate(duration * i / SAMPLES, s);
            out[0][i] = MovementProcedural.footModel(s, leftLeg);
            out[1][i] = MovementProcedural.footModel(s, rightLeg);
        }
        return out;
    }

    /** Blocks per tick the clip's planted feet travel, or NaN. */
    static float measure(final AnimationClip clip) {
        final float duration = clip.getDuration();
        if (!(duration > 0f)) {
            return Float.NaN; // no extent: not a walk
        }
        final Vector3f[][] f = feet(clip);
        final Vector3f[] left = f[0];
        final Vector3f[] right = f[1];
        double travel = 0.0;
        int counted = 0;
        for (int i = 0; i < SAMPLES; i++) {
            final int j = (i + 1) % SAMPLES;
            // Support is judged against both feet at both ends of the interval.
            final float low = Math.max(Math.max(left[i].y, right[i].y), Math.max(left[j].y, right[j].y));
            float best = Float.NEGATIVE_INFINITY;
            if (left[i].y >= low - SUPPORT_BAND && left[j].y >= low - SUPPORT_BAND) {
                // Only forward z travel of a foot planted at both ends counts. When both feet are
                // planted, the larger travel is taken.
                best = Math.max(best, left[j].z - left[i].z);
            }
            if (right[i].y >= low - SUPPORT_BAND && right[j].y >= low - SUPPORT_BAND) {
                best = Math.max(best, right[j].z - right[i].z);
            }
            if (best > 0f) {
                travel += best;
                counted++;
            }
        }
        // At least 15 of the 60 intervals must show planted forward travel.
        if (counted < SAMPLES / 4) {
            return Float.NaN; // barely any planted contact: not a walk
        }
        // Model units per sample, to blocks (16 units each), over the ticks one sample spans.
        final double perTick = travel / counted / 16.0 / (duration / SAMPLES * 20.0);
        return perTick < LEAST ? Float.NaN : (float) perTick;
    }
}
