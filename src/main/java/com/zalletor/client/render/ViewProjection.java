package com.zalletor.client.render;

import org.joml.Vector3f;

/**
 * Maps between model space and the screen for one view, whether parallel or perspective.
 *
 * <p>Model units are pixels (1/16 of a block). {@code uiScale} divides screen positions on the
 * way out and multiplies them again on the way back.
 */
public interface ViewProjection {

    /** Screen position {@code {x, y, depth}} of a point in model units. */
    float[] toScreen(Vector3f modelUnits, float uiScale);

    /** The inverse of {@link #toScreen}. */
    Vector3f toModel(float x, float y, float depth, float uiScale);

    /**
     * The ray through this pixel, as {@code {origin, direction}} in model units.
     */
    Vector3f[] lineOfSight(float x, float y, float uiScale);

    /**
     * How many screen pixels one block spans at this point.
     */
    float pixelsPerBlockAt(Vector3f modelUnits);

    /**
     * The on-screen change {@code {dx, dy}} from moving by {@code along} starting at {@code at}.
     */
    float[] screenMotion(Vector3f at, Vector3f along, float uiScale);

    /**
     * @return screen depth of the point {@code blocks} further away from the eye along this pixel's ray
     */
    float depthAway(float x, float y, float depth, float blocks, float uiScale);

    /** Whether this is in front of the eye. */
    default boolean inFront(Vector3f modelUnits) { return true; }

    /**
     * How far along {@code axis}, from {@code point}, the closest point to this pixel's ray lies.
     *
     * <p>{@code NaN} when the axis and the ray are (nearly) parallel.
     */
    default float alongAxis(Vector3f point, Vector3f axis, float x, float y, float uiScale) {
        Vector3f[] sight = lineOfSight(x, y, uiScale);
        // d is unit length, so its square drops out of the closest-point formula below.
        Vector3f d = new Vector3f(sight[1]).normalize();
        Vector3f a = new Vector3f(axis);
        // w runs from the ray origin to point.
        Vector3f w = new Vector3f(point).sub(sight[0]);
        float aa = a.dot(a), ad = a.dot(d), aw = a.dot(w), dw = d.dot(w);
        float denominator = aa - ad * ad;
        // Relative to the axis length, so the test does not depend on the axis's scale.
        if (denominator <= 1e-6f * aa) return Float.NaN;
        // The result is in multiples of axis, not model units: with an axis of length 2, a result
        // of 3 means 6 units along it.
        return (ad * dw - aw) / denominator;
    }
}
