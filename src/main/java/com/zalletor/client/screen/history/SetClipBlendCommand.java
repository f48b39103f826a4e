package com.zalletor.client.screen.history;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.BlendStyle;

/**
 * Sets a clip's blend style and blend-in/out ticks as one undoable edit, so a
 * single undo step restores all of them together.
 *
 * <p>Apply/undo is symmetrical — capture the before settings, execute the after
 * settings, and restore the before settings verbatim.
 */
public class SetClipBlendCommand implements EditorCommand {

    /** The three blend values, captured as one step. */
    public record Settings(BlendStyle style, Integer inTicks, Integer outTicks) {
        public static Settings of(AnimationClip clip) {
            // Captures the clip's current values; the constructor uses this as the undo state.
            return new Settings(clip.getBlendStyleSetting(),
                                clip.getBlendInTicks(), clip.getBlendOutTicks());
        }

        void applyTo(AnimationClip clip) {
            clip.setBlendStyle(style);
            clip.setBlendInTicks(inTicks);
            clip.setBlendOutTicks(outTicks);
        }
    }

    private final AnimationClip clip;
    private final Settings before;
    private final Settings after;

    public SetClipBlendCommand(AnimationClip clip, Settings after) {
        this.clip = clip;
        // Before is read at construction, so build the command before touching the clip.
        this.before = Settings.of(clip);
        this.after = after;
    }

    /** True when applying the edit would change anything — skips no-op history entries. */
    public boolean changesAnything() {
        // Record equality compares the style and both tick values; any one differing makes this
        // true.
        return !before.equals(after);
    }

    @Override
    public void execute() {
        // All three setters always run, even for values that did not change.
        after.applyTo(clip);
    }

    @Override
    public void undo() {
        before.applyTo(clip);
    }

    @Override
    public String getDescription() {
        return "Set Clip Blend";
    }
}
