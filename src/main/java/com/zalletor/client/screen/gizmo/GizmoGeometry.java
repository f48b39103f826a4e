package com.zalletor.client.screen.gizmo;

import com.zalletor.client.render.ViewProjection;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The gizmo's shape for one frame: each handle's curve or arrow, in GUI pixels, ready to draw and
 * test a cursor against. Built from the live view projection, so it resizes and turns with the
 * camera.
 *
 * <p>Nothing here knows the mouse moved; {@link GizmoGesture} turns a press-and-drag on one of these
 * shapes into a value change. Screen-space motion is computed by projecting a step along the handle.
 */
public final class GizmoGeometry {

    /** The ring's radius, in GUI pixels, held constant whatever the model's size. */
    public static final float RING_RADIUS_PX = 26f;
    /** The roll ring is drawn a little smaller than pitch and yaw. */
    public static final float ROLL_RING_SCALE = 0.8f;
    /** How far an axis arrow reaches from the pivot, in GUI pixels. */
    public static final float ARROW_LENGTH_PX = 34f;
    /** An arrow keeps this much length clear of the gizmo's centre. */
    public static final float ARROW_START_PX = 8f;
    /** How long an arrow must be beyond its start inset to be grabbable, in pixels. */
    public static final float MIN_ARROW_PX = ARROW_START_PX;
    /** How far the cursor may sit from a handle and still grab it, in pixels. */
    public static final float HIT_TOLERANCE_PX = 7f;

    /**
     * This is the sample count per ring, used both to draw the ring and to test the cursor against
     * it, so it also sets hit precision.
     */
    public static final int RING_SEGMENTS = 64;

    /**
     * One handle as screen-space samples: point {@code i} at {@code (x[i], y[i])}, the depth there in
     * {@code depth[i]} ({@link ViewProjection#toScreen} convention), and the screen-space tangent at
     * {@code (tangentX[i], tangentY[i])}: screen motion per unit of the value
     * ({@link ViewProjection#screenMotion}).
     */
    public record Polyline(GizmoHandle handle, float[] x, float[] y, float[] depth,
                           float[] tangentX, float[] tangentY,
                           boolean closed, boolean grabbable, float sizePx) {}

    /**
     * A press on the gizmo: which part was grabbed, how far from it, and the screen-space {@code x}/
     * {@code y} motion of a unit of its value.
     */
    public record Hit(GizmoHandle handle, float distance, float tangentX, float tangentY) {}

    private final float centreX, centreY, centreDepth;
    private final List<Polyline> handles;

    private GizmoGeometry(float centreX, float centreY, float centreDepth, List<Polyline> handles) {
        this.centreX = centreX;
        this.centreY = centreY;
        this.centreDepth = centreDepth;
        this.handles = handles;
    }

    /**
     * The gizmo for one segment, at the world-space {@code pivot}.
     *
     * @param parentRotation the rotation that carries the handles' local axes into world space.
     * @param tripleDegrees the segment's pitch/yaw/roll in degrees, which orient the pitch and roll
     *     rings.
     * @param rotate build the three rings when true, otherwise the three move arrows.
     */
    public static GizmoGeometry build(ViewProjection view, float guiScale,
                                      Vector3f pivot, Matrix3f parentRotation, Vector3f tripleDegrees, boolean rotate) {
        // centre holds x, y and depth in GUI pixels; the arrow start interpolates its depth from
        // it.
        float[] centre = view.toScreen(pivot, guiScale);
        // Model units per GUI pixel at this range, so a handle is the same size on screen at any
        // distance.
        float perPixel = guiScale / view.pixelsPerBlockAt(pivot) * 16f;

        List<Polyline> handles = new ArrayList<>();
        if (rotate) {
            for (GizmoHandle handle : new GizmoHandle[]{GizmoHandle.PITCH, GizmoHandle.YAW, GizmoHandle.ROLL}) {
                // The roll ring comes out at 26 x 0.8 = 20.8 px.
                float radiusPx = RING_RADIUS_PX * (handle == GizmoHandle.ROLL ? ROLL_RING_SCALE : 1f);
                // The world radius is radiusPx converted to model units through perPixel, so the
                // ring projects to about radiusPx on screen. The pixel size is kept as sizePx for
                // the edge-on test in GizmoGesture.
                handles.add(ring(view, guiScale, pivot, centre,
                    ringAxis(handle, parentRotation, tripleDegrees), radiusPx * perPixel, radiusPx, handle));
            }
        } else {
            for (GizmoHandle handle : new GizmoHandle[]{GizmoHandle.MOVE_X, GizmoHandle.MOVE_Y, GizmoHandle.MOVE_Z}) {
                // Arrows follow the parent's axes, not the segment's own pitch, yaw and roll. The
                // column is normalized so the arrow's length holds even if the matrix scales.
                Vector3f direction = parentRotation.getColumn(handle.channel, new Vector3f()).normalize();
                handles.add(arrow(view, guiScale, pivot, centre, direction, ARROW_LENGTH_PX * perPixel, handle));
            }
        }
        // The list is stored unmodifiable, so handles() can hand out the same list.
        return new GizmoGeometry(centre[0], centre[1], centre[2], List.copyOf(handles));
    }

    /**
     * A ring's axis in world space: yaw turns about the vertical, pitch about X after the yaw, and
     * roll about Z after yaw and pitch; the result is carried through {@code parentRotation}.
     */
    public static Vector3f ringAxis(GizmoHandle ring, Matrix3f parentRotation, Vector3f tripleDegrees) {
        float yaw = (float) Math.toRadians(tripleDegrees.y);
        float pitch = (float) Math.toRadians(tripleDegrees.x);
        // rotationY(yaw).rotateX(pitch) applies the pitch to the vector first and the yaw second.
        // Move handles have no ring axis and throw.
        Vector3f local = switch (ring) {
            case YAW -> new Vector3f(0, 1, 0);
            case PITCH -> new Quaternionf().rotationY(yaw).transform(new Vector3f(1, 0, 0));
            case ROLL -> new Quaternionf().rotationY(yaw).rotateX(pitch).transform(new Vector3f(0, 0, 1));
            default -> throw new IllegalArgumentException(ring + " is not a ring");
        };
        return parentRotation.transform(local).normalize();
    }

    // ---- handle shapes ----

    private static Polyline ring(ViewProjection view, float guiScale, Vector3f pivot, float[] centre,
                                 Vector3f axis, float radius, float radiusPx, GizmoHandle handle) {
        // Any perpendicular pair spanning the ring's plane works.
        Vector3f helper = Math.abs(axis.x) < 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        // Subtracting the helper's component along the axis leaves a vector in the ring's plane.
        // The helper is chosen away from the axis (|axis.x| < 0.9), so this never shrinks to zero.
        // This assumes a unit axis, which ringAxis returns.
        Vector3f u = new Vector3f(helper).sub(new Vector3f(axis).mul(axis.dot(helper))).normalize();
        // Axis and u are unit and perpendicular, so their cross product is unit too and completes
        // the basis.
        Vector3f v = new Vector3f(axis).cross(u);

        int n = RING_SEGMENTS;
        float[] x = new float[n], y = new float[n], depth = new float[n];
        float[] tx = new float[n], ty = new float[n];
        for (int i = 0; i < n; i++) {
            // Samples stop short of a full turn, and the closed flag makes hit testing join the
            // last sample back to the first.
            double angle = 2 * Math.PI * i / n;
            float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            Vector3f point = new Vector3f(u).mul(cos).add(new Vector3f(v).mul(sin)).mul(radius).add(pivot);
            float[] at = view.toScreen(point, guiScale);
            x[i] = at[0];
            y[i] = at[1];
            depth[i] = at[2];
            // The derivative of the point with respect to the angle, so its projection is the
            // screen motion per radian of turn.
            Vector3f tangent = new Vector3f(u).mul(-sin).add(new Vector3f(v).mul(cos)).mul(radius);
            // Because tangent is per radian, the projected motion is GUI pixels per radian, which
            // GizmoGesture inverts to radians per pixel.
            float[] motion = view.screenMotion(point, tangent, guiScale);
            tx[i] = motion[0];
            ty[i] = motion[1];
        }
        // Rings are always grabbable, even edge-on, and GizmoGesture handles the thin case.
        return new Polyline(handle, x, y, depth, tx, ty, true, true, radiusPx);
    }

    private static Polyline arrow(ViewProjection view, float guiScale, Vector3f pivot, float[] centre,
                                  Vector3f direction, float length, GizmoHandle handle) {
        float[] tip = view.toScreen(new Vector3f(direction).mul(length).add(pivot), guiScale);
        // direction is a unit vector, so this is screen motion per model unit, taken at the pivot.
        float[] motion = view.screenMotion(pivot, direction, guiScale);
        float tangentX = motion[0], tangentY = motion[1];

        float reach = (float) Math.hypot(tip[0] - centre[0], tip[1] - centre[1]);
        // Start a little way out from the centre rather than at it.
        float inset = Math.min(ARROW_START_PX, reach);
        // along is zero when the tip lands on the centre, which avoids a divide by zero. With
        // reach under 8 px the start sits on the tip.
        float along = reach == 0 ? 0 : inset / reach;
        float sx = centre[0] + (tip[0] - centre[0]) * along, sy = centre[1] + (tip[1] - centre[1]) * along;
        float sd = centre[2] + (tip[2] - centre[2]) * along;

        // A translation moves everywhere with its gesture, so its tangent is the same at both ends.
        return new Polyline(handle, new float[]{sx, tip[0]}, new float[]{sy, tip[1]},
            new float[]{sd, tip[2]},
            new float[]{tangentX, tangentX}, new float[]{tangentY, tangentY},
            false, reach - inset >= MIN_ARROW_PX, ARROW_LENGTH_PX);
    }

    // ---- hit testing ----

    /**
     * The handle under ({@code px}, {@code py}) within {@link #HIT_TOLERANCE_PX}, or {@code null}. The
     * nearest line wins; on a tie the one found first is kept.
     */
    public Hit hit(float px, float py) {
        Hit best = null;
        for (Polyline line : handles) {
            if (!line.grabbable()) continue;
            float[] x = line.x(), y = line.y(), tx = line.tangentX(), ty = line.tangentY();
            int n = x.length;
            // A closed ring of n samples has n edges, the last wrapping to the first; an open
            // arrow of n points has n - 1.
            int edges = line.closed() ? n : n - 1;
            for (int i = 0; i < edges; i++) {
                int j = (i + 1) % n;
                float dx = x[j] - x[i], dy = y[j] - y[i];
                float length2 = dx * dx + dy * dy;
                // t is the cursor's projection onto the edge, clamped to its ends, which gives the
                // nearest point on the segment. A zero-length edge measures from its start.
                float t = length2 == 0 ? 0
                    : Math.max(0, Math.min(1, ((px - x[i]) * dx + (py - y[i]) * dy) / length2));
                float distance = (float) Math.hypot(px - (x[i] + t * dx), py - (y[i] + t * dy));
                // A distance of exactly HIT_TOLERANCE_PX still counts.
                if (distance > HIT_TOLERANCE_PX) continue;
                // The comparison is strictly less, so a tie keeps the earlier handle in build
                // order: pitch, yaw, roll or X, Y, Z. The tangent is interpolated with the same t
                // as the point.
                if (best == null || distance < best.distance()) {
                    best = new Hit(line.handle(), distance,
                        tx[i] + t * (tx[j] - tx[i]), ty[i] + t * (ty[j] - ty[i]));
                }
            }
        }
        return best;
    }

    /**
     * Where a handle reaches farthest from the centre, as a unit screen vector. Used as the drag
     * direction when a ring is seen nearly edge-on and the motion under the cursor says little.
     */
    public float[] majorAxis(GizmoHandle ring) {
        Polyline line = polyline(ring);
        // If every sample sits on the centre, the default (1, 0) comes back. A handle not built in
        // this mode throws from polyline.
        float bestX = 1, bestY = 0, bestDistance = 0;
        for (int i = 0; i < line.x().length; i++) {
            float dx = line.x()[i] - centreX, dy = line.y()[i] - centreY;
            float distance = (float) Math.hypot(dx, dy);
            if (distance > bestDistance) {
                bestDistance = distance;
                bestX = dx / distance;
                bestY = dy / distance;
            }
        }
        return new float[]{bestX, bestY};
    }

    public Polyline polyline(GizmoHandle handle) {
        for (Polyline line : handles) {
            if (line.handle() == handle) return line;
        }
        throw new IllegalArgumentException(handle + " is not built in this mode");
    }

    public List<Polyline> handles() { return handles; }

    public float centreX() { return centreX; }
    public float centreY() { return centreY; }
    public float centreDepth() { return centreDepth; }
}
