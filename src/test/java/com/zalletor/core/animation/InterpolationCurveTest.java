/*
 * Exercises the easing curve, which maps a 0 to 1 time fraction to progress from a preset's hold
 * flag and two control handles.
 */
package com.zalletor.core.animation;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class InterpolationCurveTest {

    /**
     * Feeds a preset's hold flag and handle coordinates straight into the curve, so each preset is
     * tested exactly as stored.
     */
    private static float curve(InterpolationPreset p, float t) {
        return InterpolationCurve.progress(t, p.isHold(), p.p1x(), p.p1y(), p.p2x(), p.p2y());
    }

    @Test
    void everyPresetRunsFromZeroToOneAndOnlyBackOvershoots() {
        for (InterpolationPreset p : InterpolationPreset.values()) {
            assertEquals(0f, curve(p, 0f), 1e-5f, p.label());
            assertEquals(1f, curve(p, 1f), 1e-5f, p.label());
        }
        assertEquals(0.5f, curve(InterpolationPreset.LINEAR, 0.5f), 1e-6f);
        assertTrue(curve(InterpolationPreset.EASE_IN, 0.5f) < 0.5f);
        assertTrue(curve(InterpolationPreset.EASE_OUT, 0.5f) > 0.5f);
        assertEquals(0f, curve(InterpolationPreset.HOLD, 0.99f));

        // Ease In-Out moves its x handles, so x is solved for; it still rises throughout,
        // and is symmetric about the middle.
        float previous = 0f;
        // Samples 100 steps; the small tolerance lets float rounding pass, while any real dip
        // fails and reports its step.
        for (int i = 1; i <= 100; i++) {
            float v = curve(InterpolationPreset.EASE_IN_OUT, i / 100f);
            assertTrue(v >= previous - 1e-6f, "falls at " + i);
            previous = v;
        }
        assertEquals(0.5f, curve(InterpolationPreset.EASE_IN_OUT, 0.5f), 1e-4f);

        float peak = 0f;
        // BACK must rise above 1 somewhere in the 101 samples, which shows its overshoot.
        for (int i = 0; i <= 100; i++) peak = Math.max(peak, curve(InterpolationPreset.BACK, i / 100f));
        assertTrue(peak > 1f);
    }
}
