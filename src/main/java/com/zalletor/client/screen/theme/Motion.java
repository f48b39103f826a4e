package com.zalletor.client.screen.theme;

import java.util.HashMap;
import java.util.Map;

/** Easing curves, colour helpers and hover fades shared by the themed widgets. */
public final class Motion {
    private Motion() {
    }

    public static float clamp01(float t) {
        return Math.max(0f, Math.min(1f, t));
    }

    /** Decelerating — for things arriving (a menu opening, a hover filling in). */
    public static float easeOutCubic(float t) {
        t = clamp01(t);
        float u = 1f - t;
        return 1f - u * u * u;
    }

    /** Accelerating — for things leaving. */
    public static float easeInQuad(float t) {
        t = clamp01(t);
        return t * t;
    }

    /** Overshoots its target and settles back. */
    public static float easeOutBack(float t) {
        t = clamp01(t);
        float c1 = 1.20158f, c3 = c1 + 1f;
        float u = t - 1f;
        // At t = 0 this gives 1 - 2.20158 + 1.20158 = 0, and at t = 1 it gives 1. In between it
        // rises above 1 before settling.
        return 1f + c3 * u * u * u + c1 * u * u;
    }

    /** {@code argb} with its alpha scaled to {@code a} in [0,1]. */
    public static int alpha(int argb, float a) {
        int base = argb >>> 24 & 0xFF;
        // Only alpha changes. For example, a base of 0x60 scaled by 0.5 becomes 0x30.
        return (int) (base * clamp01(a)) << 24 | argb & 0xFFFFFF;
    }

    /** Linear blend of two ARGB colours. */
    public static int mix(int from, int to, float t) {
        t = clamp01(t);
        // Each channel is blended separately and truncated toward zero.
        int a = (int) ((from >>> 24 & 0xFF) + ((to >>> 24 & 0xFF) - (from >>> 24 & 0xFF)) * t);
        int r = (int) ((from >>> 16 & 0xFF) + ((to >>> 16 & 0xFF) - (from >>> 16 & 0xFF)) * t);
        int g = (int) ((from >>> 8 & 0xFF) + ((to >>> 8 & 0xFF) - (from >>> 8 & 0xFF)) * t);
        int b = (int) ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return a << 24 | r << 16 | g << 8 | b;
    }

    // --- hover memory ---------------------------------------------------------------------
    //
    // Keyed by WHERE the row is drawn rather than what it holds, so a row moving starts a
    // fresh hover.

    /** How fast the fade closes the gap to its target, per second of elapsed time. */
    private static final float HOVER_RATE = 14f;

    private static final Map<Long, double[]> HOVERS = new HashMap<>();

    /**
     * 0 → 1 as the pointer settles on a row. Call once per row per frame; repeated calls with
     * the same geometry advance the same fade, so read it into a local and draw from that.
     */
    public static float hover(int x, int y, int w, int h, boolean over) {
        // Each value is masked to 16 bits, so negative values or values 65536 apart share a key.
        long key = (long) (x & 0xFFFF) << 48 | (long) (y & 0xFFFF) << 32
                | (long) (w & 0xFFFF) << 16 | (h & 0xFFFF);
        long now = System.currentTimeMillis();
        // A new entry starts at its target, so a row first drawn under the pointer is fully lit at
        // once.
        double[] state = HOVERS.computeIfAbsent(key, k -> new double[]{over ? 1 : 0, now});
        // Elapsed time is capped at 0.1 s, and 0.1 × 14 already reaches the target. At 60 fps (dt
        // ≈ 0.0167) each frame closes about 23% of the gap.
        double dt = Math.min(0.1, (now - state[1]) / 1000.0);
        float target = over ? 1f : 0f;
        state[0] += (target - state[0]) * Math.min(1, dt * HOVER_RATE);
        state[1] = now;
        // This bounds memory when rows keep moving. Clearing restarts every fade, but the value
        // just computed is still returned.
        if (HOVERS.size() > 4096) {
            HOVERS.clear();
        }
        return (float) state[0];
    }
}
