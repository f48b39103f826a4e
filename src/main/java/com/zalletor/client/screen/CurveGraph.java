package com.zalletor.client.screen;

/**
 * Shared geometry + value/pixel mapping of the inspector's timing-curve graph: maps
 * progress&nbsp;[0..1] (x) and value&nbsp;[{@link #V_MIN} .. {@link #V_MAX}] (y) to pixels
 * inside a graph rectangle {@code [x, y, width, height]}, inset by a 3&nbsp;px border.
 */
public final class CurveGraph {

    /** Usable value range, wide enough to show overshoot below 0 and above 1. */
    public static final float V_MIN = -0.6f, V_MAX = 1.6f;

    private static final int INSET = 3;

    private CurveGraph() {}

    private static float fraction(float v) {
        // Normalized height of a value, e.g. 0 → 0.6/2.2 ≈ 0.27 and 1 → 1.6/2.2 ≈ 0.73, so
        // overshoot has room on both sides.
        return (v - V_MIN) / (V_MAX - V_MIN); // 0 = V_MIN .. 1 = V_MAX
    }

    /** x pixel for {@code u} in [0..1]; exact (subpixel) for drawing segments. */
    public static float xf(int[] g, float u) { return g[0] + INSET + u * (g[2] - 2 * INSET); }

    /** y pixel for a keyframe value; exact (subpixel) for drawing segments. */
    public static float yf(int[] g, float v) {
        // Screen y grows downward, so V_MIN lands on the bottom inner edge (g[1] + g[3] - 3) and
        // V_MAX on the top inner edge (g[1] + 3).
        return g[1] + g[3] - INSET - fraction(v) * (g[3] - 2 * INSET);
    }

    /** x pixel for {@code u} in [0..1]. */
    public static int x(int[] g, float u) { return (int) xf(g, u); }

    /** y pixel for a keyframe value. */
    public static int y(int[] g, float v) { return (int) yf(g, v); }

    /** Inverse of {@link #x}: curve-progress for a pixel, clamped to [0..1]. */
    public static float progressAt(int[] g, int px) {
        // Math.max(1, ...) keeps a graph 6 px wide or narrower from dividing by zero or a negative
        // span.
        float u = (float) (px - g[0] - INSET) / Math.max(1, g[2] - 2 * INSET);
        return Math.max(0f, Math.min(1f, u));
    }

    /** Inverse of {@link #y}: the value for a graph pixel, clamped to the usable range. */
    public static float valueAt(int[] g, int py) {
        // Same guard as progressAt; the result is clamped because the cursor may sit in the inset
        // or outside the graph.
        float frac = (float) (g[1] + g[3] - INSET - py) / Math.max(1, g[3] - 2 * INSET);
        return Math.max(V_MIN, Math.min(V_MAX, V_MIN + frac * (V_MAX - V_MIN)));
    }

    /** Progress per pixel (for gesture accumulation); fine mode divides this by 10. */
    public static float progressPerPixel(int[] g) {
        return 1f / Math.max(1, g[2] - 2 * INSET);
    }

    /** Value per pixel (for gesture accumulation); fine mode divides this by 10. */
    public static float valuePerPixel(int[] g) {
        return (V_MAX - V_MIN) / Math.max(1, g[3] - 2 * INSET);
    }
}
