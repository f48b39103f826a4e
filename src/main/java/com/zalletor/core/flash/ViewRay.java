package com.zalletor.core.flash;

/**
 * The ray through a pixel of the viewer for an orbiting camera, so a click in the viewer can
 * name the point it is aimed at. The look axis is {@link OrbitView#look}; this spreads it
 * across the viewer by the vertical field of view and the pane's aspect.
 */
public final class ViewRay {
    private ViewRay() {}

    /**
     * The world direction (a unit vector) through pixel ({@code ndcX}, {@code ndcY}) of an
     * orbiting camera: {@code (0, 0)} the centre, {@code ±1} the edges, up positive {@code ndcY}.
     *
     * @param aspect pane width over height
     */
    public static double[] direction(double yaw, double pitch, double ndcX, double ndcY, double fovYDegrees, double aspect) {
        // The field of view is vertical, so its half-angle tangent scales the vertical offset
        // directly.
        double tanHalf = Math.tan(Math.toRadians(fovYDegrees) / 2.0);
        double[] look = OrbitView.look(yaw, pitch);
        double[] right = OrbitView.right(yaw);
        double[] up = OrbitView.up(yaw, pitch);
        // The horizontal offset is also scaled by aspect. For example, fov 90 and aspect 2 put the
        // right edge at sx = 2.
        double sx = ndcX * tanHalf * aspect;
        double sy = ndcY * tanHalf;
        double[] d = {look[0] + right[0] * sx + up[0] * sy,
                      look[1] + right[1] * sx + up[1] * sy,
                      look[2] + right[2] * sx + up[2] * sy};
        // d is normalised, so the result is a unit vector whatever the offsets.
        double len = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        return new double[]{d[0] / len, d[1] / len, d[2] / len};
    }

    /** Pane pixel (top-left origin) to NDC in {@code -1..1}, up positive, from its width and height. */
    public static double[] ndc(double x, double y, double width, double height) {
        // x = 0 maps to -1 and x = width to +1. y is flipped, so the top row (y = 0) maps to +1.
        return new double[]{2 * x / width - 1, 1 - 2 * y / height};
    }

    /** {@code yaw} rounded to the nearest multiple of {@code step} degrees, wrapped. */
    public static float snap(double yaw, double step) {
        // For example, yaw 37 with step 15 gives round(2.47) = 2, so 30.
        return (float) OrbitView.wrapDegrees(Math.round(yaw / step) * step);
    }
}
