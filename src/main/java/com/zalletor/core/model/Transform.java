package com.zalletor.core.model;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Represents a 3D transform with position, rotation (quaternion), and scale.
 */
public class Transform {

    public Vector3f position;
    public Quaternionf rotation;
    public Vector3f scale;

    public Transform() {
        this.position = new Vector3f(0, 0, 0);
        this.rotation = new Quaternionf();
        this.scale = new Vector3f(1, 1, 1);
    }

    /**
     * Deep copy: each component is a new object, so later changes to other do not reach this
     * transform.
     */
    public Transform(Transform other) {
        this.position = new Vector3f(other.position);
        this.rotation = new Quaternionf(other.rotation);
        this.scale = new Vector3f(other.scale);
    }

    /**
     * Copies values into the existing objects, so references already held to position, rotation or
     * scale keep seeing this transform.
     */
    public void set(Transform other) {
        this.position.set(other.position);
        this.rotation.set(other.rotation);
        this.scale.set(other.scale);
    }

    public void reset() {
        this.position.set(0, 0, 0);
        this.rotation.identity();
        this.scale.set(1, 1, 1);
    }

    /**
     * A copy of the rotation quaternion.
     */
    public Quaternionf getRotationQuaternion() {
        return new Quaternionf(rotation);
    }

    public void setFromQuaternion(Quaternionf q) {
        this.rotation.set(q);
    }

    /**
     * Euler angles in degrees, from a YXZ decomposition: x = pitch, y = yaw, z = roll.
     * <p>
     * Meant for display; the quaternion stays the source of truth.
     */
    public Vector3f getRotationDegrees() {
        Vector3f euler = new Vector3f();
        rotation.getEulerAnglesYXZ(euler);
        return new Vector3f((float) Math.toDegrees(euler.x),
                            (float) Math.toDegrees(euler.y),
                            (float) Math.toDegrees(euler.z));
    }

    /**
     * Each rotate call post-multiplies, giving Y * X * Z. That is the order getRotationDegrees
     * decomposes with, so angles read back match away from pitch +/-90.
     */
    public void setRotationDegrees(float pitchX, float yawY, float rollZ) {
        rotation.identity();
        rotation.rotateY((float) Math.toRadians(yawY));
        rotation.rotateX((float) Math.toRadians(pitchX));
        rotation.rotateZ((float) Math.toRadians(rollZ));
    }

    public void setRotationDegrees(Vector3f euler) {
        setRotationDegrees(euler.x, euler.y, euler.z);
    }

    /**
     * The rotation as model part angles {@code (pitch, yaw, roll)}, in radians.
     */
    public Vector3f getModelPartAngles() {
        return modelPartAngles(rotation);
    }

    /**
     * {@link #getModelPartAngles} as a static. Returns {@code (pitch, yaw, roll)} in radians;
     * near the singular pitch the x angle is set to 0 and the rest goes into z.
     */
    public static Vector3f modelPartAngles(Quaternionf rotation) {
        double x = rotation.x, y = rotation.y, z = rotation.z, w = rotation.w;
        // The quaternion need not be unit length: s = 2 / |q|^2 normalises the matrix. For q = (0,
        // 0, 0, 2), sqSum = 4, s = 0.5 and r00 = 1. A zero quaternion returns zero angles instead
        // of dividing by zero.
        double sqSum = x * x + y * y + z * z + w * w;
        if (sqSum == 0.0) {
            return new Vector3f();
        }
        double s = 2.0 / sqSum;

        // Rotation matrix elements of the (normalised) quaternion.
        double r00 = 1.0 - s * (y * y + z * z);
        double r01 = s * (x * y - w * z);
        double r10 = s * (x * y + w * z);
        double r11 = 1.0 - s * (x * x + z * z);
        double r20 = s * (x * z - w * y);
        double r21 = s * (y * z + w * x);
        double r22 = 1.0 - s * (x * x + y * y);

        // With |r20| near 1, asin sits at +/-90 degrees and the x and z angles can no longer be
        // told apart.
        if (Math.abs(r20) < MODEL_PART_SINGULAR) {
            return new Vector3f(
                (float) Math.atan2(r21, r22),
                (float) Math.asin(-r20),
                (float) Math.atan2(r10, r00));
        }
        return new Vector3f(
            0f,
            (float) Math.copySign(Math.PI / 2, -r20),
            (float) Math.atan2(-r01, r11));
    }

    /**
     * Slerp that interpolates along the short way round. A quaternion and its negation are the
     * same orientation, but slerp treats them as opposite ends of an arc, so {@code b} is negated
     * whenever its dot product with {@code a} is negative.
     */
    public static Quaternionf slerpShortestPath(Quaternionf a, Quaternionf b, float t) {
        Quaternionf adjusted = new Quaternionf(b);
        if (a.dot(adjusted) < 0f) {
            adjusted.set(-adjusted.x, -adjusted.y, -adjusted.z, -adjusted.w);
        }
        return a.slerp(adjusted, t, new Quaternionf());
    }

    public Transform copy() {
        return new Transform(this);
    }

    /**
     * Magnitude of the matrix element past which the model part extraction is treated as
     * singular (pitch at +/-90 degrees).
     */
    private static final double MODEL_PART_SINGULAR = 0.999999;
}
