package com.zalletor.client.screen.history;

import com.zalletor.core.model.Bone;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Transform;

import org.joml.Vector3f;

/**
 * Command for transforming a bone's local transform.
 * Stores before/after transforms for undo/redo.
 *
 * <p>Hooks that make the command restore numbers <em>exactly</em>:</p>
 * <ul>
 *   <li>{@link #restoresPoseDirectly()} — undo/redo set the pose directly.</li>
 *   <li>the optional display-euler snapshot ({@link #withDisplayEuler}) — re-decomposing a
 *       restored quaternion into Euler angles need not give back the angles that were shown;
 *       the snapshot restores the exact angles.</li>
 *   <li>{@link EulerDisplayAware} — reports that snapshot for the bone and time it was taken at.</li>
 * </ul>
 */
public class TransformBoneCommand implements EditorCommand, EulerDisplayAware {
    private final Bone bone;
    private final Transform before;
    private final Transform after;

    private BoneType displayBone = null;
    private float displayTime = Float.NaN;
    private Vector3f displayEulerBefore = null;
    private Vector3f displayEulerAfter = null;

    public TransformBoneCommand(Bone bone, Transform before, Transform after) {
        this.bone = bone;
        // Defensive copies: a caller reusing or mutating its transforms after construction cannot
        // change what undo or redo writes.
        this.before = new Transform(before);
        this.after = new Transform(after);
    }

    /**
     * Builds a command that also snapshots the inspector's exact euler reference for one
     * keyframe, so undo/redo restores the *displayed angles* and not just a re-derived
     * decomposition. Either side may be null — null means "decompose this side".
     */
    public static TransformBoneCommand withDisplayEuler(Bone bone, Transform before, Transform after,
                                                        BoneType displayBone, float displayTime,
                                                        Vector3f eulerBefore, Vector3f eulerAfter) {
        TransformBoneCommand cmd = new TransformBoneCommand(bone, before, after);
        cmd.displayBone = displayBone;
        cmd.displayTime = displayTime;
        // Copied for the same reason. A null side stays null and means "decompose this side".
        cmd.displayEulerBefore = eulerBefore == null ? null : new Vector3f(eulerBefore);
        cmd.displayEulerAfter = eulerAfter == null ? null : new Vector3f(eulerAfter);
        return cmd;
    }

    @Override
    public Vector3f displayEulerFor(BoneType queryBone, float time, boolean afterUndo) {
        // Time must match exactly as a float, so the caller must query with the very value passed
        // to withDisplayEuler. Without a snapshot, displayBone is null and nothing is reported.
        if (displayBone == null || displayBone != queryBone || displayTime != time) {
            return null;
        }
        // Undo reports the before angles and redo the after angles; either may be null.
        return afterUndo ? displayEulerBefore : displayEulerAfter;
    }

    @Override
    public boolean restoresPoseDirectly() {
        return true;
    }

    @Override
    public void execute() {
        // Execute and undo each overwrite the whole local transform, so repeating either gives the
        // same pose.
        bone.getLocalTransform().set(after);
    }

    @Override
    public void undo() {
        bone.getLocalTransform().set(before);
    }

    @Override
    public String getDescription() {
        return "Transform Bone";
    }
}
