package com.zalletor.client.screen.history;

import com.zalletor.core.animation.AnimationClip;

/**
 * Sets a clip's duration as an undoable edit. This command only records the
 * duration before and after, so undo/redo sets the clip back and forth between them.
 */
public class SetClipDurationCommand implements EditorCommand {

    private final AnimationClip clip;
    private final float before;
    private final float after;

    /**
     * @param after the clip duration to apply
     */
    public SetClipDurationCommand(AnimationClip clip, float after) {
        this.clip = clip;
        // Read at construction, so build the command before the clip's duration changes.
        this.before = clip.getDuration();
        this.after = after;
    }

    /** True when applying the edit would change anything — skips no-op history entries. */
    public boolean changesAnything() {
        // Shares the keyframe-move epsilon: 2.0 to 2.0000005 counts as no change.
        return Math.abs(after - before) > MoveKeyframesCommand.TIME_EPSILON;
    }

    /** The clip's duration before this edit applies. */
    public float before() { return before; }

    /** The duration this edit sets the clip to. */
    public float after() { return after; }

    @Override
    public void execute() {
        clip.setDuration(after);
    }

    @Override
    public void undo() {
        clip.setDuration(before);
    }

    @Override
    public String getDescription() {
        return "Set Clip Duration";
    }
}
