package com.zalletor.core.animation;

/**
 * Per-channel cubic Bezier evaluation for motion keyframes.
 *
 * <p>A segment between key A (time tA) and key B (time tB) remaps the
 * normalized local time {@code t = (u - tA) / (tB - tA)} through the
 * control points the <em>outgoing</em> side of A and the <em>incoming</em>
 * side of B define for one channel. The fixed x endpoints (0,0)-(1,1)
 * plus clamped x inputs keep the x axis monotone in t, so the curve
 * never runs time backwards.
 *
 * <p>The cubic is inverted with Newton iterations (seeded with t itself).
 * When the x controls sit on the linear anchors the curve's x equals its
 * parameter, so that path skips the solve entirely.
 */
public final class InterpolationCurve {
    private InterpolationCurve() {}

    /**
     * Progress along a key-segment for channel {@code c}: the local time
     * {@code t} is remapped through the curve the outgoing side of
     * {@code from} and the incoming side of {@code to} define, or through
     * a hard step when {@code from}'s channel holds.
     */
    public static float progress(float t, KeyframeInterpolation from, KeyframeInterpolation to, Channel c) {
        // Hold is checked first, so a holding channel ignores its handle values.
        if (from.isOutHold(c)) return hold(t);
        return cubicBezier(t,
                from.outX(c), from.outY(c),
                to.inX(c), to.inY(c));
    }

    /** Segment progress from raw control points. */
    public static float progress(float t, boolean hold, float x1, float y1, float x2, float y2) {
        return hold ? hold(t) : cubicBezier(t, x1, y1, x2, y2);
    }

    private static float hold(float t) {
        // The value stays at the from key until t reaches exactly 1, then jumps.
        return t >= 1f ? 1f : 0f;
    }

    /**
     * The eased parameter for a cubic Bezier with control points
     * (x1,y1), (x2,y2) and fixed endpoints (0,0), (1,1), evaluated at
     * input {@code p}. The solved Bezier parameter is kept within [0,1].
     */
    public static float cubicBezier(float p, float x1, float y1, float x2, float y2) {
        // Exact comparison: only x handles sitting precisely on the anchors skip the solve. The y
        // controls may be anything.
        if (x1 == KeyframeInterpolation.ONE_THIRD && x2 == KeyframeInterpolation.TWO_THIRDS) {
            // Linear x controls: B(u) = u (temporal param), so the eased
            // value is the plain cubic blend of the y controls.
            float q = 1f - p;
            // With linear y as well, p = 0.5 gives 0.125 + 0.25 + 0.125 = 0.5.
            return 3f * q * q * p * y1 + 3f * q * p * p * y2 + p * p * p;
        }
        // Solve x(u) = p for the Bezier parameter via Newton.
        float ax = 3f * x1, bx = 3f * (x2 - x1) - ax, cx = 1f - ax - bx;
        float ay = 3f * y1, by = 3f * (y2 - y1) - ay, cy = 1f - ay - by;
        float u = p;
        for (int i = 0; i < 8; i++) {
            float xU = ((cx * u + bx) * u + ax) * u - p;
            float dxDu = (3f * cx * u + 2f * bx) * u + ax;
            // A near-flat slope would make the Newton step huge, so the last estimate is kept
            // instead.
            if (Math.abs(dxDu) < 1e-6f) break;
            u -= xU / dxDu;
            u = Math.max(0f, Math.min(1f, u));
        }
        return ((cy * u + by) * u + ay) * u;
    }
}
