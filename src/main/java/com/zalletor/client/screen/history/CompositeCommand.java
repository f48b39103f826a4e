package com.zalletor.client.screen.history;

import com.zalletor.core.model.BoneType;

import java.util.List;

import org.joml.Vector3f;

/** Groups multiple commands so one undo reverts the whole edit. */
public class CompositeCommand implements EditorCommand, EulerDisplayAware {

    private final List<EditorCommand> commands;
    private final String description;

    public CompositeCommand(String description, List<EditorCommand> commands) {
        this.description = description;
        // The list is kept as passed, not copied; changing it later changes what execute and undo
        // run.
        this.commands = commands;
    }

    @Override public void execute() {
        for (EditorCommand c : commands) c.execute();
    }

    @Override public void undo() {
        // Reverse order, so each command undoes against the state its own execute left: with A
        // then B, B undoes first.
        for (int i = commands.size() - 1; i >= 0; i--) commands.get(i).undo();
    }

    @Override public boolean restoresPoseDirectly() {
        // True as soon as any grouped command restores the pose directly.
        for (EditorCommand c : commands) if (c.restoresPoseDirectly()) return true;
        return false;
    }

    /**
     * Returns the first display Euler carried by a grouped command, or null when none
     * of them has one for this bone and time.
     */
    @Override
    public Vector3f displayEulerFor(BoneType bone, float time, boolean afterUndo) {
        // List order decides: the first command returning a non-null Euler wins.
        for (EditorCommand c : commands) {
            if (c instanceof EulerDisplayAware d) {
                Vector3f e = d.displayEulerFor(bone, time, afterUndo);
                if (e != null) return e;
            }
        }
        return null;
    }

    @Override public String getDescription() { return description; }
}
