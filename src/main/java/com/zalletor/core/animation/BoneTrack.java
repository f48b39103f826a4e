package com.zalletor.core.animation;

import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Transform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Manages keyframes for a single bone.
 */
public class BoneTrack {
    private final BoneType boneType;
    /**
     * Kept sorted by Keyframe's natural order after every insert. Code that changes times in place
     * must call sortKeyframes.
     */
    private final List<Keyframe> keyframes = new ArrayList<>();

    public BoneTrack(BoneType boneType) {
        this.boneType = boneType;
    }

    public BoneType getBoneType() { return boneType; }

    /**
     * A read-only view of the live list, so it reflects later edits.
     */
    public List<Keyframe> getKeyframes() { return Collections.unmodifiableList(keyframes); }

    public int getKeyframeCount() { return keyframes.size(); }

    /**
     * Add or update a keyframe at a given time. An existing keyframe keeps its
     * Euler hint only while the hint still composes to the new rotation.
     */
    public Keyframe addOrUpdateKeyframe(float time, Transform transform, KeyframeInterpolation interpolation) {
        // Matching uses a fixed window of under 0.005 s. getKeyframeAt and removeKeyframe(float,
        // float) use the caller's tolerance instead.
        Keyframe existing = keyframeMatching(time);
        if (existing != null) {
            // The existing keyframe keeps its own time, even if the requested time differs
            // slightly within the window.
            existing.transform.set(transform);
            // A null interpolation leaves the existing one as it was.
            if (interpolation != null) {
                existing.interpolation.set(interpolation);
            }
            // Runs after the transform is set, so the hint is tested against the new rotation.
            existing.eulerHint = EulerDisplay.keptHint(existing.eulerHint, existing.transform.rotation);
            return existing;
        } else {
            Keyframe kf = new Keyframe(time, transform, interpolation);
            keyframes.add(kf);
            Collections.sort(keyframes);
            return kf;
        }
    }

    /**
     * Key a transform at a given time. An existing keyframe keeps its
     * interpolation; a new one gets the given interpolation.
     */
    public void keyTransform(float time, Transform transform, KeyframeInterpolation interpolationIfNew) {
        keyTransform(time, transform, interpolationIfNew, null);
    }

    /** @param eulerHint the triple the author typed, or null */
    public void keyTransform(float time, Transform transform, KeyframeInterpolation interpolationIfNew,
                             Vector3f eulerHint) {
        // A hint is only kept when it composes to the rotation being keyed.
        Vector3f usableHint = EulerDisplay.composesTo(eulerHint, transform.rotation)
                ? new Vector3f(eulerHint) : null;
        // The hint was copied above, so later edits to the caller's vector do not reach the
        // keyframe.
        Keyframe existing = keyframeMatching(time);
        if (existing != null) {
            existing.transform.set(transform);
            // A usable typed hint wins. Otherwise the old hint survives only if it still composes,
            // and the interpolation is left untouched either way.
            existing.eulerHint = usableHint != null
                    ? usableHint
                    : EulerDisplay.keptHint(existing.eulerHint, existing.transform.rotation);
            return;
        }
        Keyframe kf = new Keyframe(time, transform, interpolationIfNew);
        kf.eulerHint = usableHint;
        keyframes.add(kf);
        Collections.sort(keyframes);
    }

    /** The keyframe after this one, or null if there isn't one or it isn't on this track. */
    public Keyframe nextKeyframe(Keyframe keyframe) {
        // Matches by identity, so an equal but distinct Keyframe object is not found.
        for (int i = 0; i < keyframes.size(); i++) {
            if (keyframes.get(i) != keyframe) continue;
            return i + 1 < keyframes.size() ? keyframes.get(i + 1) : null;
        }
        return null;
    }

    public Keyframe previousKeyframe(Keyframe keyframe) {
        for (int i = 0; i < keyframes.size(); i++) {
            if (keyframes.get(i) != keyframe) continue;
            return i > 0 ? keyframes.get(i - 1) : null;
        }
        return null;
    }

    /** The keyframe at this time, to within 0.005 seconds. */
    private Keyframe keyframeMatching(float time) {
        for (Keyframe kf : keyframes) {
            if (Math.abs(kf.time - time) < 0.005f) return kf;
        }
        return null;
    }

    /**
     * Remove a keyframe at a given time.
     */
    public boolean removeKeyframe(float time, float tolerance) {
        for (int i = 0; i < keyframes.size(); i++) {
            // The bound is inclusive and only the first match is removed. Other keyframes inside
            // the tolerance stay.
            if (Math.abs(keyframes.get(i).time - time) <= tolerance) {
                keyframes.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Remove one specific keyframe. False when it was not on this track. */
    public boolean removeKeyframe(Keyframe kf) {
        return keyframes.remove(kf);
    }

    /**
     * Put a keyframe back, sorted into place. Refuses when a keyframe already
     * exists at that time.
     */
    public boolean reinsertKeyframe(Keyframe kf) {
        // Uses the same fixed 0.005 s window as keying, so two keyframes never end up that close
        // this way.
        if (keyframeMatching(kf.time) != null) return false;
        keyframes.add(kf);
        Collections.sort(keyframes);
        return true;
    }

    /** Restore the time-sorted invariant after a caller moves keyframes in place. */
    public void sortKeyframes() {
        Collections.sort(keyframes);
    }

    /**
     * Get keyframe at or near a given time within tolerance.
     */
    public Keyframe getKeyframeAt(float time, float tolerance) {
        for (Keyframe kf : keyframes) {
            // Returns the first match in time order, not the nearest. With keys at 1.00 and 1.04
            // and tolerance 0.05, asking for 1.04 returns the 1.00 key.
            if (Math.abs(kf.time - time) <= tolerance) return kf;
        }
        return null;
    }

    /**
     * Evaluate the track at a given time with interpolation between keyframes.
     */
    public Transform evaluate(float time) {
        if (keyframes.isEmpty()) {
            return new Transform();
        }
        // With one key, or before the first key, the first pose holds; past the last key the last
        // pose holds. Both are returned as copies.
        if (keyframes.size() == 1 || time <= keyframes.get(0).time) {
            return new Transform(keyframes.get(0).transform);
        }
        if (time >= keyframes.get(keyframes.size() - 1).time) {
            return new Transform(keyframes.get(keyframes.size() - 1).transform);
        }

        // Find surrounding keyframes
        Keyframe prev = keyframes.get(0);
        Keyframe next = keyframes.get(1);
        for (int i = 0; i < keyframes.size() - 1; i++) {
            // The bounds are inclusive, so a time exactly on an inner key matches the segment that
            // ends there, giving t = 1.
            if (time >= keyframes.get(i).time && time <= keyframes.get(i+1).time) {
                prev = keyframes.get(i);
                next = keyframes.get(i + 1);
                break;
            }
        }

        float span = next.time - prev.time;
        // Keeps two keys within 0.0001 s of each other from dividing by a near-zero span.
        if (span <= 0.0001f) return new Transform(prev.transform);

        // For example, prev at 1.0, next at 2.0 and time 1.25 give t = 0.25.
        float t = (time - prev.time) / span;

        // Each channel follows its own segment curve; channels sharing a curve
        // share one evaluation.
        float[] p = segmentProgress(t, prev.interpolation, next.interpolation);
        Transform result = new Transform();

        // Rotation always takes the shortest path.
        Quaternionf qA = prev.transform.getRotationQuaternion();
        Quaternionf qB = next.transform.getRotationQuaternion();
        // Rotation is blended as quaternions, so the path is the shortest turn no matter how the
        // keyed angles were written.
        Quaternionf qResult = Transform.slerpShortestPath(qA, qB, p[Channel.ROTATION.ordinal()]);
        result.setFromQuaternion(qResult);

        result.position.x = lerp(prev.transform.position.x, next.transform.position.x, p[Channel.POSITION_X.ordinal()]);
        result.position.y = lerp(prev.transform.position.y, next.transform.position.y, p[Channel.POSITION_Y.ordinal()]);
        result.position.z = lerp(prev.transform.position.z, next.transform.position.z, p[Channel.POSITION_Z.ordinal()]);
        result.scale.x = lerp(prev.transform.scale.x, next.transform.scale.x, p[Channel.SCALE_X.ordinal()]);
        result.scale.y = lerp(prev.transform.scale.y, next.transform.scale.y, p[Channel.SCALE_Y.ordinal()]);
        result.scale.z = lerp(prev.transform.scale.z, next.transform.scale.z, p[Channel.SCALE_Z.ordinal()]);

        return result;
    }

    /**
     * Cached because values() returns a fresh array on every call.
     */
    private static final Channel[] CHANNELS = Channel.values();

    /*
     * One progress value per channel. A channel whose segment curve matches an
     * earlier channel's reuses that channel's value.
     */
    private static float[] segmentProgress(float t, KeyframeInterpolation from, KeyframeInterpolation to) {
        // Indexed by Channel ordinal, matching the p[Channel.X.ordinal()] reads in evaluate.
        float[] p = new float[CHANNELS.length];
        for (int i = 0; i < CHANNELS.length; i++) {
            int shared = -1;
            for (int j = 0; j < i && shared < 0; j++) {
                if (KeyframeInterpolation.sameSegmentCurve(from, to, CHANNELS[j], CHANNELS[i])) {
                    shared = j;
                }
            }
            // Reusing an earlier channel's value skips a repeat curve evaluation when both
            // channels share a segment curve.
            p[i] = shared >= 0 ? p[shared] : InterpolationCurve.progress(t, from, to, CHANNELS[i]);
        }
        return p;
    }

    private float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
