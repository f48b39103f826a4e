/*
 * Records deleting one timeline event from a clip as an undoable step, the inverse of the add
 * command: execute removes the held event and undo adds that same instance back.
 */
package com.zalletor.client.screen.history;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.TimelineEvent;

/** Deletes a timeline event while keeping it whole for undo. */
public class RemoveEventCommand implements EditorCommand {

    private final AnimationClip clip;
    private final TimelineEvent event;

    public RemoveEventCommand(AnimationClip clip, TimelineEvent event) {
        this.clip = clip;
        this.event = event;
    }

    @Override
    public void execute() {
        clip.removeEvent(event);
    }

    @Override
    public void undo() {
        // Undo hands back the very object it removed, so its settings return with it.
        clip.addEvent(event);
    }

    @Override
    public String getDescription() {
        return "Delete " + event.getType().getDisplayName();
    }
}
