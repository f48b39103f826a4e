package com.zalletor.core.animation;

/**
 * A named interpolation setting: either a hold, or a bezier curve given by
 * its two control points.
 */
public record EasingPreset(String name,
                           boolean hold,
                           float p1x, float p1y,
                           float p2x, float p2y) {
    /**
     * Returns the same value as the record's hold component. The control points are not checked
     * against it.
     */
    public boolean isHold() { return hold; }
}
