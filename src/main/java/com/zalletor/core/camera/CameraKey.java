package com.zalletor.core.camera;

import com.zalletor.core.animation.KeyframeInterpolation;

import org.joml.Quaternionf;

/**
 * One keyframe on a virtual camera: when it is, where the camera is, which way it faces,
 * its field of view, and how it is interpolated.
 */
public final class CameraKey {

    /** When, in seconds into the clip. */
    public float time;

    public double x, y, z;

    /**
     * This quaternion is final and setPose overwrites it in place, so a key never shares its
     * rotation with a pose.
     */
    public final Quaternionf rotation = new Quaternionf();

    /** Field of view, in degrees. */
    public float fov;

    /** How this key is interpolated. */
    public final KeyframeInterpolation interpolation = KeyframeInterpolation.linear();

    public CameraKey(float time, CameraPose pose) {
        this.time = time;
        setPose(pose);
    }

    public CameraPose pose() {
        // The pose constructor copies the rotation, so editing the returned pose leaves this key
        // unchanged.
        return new CameraPose(x, y, z, rotation, fov);
    }

    /**
     * Copies the pose in. The rotation is copied into this key's own quaternion, not kept by
     * reference, and normalized.
     */
    public void setPose(CameraPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        rotation.set(pose.rotation()).normalize();
        fov = pose.fov();
    }

    public CameraKey copy() {
        CameraKey copy = new CameraKey(time, pose());
        // The constructor always starts the key as linear, so the interpolation has to be copied
        // across separately.
        copy.interpolation.set(interpolation);
        return copy;
    }
}
