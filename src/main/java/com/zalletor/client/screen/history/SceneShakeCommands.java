/*
 * Undoable edits to a scene's list of camera shakes: adding one, deleting one, and swapping one
 * shake record for another. Each command holds the caller's list and mutates it in place, then
 * runs the supplied callback after every execute and undo so the caller can react to the new
 * contents. Lookups go through List.remove, which matches by equals, so each edit depends on the
 * held record still being in the list.
 */
package com.zalletor.client.screen.history;

import com.zalletor.core.camera.CameraShake;

import java.util.List;

/** History commands for scene-level {@link CameraShake.Shake} edits. */
public final class SceneShakeCommands {
    private SceneShakeCommands() {}

    /** Adds a new shake to the scene list. */
    public static final class Add implements EditorCommand {
        private final List<CameraShake.Shake> shakes;
        private final CameraShake.Shake shake;
        /**
         * Runs after each execute and undo, even when the list did not actually change.
         */
        private final Runnable changed;

        public Add(List<CameraShake.Shake> shakes, CameraShake.Shake shake, Runnable changed) {
            this.shakes = shakes;
            this.shake = shake;
            this.changed = changed;
        }

        @Override public void execute() { shakes.add(shake); changed.run(); }
        /**
         * List.remove drops the first element equal to the held shake.
         */
        @Override public void undo() { shakes.remove(shake); changed.run(); }
        @Override public String getDescription() { return "Add Camera Shake"; }
    }

    /** Deletes a shake from the scene list. */
    public static final class Remove implements EditorCommand {
        private final List<CameraShake.Shake> shakes;
        private final CameraShake.Shake shake;
        private final Runnable changed;

        public Remove(List<CameraShake.Shake> shakes, CameraShake.Shake shake, Runnable changed) {
            this.shakes = shakes;
            this.shake = shake;
            this.changed = changed;
        }

        @Override public void execute() { shakes.remove(shake); changed.run(); }
        /**
         * Undo appends the shake at the end of the list, not at the index it was removed from.
         */
        @Override public void undo() { shakes.add(shake); changed.run(); }
        @Override public String getDescription() { return "Delete Camera Shake"; }
    }

    /** Replaces one shake record as a whole, so Undo restores every edited parameter. */
    public static final class Change implements EditorCommand {
        private final List<CameraShake.Shake> shakes;
        private final CameraShake.Shake from;
        private final CameraShake.Shake to;
        private final Runnable changed;

        public Change(List<CameraShake.Shake> shakes, CameraShake.Shake from,
                      CameraShake.Shake to, Runnable changed) {
            this.shakes = shakes;
            this.from = from;
            this.to = to;
            this.changed = changed;
        }

        @Override public void execute() {
            // The new record is added only when the old one was found, so executing after the old
            // record is gone leaves the list as it was; the new record always lands at the end.
            if (shakes.remove(from)) shakes.add(to);
            changed.run();
        }

        @Override public void undo() {
            // Mirrors execute: the old record returns only if the new one was still present.
            if (shakes.remove(to)) shakes.add(from);
            changed.run();
        }

        @Override public String getDescription() { return "Change Camera Shake"; }
    }
}
