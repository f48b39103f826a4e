package com.zalletor.core.animation;

/**
 * Named interpolation presets that stamp their control points onto a
 * key's handles for one channel.
 *
 * <p>This is a <em>stamp</em>, not a linking system: applying HOLD on
 * all channels and then re-applying EASE_IN on one merely rewrites that
 * channel's handles. Anything other than an exact stamp is reported as
 * {@link #CUSTOM}.
 */
public enum InterpolationPreset {
    LINEAR("Linear",
            KeyframeInterpolation.ONE_THIRD, KeyframeInterpolation.ONE_THIRD,
            KeyframeInterpolation.TWO_THIRDS, KeyframeInterpolation.TWO_THIRDS),
    EASE_IN("Ease In",
            KeyframeInterpolation.ONE_THIRD, 0f,
            KeyframeInterpolation.TWO_THIRDS, KeyframeInterpolation.ONE_THIRD),
    EASE_OUT("Ease Out",
            KeyframeInterpolation.ONE_THIRD, KeyframeInterpolation.TWO_THIRDS,
            KeyframeInterpolation.TWO_THIRDS, 1f),
    /**
     * Its x controls sit off the linear anchors, so evaluation takes the Newton path.
     */
    EASE_IN_OUT("Ease In-Out", 0.45f, 0f, 0.55f, 1f),
    SMOOTH("Smooth", KeyframeInterpolation.ONE_THIRD, 0f,
            KeyframeInterpolation.TWO_THIRDS, 1f),
    /**
     * Overshoot curve: the first y control lies above 1, so the value
     * passes beyond the target before settling on it. Only the value
     * overshoots; the x controls stay on the linear anchors, so time
     * still runs forward.
     */
    BACK("Back", KeyframeInterpolation.ONE_THIRD, 1.5671934f,
            KeyframeInterpolation.TWO_THIRDS, 1f),
    /**
     * HOLD uses the label-only constructor, so its stored handles are the linear anchors.
     */
    HOLD("Hold");

    /** Label used when the handles match no preset exactly. */
    public static final String CUSTOM = "Custom";

    /** Label used when channels disagree about which preset applies. */
    public static final String MIXED = "Mixed";

    private final String label;
    private final boolean hold;
    private final float p1x, p1y, p2x, p2y;

    InterpolationPreset(String label, float p1x, float p1y, float p2x, float p2y) {
        this.label = label;
        this.hold = false;
        this.p1x = p1x;
        this.p1y = p1y;
        this.p2x = p2x;
        this.p2y = p2y;
    }

    InterpolationPreset(String label) {
        this.label = label;
        this.hold = true;
        // These match the outgoing anchors setOutHold writes. Easing never uses them while hold is
        // set.
        this.p1x = KeyframeInterpolation.ONE_THIRD;
        this.p1y = KeyframeInterpolation.ONE_THIRD;
        this.p2x = KeyframeInterpolation.TWO_THIRDS;
        this.p2y = KeyframeInterpolation.TWO_THIRDS;
    }

    public String label() {
        return label;
    }

    public boolean isHold() {
        return hold;
    }

    public float p1x() {
        return p1x;
    }

    public float p1y() {
        return p1y;
    }

    public float p2x() {
        return p2x;
    }

    public float p2y() {
        return p2y;
    }

    /** Preset whose stamp produced {@code label}, or null for CUSTOM/MIXED. */
    public static InterpolationPreset fromLabel(String label) {
        for (InterpolationPreset p : values()) {
            // Exact, case-sensitive match. CUSTOM, MIXED and null match no preset label and fall
            // through to null.
            if (p.label.equals(label)) return p;
        }
        return null;
    }

    /**
     * Classifies one channel's handles back to a preset label.
     * Equality is exact rather than epsilon-based, so only handles
     * stamped from a preset match it; dragged handles read as
     * {@link #CUSTOM}.
     */
    public static String labelOf(boolean hold, float p1x, float p1y, float p2x, float p2y) {
        // The hold flag wins whatever the handle values are.
        if (hold) return HOLD.label;
        // The first match in declaration order wins.
        for (InterpolationPreset p : values()) {
            // HOLD stores the same anchors as LINEAR, and the hold check keeps it from matching
            // non-hold handles.
            if (!p.hold && p.p1x == p1x && p.p1y == p1y && p.p2x == p2x && p.p2y == p2y) {
                return p.label;
            }
        }
        return CUSTOM;
    }
}
