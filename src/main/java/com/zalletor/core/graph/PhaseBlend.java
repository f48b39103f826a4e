package com.zalletor.core.graph;

import java.util.function.ToDoubleFunction;

/**
 * The cycle arithmetic a clip that blends several cycles needs: driving the
 * samples' cycles out of the one phase, and telling what the blend is.
 */
public interface PhaseBlend {

    /**
     * Drives each contributing cycle from the shared phase.
     */
    void drive(ToDoubleFunction<String> values, String phaseParam, String drives);

    /** The weighted mean of the contributing clips' durations. */
    float blendedDuration();

    /** The weighted mean of the contributing clips' speeds. */
    float blendedSpeed();

    /**
     * A blend's phase moved into one sample's own cycle by that sample's
     * offset, wrapped into [0, 1). The inverse of {@link #fromSample}.
     */
    static float intoSample(float phase, float offset) {
        // A zero offset returns the phase untouched, skipping the wrap, so a phase of exactly 1
        // stays 1.
        if (offset == 0f) {
            return phase;
        }
        // Java's % keeps the dividend's sign, so negative sums need 1 added. For example, phase
        // 0.75 with offset 0.5 gives 1.25 % 1 = 0.25.
        float p = (phase + offset) % 1f;
        return p < 0f ? p + 1f : p;
    }

    /**
     * A sample's phase moved back into the blend's cycle by that sample's
     * offset, wrapped into [0, 1). The inverse of {@link #intoSample}.
     */
    static float fromSample(float fraction, float offset) {
        if (offset == 0f) {
            return fraction;
        }
        // For example, fraction 0.25 with offset 0.5 gives -0.25, which wraps to 0.75. That undoes
        // the intoSample example.
        float p = (fraction - offset) % 1f;
        return p < 0f ? p + 1f : p;
    }
}
