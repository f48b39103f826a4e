package com.zalletor.client.screen.history;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.BoneTrack;
import com.zalletor.core.animation.Keyframe;
import com.zalletor.core.model.BodyAttachment;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.Transform;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.joml.Vector3f;

/**
 * Attaches or detaches one bone to/from the body as an <b>undoable, per-key</b> edit.
 *
 * <p>Re-parenting changes what every bone-local pose means: detached, the key stores an
 * absolute pose, and attached, a pose relative to the chest. So before the flag flips, each
 * of the bone's keys is rewritten to hold the <b>same pose</b> it has now, so the bone does
 * not move at that instant.</p>
 *
 * <p>The original transforms and euler hints of the bone's keys are snapshotted, so <b>undo
 * restores the affected keys to exactly what they were</b>. Only this one bone's keys are
 * snapshotted, not the whole clip, so keys of every other bone are left alone.</p>
 *
 * <p>Execute is replay-safe: it writes the same precomputed values each time instead of
 * compounding.</p>
 */
public class ToggleBodyAttachmentCommand implements EditorCommand, EulerDisplayAware {

    private final AnimationClip clip;
    private final BoneType bone;
    private final Set<BoneType> after;
    /** The flag <em>before</em>, or {@code null} when the clip had no attachment record; undo restores it as it was. */
    private final Set<BoneType> recordBefore;

    private final List<Keyframe> keys = new ArrayList<>();
    private final List<Transform> transformsBefore = new ArrayList<>();
    private final List<Vector3f> hintsBefore = new ArrayList<>();
    private final List<Transform> transformsAfter = new ArrayList<>();

    public ToggleBodyAttachmentCommand(AnimationClip clip, BoneType bone, Vector3f pivotFromBody) {
        if (!BodyAttachment.ATTACHABLE.contains(bone)) {
            throw new IllegalArgumentException(bone + " cannot attach to the body");
        }
        this.clip = clip;
        this.bone = bone;
        // A null record is kept as null, not replaced by the current set, so undo puts the clip
        // back into its "no attachment record" state instead of writing an explicit set.
        this.recordBefore = clip.hasAttachmentRecord() ? clip.getAttachedToBody() : null;

        // Work on a fresh EnumSet so toggling never edits the set the clip handed out. remove()
        // returning true means the bone was attached, so this command detaches it.
        EnumSet<BoneType> next = EnumSet.noneOf(BoneType.class);
        next.addAll(clip.getAttachedToBody());
        boolean attaching = !next.remove(bone);
        if (attaching) {
            next.add(bone);
        }
        this.after = BodyAttachment.checked(next);

        // The chest as it is RIGHT NOW, at each instant a key captures — before the flag
        // flips, while the old convention is still in force, so the captures are the true
        // current poses.
        BoneTrack body = clip.getTrack(BoneType.BODY);
        for (Keyframe key : clip.getTrack(bone).getKeyframes()) {
            // With no body keys the chest is taken as a default Transform, so every key is
            // converted against the same fixed frame.
            Transform chest = body.getKeyframeCount() > 0 ? body.evaluate(key.time) : new Transform();
            keys.add(key);
            // Copies, so later edits to the live key cannot change what undo restores.
            transformsBefore.add(new Transform(key.transform));
            hintsBefore.add(key.eulerHint == null ? null : new Vector3f(key.eulerHint));
            // The after-poses are computed once here, so every execute writes the same numbers and
            // a redo cannot compound the conversion.
            transformsAfter.add(attaching
                    ? BodyAttachment.attached(chest, key.transform, pivotFromBody)
                    : BodyAttachment.detached(chest, key.transform, pivotFromBody));
        }
    }

    /** True when this command ends with the bone attached to the body. */
    public boolean attaches() {
        return after.contains(bone);
    }

    @Override
    public void execute() {
        for (int i = 0; i < keys.size(); i++) {
            keys.get(i).transform.set(transformsAfter.get(i));
            // The reference frame just changed under this key; a stored hint from the old
            // frame would render at the wrong angle.
            keys.get(i).eulerHint = null;
        }
        // The flag flips only after every key holds its converted pose.
        clip.setAttachedToBody(after);
    }

    @Override
    public void undo() {
        for (int i = 0; i < keys.size(); i++) {
            keys.get(i).transform.set(transformsBefore.get(i));
            Vector3f hint = hintsBefore.get(i);
            // Hand out a fresh copy each undo, so edits to the key's hint after an undo cannot
            // alter the snapshot used by later undos.
            keys.get(i).eulerHint = hint == null ? null : new Vector3f(hint);
        }
        clip.setAttachedToBody(recordBefore);
    }

    @Override
    public String getDescription() {
        return (attaches() ? "Attach " : "Detach ") + bone.getDisplayName();
    }

    /**
     * Undo restored this bone's hints to their <em>before</em> values; for this bone at one of
     * the toggled keyframes, those are returned after an undo. Otherwise {@code null}, meaning
     * the angles are decomposed from the transform.
     */
    @Override
    public Vector3f displayEulerFor(BoneType selected, float time, boolean afterUndo) {
        if (!afterUndo || selected != bone) {
            return null;
        }
        for (int i = 0; i < keys.size(); i++) {
            // Times within 0.005 count as the same key, and the first match wins. A key whose hint
            // was null is skipped, which leaves its angles to be decomposed.
            if (Math.abs(keys.get(i).time - time) < 0.005f && hintsBefore.get(i) != null) {
                return new Vector3f(hintsBefore.get(i));
            }
        }
        return null;
    }
}
