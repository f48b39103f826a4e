package com.zalletor.core.camera;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A single frame of camera: a position, a rotation and a field of view.
 *
 * @param x        position x
 * @param y        position y
 * @param z        position z
 * @param rotation the camera's rotation; stored as a normalized copy
 * @param fov      field of view, in degrees
 */
public record CameraPose(double x, double y, double z, Quaternionf rotation, float fov) {

    public CameraPose {
        // Own a normalized copy, so the caller's quaternion is neither aliased nor trusted to be unit length.
        rotation = new Quaternionf(rotation).normalize();
    }

    /** The pose for a position and a yaw, pitch and roll in degrees. */
    public static CameraPose of(double x, double y, double z, double yaw, double pitch, double roll, float fov) {
        return new CameraPose(x, y, z, rotationOf(yaw, pitch, roll), fov);
    }

    /**
     * The rotation a yaw, a pitch and a roll (in degrees) describe, applied in that order:
     * yaw about Y (negated), then pitch about X, then roll about Z.
     */
    public static Quaternionf rotationOf(double yaw, double pitch, double roll) {
        // rotationY sets the quaternion and the later rotates post-multiply it, giving the
        // intrinsic Y-X-Z order that yaw(), pitch() and roll() read back.
        return new Quaternionf()
                .rotationY((float) Math.toRadians(-yaw))
                .rotateX((float) Math.toRadians(pitch))
                .rotateZ((float) Math.toRadians(roll));
    }

    public float yaw() {
        Vector3f euler = rotation.getEulerAnglesYXZ(new Vector3f());
        // Negated to undo the yaw negation in rotationOf.
        return (float) -Math.toDegrees(euler.y);
    }

    public float pitch() {
        return (float) Math.toDegrees(rotation.getEulerAnglesYXZ(new Vector3f()).x);
    }

    public float roll() {
        return (float) Math.toDegrees(rotation.getEulerAnglesYXZ(new Vector3f()).z);
    }

    /** The direction the camera faces. */
    public Vector3f look() {
        // Local +Z is the forward axis.
        return rotation.transform(new Vector3f(0, 0, 1));
    }

    /**
     * This actor-relative pose placed in the world: turned by the actor's body yaw and
     * translated to its root.
     *
     * @param rootX the root's x
     * @param rootY the root's y
     * @param rootZ the root's z
     * @param yaw   the actor's body yaw, in degrees
     * @return the pose in world space
     */
    public CameraPose toWorld(double rootX, double rootY, double rootZ, float yaw) {
        // The position and the quaternion are both turned by -yaw about Y. For example, at yaw 90
        // a local (0, 0, 1) lands at root + (-1, 0, 0).
        double n = Math.toRadians(-yaw);
        double cos = Math.cos(n);
        double sin = Math.sin(n);
        // The turn is pre-multiplied, so it is applied in world space after the pose's own
        // rotation.
        Quaternionf turn = new Quaternionf().rotationY((float) n);
        return new CameraPose(
                rootX + x * cos + z * sin,
                rootY + y,
                rootZ - x * sin + z * cos,
                turn.mul(rotation),
                fov
        );
    }

    /**
     * This world pose expressed relative to an actor; the inverse of
     * {@link #toWorld(double, double, double, float)}.
     *
     * @param yaw the actor's body yaw, in degrees
     */
    public CameraPose toActor(double rootX, double rootY, double rootZ, float yaw) {
        // Using +yaw inverts the -yaw turn in toWorld. The position is made root-relative before
        // it is turned.
        double n = Math.toRadians(yaw);
        double dx = x - rootX;
        double dz = z - rootZ;
        double cos = Math.cos(n);
        double sin = Math.sin(n);
        Quaternionf turn = new Quaternionf().rotationY((float) n);
        return new CameraPose(
                dx * cos + dz * sin,
                y - rootY,
                -dx * sin + dz * cos,
                turn.mul(rotation),
                fov
        );
    }

    /**
     * This pose, turned in its own frame by a shake offset.
     *
     * @param offset yaw, pitch and roll, in degrees
     * @return this pose if the offset is zero, otherwise a turned copy
     */
    public CameraPose shaken(float[] offset) {
        if (offset[0] == 0f && offset[1] == 0f && offset[2] == 0f) {
            return this;
        }
        // The offsets are post-multiplied, so the shake turns about the camera's own axes. Yaw is
        // negated to match rotationOf.
        Quaternionf view = new Quaternionf(rotation)
                .rotateY((float) Math.toRadians(-offset[0]))
                .rotateX((float) Math.toRadians(offset[1]))
                .rotateZ((float) Math.toRadians(offset[2]));
        return new CameraPose(x, y, z, view, fov);
    }

    /**
     * Blends two poses. Position and fov are linear, rotation is spherical-linear.
     *
     * @param t 0 for {@code a}, 1 for {@code b}
     */
    public static CameraPose mix(CameraPose a, CameraPose b, float t) {
        // Outside 0..1 an input pose is returned as it is, so t never extrapolates.
        if (t <= 0f) {
            return a;
        }
        if (t >= 1f) {
            return b;
        }
        // Flip to the same hemisphere so the slerp takes the short way round.
        Quaternionf to = new Quaternionf(b.rotation);
        if (a.rotation.dot(to) < 0f) {
            to.mul(-1f);
        }
        return new CameraPose(
                a.x + (b.x - a.x) * t,
                a.y + (b.y - a.y) * t,
                a.z + (b.z - a.z) * t,
                new Quaternionf(a.rotation).slerp(to, t),
                a.fov + (b.fov - a.fov) * t
        );
    }
}
