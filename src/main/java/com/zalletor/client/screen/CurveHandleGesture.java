package com.zalletor.client.screen;

import org.joml.Vector2f;

/**
 * Maps mouse movement onto a handle's (p1x, p1y or p2x, p2y) pair while dragging,
 * mirroring {@link SliderGesture}: absolute until the fine modifier first toggles; from
 * then on relative, anchored at the current handle (pixel and value), moving at a tenth
 * while fine is held, so the handle stays continuous when the modifier changes mid-drag.
 * The result is clamped to u&nbsp;[0..1] / v&nbsp;[{@link CurveGraph#V_MIN}..{@link CurveGraph#V_MAX}].
 *
 * <p>Single-instance: {@link #update} reuses one {@link Vector2f} as its result, so each
 * value is consumed before the next call.
 */
public final class CurveHandleGesture {

    /**
     * Once set, relative is never cleared, so a new drag needs a fresh instance.
     */
    private boolean relative = false;
    private boolean fine = false;
    private int anchorX, anchorY;
    private float anchorU, anchorV;
    private final Vector2f result = new Vector2f();

    /**
     * @param g      graph rectangle {@code [x, y, width, height]}
     * @param mouseX current mouse x (raw, unsnapped)
     * @param mouseY current mouse y (raw, unsnapped)
     * @param fineHeld fine modifier held this move?
     * @param currentU the handle's current {@code p1x}/{@code p2x}, used as the relative anchor
     * @param currentV the handle's current {@code p1y}/{@code p2y}, used as the relative anchor
     * @return the new (u, v) pair, clamped to {@code u∈[0..1]}, {@code v∈[V_MIN..V_MAX]};
     *         the same {@link Vector2f} instance each call (read it before the next call)
     */
    public Vector2f update(int[] g, int mouseX, int mouseY, boolean fineHeld,
            float currentU, float currentV) {
        // Any change of the modifier, press or release, re-anchors at the handle's current value,
        // so it does not jump. The first move without fine stays absolute.
        if (fineHeld != fine) {
            relative = true;
            anchorX = mouseX; anchorY = mouseY;
            anchorU = currentU; anchorV = currentV;
            fine = fineHeld;
        }
        float u, v;
        // Moves by the delta from the anchor. For example, a 106 px wide graph has 100 inner px,
        // which gives 0.01 progress per px, or 0.001 with fine.
        if (relative) {
            float f = fine ? SliderGesture.FINE_FACTOR : 1f;
            u = anchorU + (mouseX - anchorX) * CurveGraph.progressPerPixel(g) * f;
            // y axis is inverted: dragging up (smaller mouseY) raises the value.
            v = anchorV - (mouseY - anchorY) * CurveGraph.valuePerPixel(g) * f;
        } else {
            // Absolute mode puts the handle under the cursor pixel.
            u = CurveGraph.progressAt(g, mouseX);
            v = CurveGraph.valueAt(g, mouseY);
        }
        // The relative result can run past the range, so it is clamped here too.
        return result.set(Math.max(0f, Math.min(1f, u)),
                          Math.max(CurveGraph.V_MIN, Math.min(CurveGraph.V_MAX, v)));
    }
}
