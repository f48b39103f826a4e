package com.zalletor.core.animation;

/**
 * How an eased blend moves from the previous pose to the new one.
 */
public enum BlendStyle {
    /**
     * Default blend lengths in ticks: SNAP takes 3, FLOW takes 4.
     */
    SNAP("snap", 3),
    FLOW("flow", 4);

    public final String jsonName;
    public final int defaultTicks;

    BlendStyle(String jsonName, int defaultTicks) {
        this.jsonName = jsonName;
        this.defaultTicks = defaultTicks;
    }

    /** Null for an unknown name rather than throwing. */
    public static BlendStyle fromJsonName(String name) {
        // Matching is case-sensitive, and a null name matches nothing.
        for (BlendStyle style : values()) {
            if (style.jsonName.equals(name)) return style;
        }
        return null;
    }
}
