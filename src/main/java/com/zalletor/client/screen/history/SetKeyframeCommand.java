package com.zalletor.client.screen.history;

import com.zalletor.core.animation.BoneTrack;
import com.zalletor.core.animation.EulerDisplay;
import com.zalletor.core.animation.Keyframe;
import com.zalletor.core.animation.KeyframeInterpolation;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Transform;

import org.joml.Vector3f;

/**
 * Adds or overwrites a keyframe at a time, undoable. Execute captures what was
 * there before (nothing, or the previous keyframe) so undo can either remove
 * what we added or restore what we replaced.
 */
public class SetKeyframeCommand implements EditorCommand, EulerDisplayAware {

    private final BoneTrack track;
    private final float time;
    private final Transform newTransform;
    private final KeyframeInterpolation newInterpolation;

    private boolean hadExisting;
    private Transform prevTransform;
    private KeyframeInterpolation prevInterpolation;
    // When true, the "before" state was supplied via
    // {@link #withKnownPreviousState} and must NOT be re-derived in execute()
    // — by then the live track may already hold the AFTER state.
    private boolean beforeStateAlreadyKnown = false;
    /** Bone and time the carried display Euler belongs to. */
    private BoneType displayBone = null;
    /**
     * NaN compares unequal to every time, so no query can match until carryingDisplayEuler sets
     * it.
     */
    private float displayTime = Float.NaN;
    /** Euler to report while this command is undone/redone. Null = derive normally. */
    private Vector3f displayEulerBefore = null;
    private Vector3f displayEulerAfter = null;
    /** Explicit Euler hint for the new value. */
    private Vector3f newHint = null;

    /**
     * Euler hint of the overwritten keyframe. Captured in execute() when the before-state is
     * read from the track, or supplied through {@link #withEulerHints} when it was given up front.
     */
    private Vector3f prevHint = null;

    /** When true, execute() writes through {@code track.keyTransform} with {@link #newHint}. */
    private boolean keepExistingInterpolation = false;
    /** Once the command has ADDED a keyframe, undo removes THAT exact object, not a keyframe-time lookup. */
    private Keyframe addedKeyframe = null;

    public SetKeyframeCommand(BoneTrack track, float time,
                              Transform transform, KeyframeInterpolation interpolation) {
        this.track = track;
        this.time = time;
        this.newTransform = new Transform(transform);
        // A null interpolation becomes linear. Both values are copied so the caller can reuse its
        // objects.
        this.newInterpolation = interpolation != null ? interpolation.copy() : KeyframeInterpolation.linear();
    }

    /**
     * Construct a command with the "before" state supplied up front (rather than
     * sampled from the live track at execute time). Use this when the caller has
     * already mutated the track before creating the command, so execute() does not
     * misread the new value as an overwrite.
     */
    public static SetKeyframeCommand withKnownPreviousState(BoneTrack track, float time,
                                                             Transform newTransform, KeyframeInterpolation newInterpolation,
                                                             boolean hadExisting, Transform prevTransform,
                                                             KeyframeInterpolation prevInterpolation) {
        SetKeyframeCommand cmd = new SetKeyframeCommand(track, time, newTransform, newInterpolation);
        cmd.beforeStateAlreadyKnown = true;
        cmd.hadExisting = hadExisting;
        // Previous values are copied only when a keyframe existed; otherwise they stay null and
        // prevInterpolation may be null.
        cmd.prevTransform = hadExisting ? new Transform(prevTransform) : null;
        cmd.prevInterpolation = hadExisting ? prevInterpolation.copy() : null;
        return cmd;
    }

    /**
     * Carries the Euler values to display for this bone and time after undo and after redo.
     *
     * @param eulerBefore the Euler to report after undo
     * @param eulerAfter the Euler to report after redo
     */
    public SetKeyframeCommand carryingDisplayEuler(BoneType bone, float time, Vector3f eulerBefore, Vector3f eulerAfter) {
        this.displayBone = bone;
        this.displayTime = time;
        this.displayEulerBefore = eulerBefore == null ? null : new Vector3f(eulerBefore);
        this.displayEulerAfter = eulerAfter == null ? null : new Vector3f(eulerAfter);
        return this;
    }

    /**
     * Supplies the Euler hint to write with this change.
     *
     * <p>The previous hint is only taken when the before-state was supplied up front
     * ({@link #withKnownPreviousState}); otherwise execute() reads it from the track.
     */
    public SetKeyframeCommand withEulerHints(Vector3f hint, Vector3f previousHint) {
        this.newHint = hint == null ? null : new Vector3f(hint);
        if (this.beforeStateAlreadyKnown) {
            this.prevHint = previousHint == null ? null : new Vector3f(previousHint);
        }
        return this;
    }

    /**
     * Writes the value through {@code track.keyTransform} with the supplied hint instead of
     * {@code addOrUpdateKeyframe}.
     */
    public SetKeyframeCommand keepingExistingInterpolation() {
        this.keepExistingInterpolation = true;
        return this;
    }

    @Override
    public Vector3f displayEulerFor(com.zalletor.core.model.BoneType queryBone, float queryTime, boolean afterUndo) {
        // Bone and time must match exactly: a query at 1.0001 for a value carried at 1.0 returns
        // null.
        if (displayBone == null || displayBone != queryBone || displayTime != queryTime) return null;
        return afterUndo ? displayEulerBefore : displayEulerAfter;
    }

    @Override
    public void execute() {
        // Capture the "before" state from the live track unless it was supplied up front
        // (withKnownPreviousState).
        if (!beforeStateAlreadyKnown) {
            // Re-read on every execute, including redo. The 0.005 tolerance treats a key 0.004
            // away as the one being overwritten.
            Keyframe existing = track.getKeyframeAt(time, 0.005F);
            hadExisting = existing != null;
            if (hadExisting) {
                prevTransform = new Transform(existing.transform);
                prevInterpolation = existing.interpolation.copy();
                prevHint = existing.eulerHint == null ? null : new Vector3f(existing.eulerHint);
            }
        }
        // Redo after an add puts the same object back. If reinsertion fails, it falls through and
        // writes a fresh keyframe.
        if (!hadExisting && addedKeyframe != null && track.reinsertKeyframe(addedKeyframe)) {
            // Redo of an added key restores the same object.
            return;
        }
        if (keepExistingInterpolation) {
            // This path takes newHint directly; the composesTo check below applies only to
            // addOrUpdateKeyframe.
            track.keyTransform(time, newTransform, newInterpolation, newHint);
        } else {
            Keyframe written = track.addOrUpdateKeyframe(time, newTransform, newInterpolation);
            // Keep the hint only if it composes to the rotation actually written.
            written.eulerHint = EulerDisplay.composesTo(newHint, written.transform.rotation)
                    ? new Vector3f(newHint) : null;
        }
        // Remember the added object so undo can remove exactly it.
        if (!hadExisting) addedKeyframe = track.getKeyframeAt(time, 0.005F);
    }

    @Override
    public void undo() {
        if (hadExisting) {
            // Overwrite: write the previous state back at the same time.
            Keyframe restored = track.addOrUpdateKeyframe(time, prevTransform, prevInterpolation);
            restored.eulerHint = prevHint == null ? null : new Vector3f(prevHint);
        } else if (addedKeyframe == null || !track.removeKeyframe(addedKeyframe)) {
            track.removeKeyframe(time, 0.005F);
        }
    }

    @Override
    public String getDescription() {
        // Before a plain command's first execute, hadExisting is false, so it reads "Add Keyframe"
        // until then.
        return hadExisting ? "Update Keyframe" : "Add Keyframe";
    }
}
