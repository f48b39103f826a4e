package com.zalletor.client.screen.history;

/**
 * A reversible editor action. Each command captures exactly the state it needs
 * to undo itself.
 */
public interface EditorCommand {

    /** Perform the action (first execution or redo). Must be safe to call again after undo(). */
    void execute();

    /** Exactly reverse the action. */
    void undo();

    /** Short human-readable label for logs / UI. */
    default String getDescription() {
        return "Action";
    }

    /**
     * True when this command moves the live pose directly rather than through the track.
     * Defaults to false.
     */
    default boolean restoresPoseDirectly() {
        // CompositeCommand reports true when any grouped command does, so one direct-pose child
        // marks the whole group.
        return false;
    }
}
