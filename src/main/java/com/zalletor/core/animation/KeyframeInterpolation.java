package com.zalletor.core.animation;

import java.util.Arrays;

/**
 * Per-channel Bezier easing for one motion keyframe.
 *
 * <p>Each channel stores two control points: the <em>outgoing</em> handle
 * belongs to the key that owns the segment and the <em>incoming</em>
 * handle to the next key. Handle x values are clamped into [0,1] so eased
 * time stays monotone. A channel whose outgoing side is in HOLD mode
 * steps to the next key instead of blending.
 *
 * <p>Defaults are the straight-line layout: control points at the ONE_THIRD
 * and TWO_THIRDS x anchors with matching y, which the cubic reduces to
 * linear blending. Instances are mutable, so keyframes hand out copies
 * instead of sharing them.
 */
public final class KeyframeInterpolation {
    /** Fixed Bezier x anchors; controls sitting on them reduce to linear. */
    public static final float ONE_THIRD = 1f / 3f;
    public static final float TWO_THIRDS = 2f / 3f;

    /**
     * Arrays are indexed by Channel ordinal, so adding or reordering channels changes which slot
     * each channel reads.
     */
    private static final int COUNT = Channel.values().length;

    private final float[] inX = new float[COUNT];
    private final float[] inY = new float[COUNT];
    private final float[] outX = new float[COUNT];
    private final float[] outY = new float[COUNT];
    private final boolean[] outHold = new boolean[COUNT];

    public KeyframeInterpolation() {
        Arrays.fill(inX, TWO_THIRDS);
        Arrays.fill(inY, TWO_THIRDS);
        Arrays.fill(outX, ONE_THIRD);
        // outHold keeps its default false, so every channel starts out blending.
        Arrays.fill(outY, ONE_THIRD);
    }

    /** Linear layout; returned instances are safe to mutate independently. */
    public static KeyframeInterpolation linear() {
        return new KeyframeInterpolation();
    }

    public KeyframeInterpolation copy() {
        KeyframeInterpolation copy = new KeyframeInterpolation();
        copy.set(this);
        return copy;
    }

    /** Overwrites this record with {@code other}'s values (array copy, no alloc). */
    public void set(KeyframeInterpolation other) {
        // other must be non-null. All arrays share the COUNT length, so no size check is needed.
        System.arraycopy(other.inX, 0, this.inX, 0, COUNT);
        System.arraycopy(other.inY, 0, this.inY, 0, COUNT);
        System.arraycopy(other.outX, 0, this.outX, 0, COUNT);
        System.arraycopy(other.outY, 0, this.outY, 0, COUNT);
        System.arraycopy(other.outHold, 0, this.outHold, 0, COUNT);
    }

    public float inX(Channel c) { return inX[c.ordinal()]; }
    public float inY(Channel c) { return inY[c.ordinal()]; }
    public float outX(Channel c) { return outX[c.ordinal()]; }
    public float outY(Channel c) { return outY[c.ordinal()]; }
    public boolean isOutHold(Channel c) { return outHold[c.ordinal()]; }

    public void setIn(Channel c, float x, float y) {
        int i = c.ordinal();
        // Only x is clamped. y stays free so values can overshoot, as BACK's y above 1 does.
        inX[i] = clampX(x);
        inY[i] = y;
    }

    public void setOut(Channel c, float x, float y) {
        int i = c.ordinal();
        // Writing outgoing handles always takes the channel out of hold mode.
        outHold[i] = false;
        outX[i] = clampX(x);
        outY[i] = y;
    }

    /** Steps to the next key instead of easing; handles reset to linear anchors. */
    public void setOutHold(Channel c) {
        int i = c.ordinal();
        outHold[i] = true;
        // Only the outgoing handles reset; the incoming handles keep their values.
        outX[i] = ONE_THIRD;
        outY[i] = ONE_THIRD;
    }

    public boolean isLinear(Channel c) {
        int i = c.ordinal();
        // Exact comparison: a handle dragged even slightly off an anchor no longer counts as
        // linear.
        return !outHold[i]
                && outX[i] == ONE_THIRD && outY[i] == ONE_THIRD
                && inX[i] == TWO_THIRDS && inY[i] == TWO_THIRDS;
    }

    /**
     * True when the segment from {@code from} to {@code to} eases channels
     * {@code a} and {@code b} with the same curve shape and hold flag.
     */
    public static boolean sameSegmentCurve(KeyframeInterpolation from, KeyframeInterpolation to,
                                           Channel a, Channel b) {
        int i = a.ordinal();
        int j = b.ordinal();
        if (from.outHold[i] != from.outHold[j]) return false;
        // When both channels hold, curve shape doesn't matter because hold ignores the handles.
        if (from.outHold[i]) return true;
        // Compares from's outgoing and to's incoming handles, the pair one segment uses.
        return from.outX[i] == from.outX[j] && from.outY[i] == from.outY[j]
                && to.inX[i] == to.inX[j] && to.inY[i] == to.inY[j];
    }

    private static float clampX(float x) {
        return Math.max(0f, Math.min(1f, x));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyframeInterpolation other)) return false;
        for (int i = 0; i < COUNT; i++) {
            // Plain == on floats: 0f equals -0f, and a NaN field never equals anything.
            if (inX[i] != other.inX[i] || inY[i] != other.inY[i]
                    || outX[i] != other.outX[i] || outY[i] != other.outY[i]
                    || outHold[i] != other.outHold[i]) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (int i = 0; i < COUNT; i++) {
            // Adding 0f turns -0f into 0f, so values equal under == also hash the same.
            h = 31 * h + Float.hashCode(inX[i] + 0f);
            h = 31 * h + Float.hashCode(inY[i] + 0f);
            h = 31 * h + Float.hashCode(outX[i] + 0f);
            h = 31 * h + Float.hashCode(outY[i] + 0f);
            h = 31 * h + Boolean.hashCode(outHold[i]);
        }
        return h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("KeyframeInterpolation{");
        for (Channel c : Channel.values()) {
            int i = c.ordinal();
            sb.append(c.jsonName()).append(": in(").append(inX[i]).append(", ").append(inY[i])
                    .append(") out(");
            sb.append(outHold[i] ? "hold" : outX[i] + ", " + outY[i]).append(") ");
        }
        return sb.append('}').toString();
    }
}
