package com.zalletor.core.flash;

/**
 * The editor's orbit camera: a point it turns about (the focus), the yaw and pitch it looks
 * at that point with, and how far from it the eye stands.
 *
 * <p>Angles are in Minecraft degrees: yaw 0 looks toward +Z and yaw 90 toward -X; a positive
 * pitch looks down.
 */
public final class OrbitView {

    /** Framings of a subject, as a turn from the subject's own yaw, a pitch and a distance. */
    public enum Preset {
        /** Facing the subject. */
        FRONT(180, 14, 3.5),
        /** From the subject's right-hand side. */
        RIGHT(-90, 12, 3.5);

        final double turn;
        final double pitch;
        final double distance;

        Preset(double turn, double pitch, double distance) {
            this.turn = turn;
            this.pitch = pitch;
            this.distance = distance;
        }
    }

    /** How far above its feet a framed subject is looked at. */
    private static final double SUBJECT_HEIGHT = 0.9;

    private double focusX, focusY, focusZ;
    private double yaw, pitch, distance;

    private OrbitView(double focusX, double focusY, double focusZ, double yaw, double pitch, double distance) {
        this.focusX = focusX;
        this.focusY = focusY;
        this.focusZ = focusZ;
        this.yaw = yaw;
        this.pitch = pitch;
        this.distance = distance;
    }

    /** A preset framing of a subject standing at ({@code x}, {@code y}, {@code z}) and facing {@code yaw}. */
    public static OrbitView framing(Preset preset, double x, double y, double z, double yaw) {
        // The focus is raised so the camera looks at mid-height rather than the feet.
        return new OrbitView(x, y + SUBJECT_HEIGHT, z, wrapDegrees(yaw + preset.turn), preset.pitch, preset.distance);
    }

    /** The orbit whose eye is at ({@code x}, {@code y}, {@code z}), looking along yaw and pitch at a focus {@code distance} ahead. */
    public static OrbitView fromEye(double x, double y, double z, double yaw, double pitch, double distance) {
        double[] look = look(yaw, pitch);
        // The focus is placed distance ahead along the look, so eye() gives back (x, y, z).
        return new OrbitView(x + look[0] * distance, y + look[1] * distance, z + look[2] * distance,
                yaw, pitch, distance);
    }

    /** Part-way from {@code a} ({@code t = 0}) to {@code b} ({@code t = 1}), turning by the short way round. */
    public static OrbitView lerp(OrbitView a, OrbitView b, double t) {
        return new OrbitView(a.focusX + (b.focusX - a.focusX) * t, a.focusY + (b.focusY - a.focusY) * t,
                a.focusZ + (b.focusZ - a.focusZ) * t, a.yaw + wrapDegrees(b.yaw - a.yaw) * t,
                a.pitch + (b.pitch - a.pitch) * t, a.distance + (b.distance - a.distance) * t);
    }

    /** The unit direction a yaw and pitch look along. */
    public static double[] look(double yaw, double pitch) {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        // At yaw 0, pitch 0 this is (0, 0, 1). At yaw 90 it is (-1, 0, 0). A positive pitch gives
        // a negative y, looking down.
        return new double[]{-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p)};
    }

    /** The unit right-hand direction of a view facing {@code yaw}; always level. */
    public static double[] right(double yaw) {
        double y = Math.toRadians(yaw);
        // At yaw 0 this is (-1, 0, 0): facing +Z, the right hand is toward -X.
        return new double[]{-Math.cos(y), 0, -Math.sin(y)};
    }

    /** The unit up direction of a view looking along yaw and pitch, square to its look and right. */
    public static double[] up(double yaw, double pitch) {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        // At pitch 0 this is (0, 1, 0). It tilts with pitch so it stays square to look().
        return new double[]{-Math.sin(y) * Math.sin(p), Math.cos(p), Math.cos(y) * Math.sin(p)};
    }

    /** {@code degrees} wrapped into {@code [-180, 180)}. */
    public static double wrapDegrees(double degrees) {
        // Java's % keeps the dividend's sign, so both corrections are needed. For example, -190
        // becomes 170, and 540 becomes 180 and then -180.
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** This view, standing {@code distance} from its focus instead. */
    public OrbitView atDistance(double distance) {
        return new OrbitView(focusX, focusY, focusZ, yaw, pitch, distance);
    }

    public OrbitView copy() {
        return atDistance(distance);
    }

    /** Where the eye is: {@link #distance} back from the focus along the look. */
    public double[] eye() {
        double[] look = look(yaw, pitch);
        return new double[]{focusX - look[0] * distance, focusY - look[1] * distance, focusZ - look[2] * distance};
    }

    /** Moves the focus, and the eye with it. */
    public void moveFocus(double dx, double dy, double dz) {
        focusX += dx;
        focusY += dy;
        focusZ += dz;
    }

    /** Turns the eye about the focus; the pitch stays within straight up and straight down. */
    public void orbit(double dYaw, double dPitch) {
        yaw = wrapDegrees(yaw + dYaw);
        // Only orbit clamps the pitch. framing, fromEye and lerp take it as given.
        pitch = Math.max(-90, Math.min(90, pitch + dPitch));
    }

    /** Scales the distance from the focus: below 1 closer, above 1 further. */
    public void zoom(double factor) {
        // The factor multiplies the distance each call, so repeated zooms compound. For example,
        // 0.5 twice quarters the distance.
        distance *= factor;
    }

    public double yaw() { return yaw; }

    public double pitch() { return pitch; }

    public double distance() { return distance; }

    public double focusX() { return focusX; }

    public double focusY() { return focusY; }

    public double focusZ() { return focusZ; }
}
