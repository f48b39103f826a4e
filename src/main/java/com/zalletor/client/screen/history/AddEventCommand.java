/*
 * Records adding one timeline event to a clip as an undoable history step, holding both references
 * so execute and undo always act on the same clip and event instance.
 */
package com.zalletor.client.screen.history;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.TimelineEvent;

/**
 * Adds a timeline event. Undo removes the same event object.
 */
public class AddEventCommand implements EditorCommand {

    private final AnimationClip clip;
    private final TimelineEvent event;

    public AddEventCommand(AnimationClip clip, TimelineEvent event) {
        this.clip = clip;
        this.event = event;
    }

    @Override
    public void execute() {
        clip.addEvent(event);
    }

    @Override
    public void undo() {
        clip.removeEvent(event);
    }

    @Override
    public String getDescription() {
        // The label comes from the event's type, so the history entry names the kind of event
        // added.
        return "Add " + event.getType().getDisplayName();
    }
}
