package com.zalletor.client.screen.gizmo;

/**
 * Turns one press-and-drag into a value change on the grabbed handle.
 *
 * <p>The screen direction and the scale per pixel are fixed when the gesture begins, so the step
 * length does not change under the user's hand during the drag.
 */
public final class GizmoGesture {

    /** Multiplier applied to a drag when the fine modifier is held. */
    public static final float FINE = 0.1f;
    /**
     * A ring whose screen motion is below this fraction of its radius is treated as edge-on, and
     * the drag is read along the ring's widest part instead.
     */
    static final float EDGE_ON = 0.35f;

    private final GizmoHandle handle;
    private final float directionX, directionY;
    /** Value change per screen pixel along the direction: radians for a ring, model units for an
     * arrow. */
    private final float perPixel;

    private GizmoGesture(GizmoHandle handle, float directionX, float directionY, float perPixel) {
        this.handle = handle;
        this.directionX = directionX;
        this.directionY = directionY;
        this.perPixel = perPixel;
    }

    /**
     * Build the gesture a press on {@code hit} starts, reading the direction off the tangent where
     * the press landed. An edge-on ring is dialled along its widest part instead, signed by the
     * tangent.
     */
    public static GizmoGesture begin(GizmoGeometry geometry, GizmoGeometry.Hit hit) {
        GizmoHandle handle = hit.handle();
        float tx = hit.tangentX(), ty = hit.tangentY();
        float length = (float) Math.hypot(tx, ty);
        // For an arrow, length is screen pixels per model unit, so 1 / length is model units per
        // pixel along the unit direction.
        if (!handle.ring) return new GizmoGesture(handle, tx / length, ty / length, 1f / length);
        float radius = geometry.polyline(handle).sizePx();
        // For a ring, length is pixels per radian. A face-on ring of radius 26 moves about 26 px
        // per radian, and below 0.35 x 26 = 9.1 it counts as edge-on.
        if (length >= EDGE_ON * radius) return new GizmoGesture(handle, tx / length, ty / length, 1f / length);
        float[] major = geometry.majorAxis(handle);
        // The sign keeps the dial turning the way the tangent under the press points.
        float sign = (tx * major[0] + ty * major[1]) < 0 ? -1 : 1;
        // A fixed rate stands in for the near-zero tangent: radius 26 gives 1/9.1 radian, about
        // 6.3 degrees, per pixel.
        return new GizmoGesture(handle, sign * major[0], sign * major[1], 1f / (EDGE_ON * radius));
    }

    public GizmoHandle handle() { return handle; }

    /**
     * The change a screen-space motion makes to the handle's value: degrees for a ring, blocks for an
     * arrow, scaled by {@link #FINE} when the fine modifier is held.
     */
    public float step(float movementX, float movementY, boolean fine) {
        // Only motion along the fixed direction counts, and the perpendicular part is ignored.
        float pixelsAlong = movementX * directionX + movementY * directionY;
        float change = pixelsAlong * perPixel * (fine ? FINE : 1f);
        // A ring's change is in radians and the value wants degrees; an arrow's is in model units
        // and the value wants blocks, where a block is sixteen units.
        return handle.ring ? (float) Math.toDegrees(change) : change / 16f;
    }
}
