package com.zalletor.client.screen.history;

import com.zalletor.core.animation.BoneTrack;
import com.zalletor.core.animation.Keyframe;
import com.zalletor.core.animation.KeyframeInterpolation;
import com.zalletor.core.model.Transform;

import org.joml.Vector3f;

/**
 * Deletes a keyframe, undoable. Execute captures the keyframe's state so undo
 * can put the same object back, or re-create it at its time.
 */
public class DeleteKeyframeCommand implements EditorCommand {

    /** Time tolerance for the fallback lookup by time. */
    private static final float MATCH_THRESHOLD = 0.005F;

    private final BoneTrack track;
    private final Keyframe keyframeRef; // the keyframe this command will remove (when !captured)
    private boolean captured = false;   // set by the first execute() that found its target
    private Keyframe removed;           // the object this command removed; captured state is copied back into it

    private float time;
    private Transform transform;
    private KeyframeInterpolation interpolation;
    /** Rotation display hint (null = derive), so undo restores the exact value. */
    private Vector3f eulerHint;

    public DeleteKeyframeCommand(BoneTrack track, Keyframe keyframe) {
        this.track = track;
        this.keyframeRef = keyframe;
    }

    @Override
    public void execute() {
        Keyframe target = resolveTarget();
        // Target missing: nothing is captured or removed, and after a first run like this undo
        // stays a no-op.
        if (target == null) return;
        time = target.time;
        // Deep copies, so later edits to the live keyframe cannot change what undo restores.
        transform = new Transform(target.transform);
        interpolation = target.interpolation.copy();
        eulerHint = target.eulerHint == null ? null : new Vector3f(target.eulerHint);
        removed = target;  // remember the object itself, not just its snapshot
        captured = true;
        track.removeKeyframe(target);
    }

    @Override
    public void undo() {
        // Undo without a successful execute does nothing.
        if (!captured) return;
        // Restore the captured state into the same object and put it back, so references
        // to it stay valid.
        removed.time = time;
        removed.transform.set(transform);
        removed.interpolation.set(interpolation);
        removed.eulerHint = eulerHint == null ? null : new Vector3f(eulerHint);
        // When reinsertion fails, addOrUpdateKeyframe writes the saved state at the saved time,
        // which may yield a different object than the one removed.
        if (!track.reinsertKeyframe(removed)) {
            // Reinsertion failed: write the saved state at its time instead.
            Keyframe restored = track.addOrUpdateKeyframe(time, transform, interpolation);
            restored.eulerHint = eulerHint == null ? null : new Vector3f(eulerHint);
        }
    }

    /**
     * Prefers the exact object the action chose. After a first execute(), falls back to the
     * object this command removed, then to a keyframe at the captured time.
     */
    private Keyframe resolveTarget() {
        // Identity match, not equals.
        for (Keyframe kf : track.getKeyframes()) {
            if (kf == keyframeRef) return keyframeRef;
        }
        if (captured) {
            for (Keyframe kf : track.getKeyframes()) {
                if (kf == removed) return removed;
            }
            // Last resort: any keyframe within 0.005 of the captured time, e.g. 1.000 matches one
            // at 1.004. Execute then records that object as removed.
            return track.getKeyframeAt(time, MATCH_THRESHOLD);
        }
        return null;
    }

    @Override
    public String getDescription() {
        return "Delete Keyframe";
    }
}
