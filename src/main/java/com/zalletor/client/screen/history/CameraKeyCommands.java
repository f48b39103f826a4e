package com.zalletor.client.screen.history;

import com.zalletor.core.animation.KeyframeInterpolation;
import com.zalletor.core.camera.CameraKey;
import com.zalletor.core.camera.CameraTrack;

/**
 * History commands for {@link CameraKey}s.
 *
 * <p>Commands reach the track through a {@link Holder}, so different editors can
 * share this code regardless of where their track lives.
 */
public final class CameraKeyCommands {

    private CameraKeyCommands() {}

    /**
     * Where a camera track lives. {@link SetKey} creates a track in the holder's
     * space when the holder has none yet; the other commands use the track the
     * holder had when they were constructed.
     */
    public interface Holder {
        /** The clip's camera track, or null while it has none. */
        CameraTrack track();
        /** Install a track; it may already be attached. */
        void setTrack(CameraTrack track);
        /** The track's space - only consulted when one is about to be created. */
        CameraTrack.Space space();
    }

    /** Set (add or overwrite) a key. */
    public static final class SetKey implements EditorCommand {
        private final Holder holder;
        private final CameraKey key;

        private CameraTrack track;
        private CameraKey replaced;

        public SetKey(Holder holder, CameraKey key) {
            this.holder = holder;
            this.key = key;
        }

        @Override public void execute() {
            // Prefers the holder's current track. A track this command created earlier stays in
            // the field, so redo after undo reuses that object when the holder has none.
            if (holder.track() != null) {
                track = holder.track();
            } else if (track == null) {
                track = new CameraTrack(holder.space());
            }
            // put returns the key it displaced. Undo re-puts it only when that is non-null, so a
            // fresh key is simply removed.
            replaced = track.put(key);
            // Installed on every run; the holder accepts a track that is already attached.
            holder.setTrack(track);
        }

        @Override public void undo() {
            // Take the key back out and restore whatever it overwrote.
            track.remove(key);
            if (replaced != null) track.put(replaced);
            // The track stays installed after undo, even one this command created.
            holder.setTrack(track);
        }

        @Override public String getDescription() { return "Key Camera"; }
    }

    /** Remove a key. */
    public static final class RemoveKey implements EditorCommand {
        private final Holder holder;
        private final CameraTrack track;
        private final CameraKey key;

        public RemoveKey(Holder holder, CameraKey key) {
            this.holder = holder;
            // The track is fixed at construction, so execute and undo act on it even if the holder
            // later points elsewhere.
            this.track = holder.track();
            this.key = key;
        }

        @Override public void execute() { track.remove(key);  holder.setTrack(track); }
        @Override public void undo() { track.put(key);  holder.setTrack(track); }

        @Override public String getDescription() { return "Delete Camera Key"; }
    }

    /** Move a key in time. */
    public static final class MoveKey implements EditorCommand {
        private final Holder holder;
        private final CameraTrack track;
        private final CameraKey key;
        private final float from, to;

        public MoveKey(Holder holder, CameraKey key, float from, float to) {
            this.holder = holder;
            this.track = holder.track();
            this.key = key;
            // Undo retimes to from, so from must be the key's time before the move, not wherever
            // it is now.
            this.from = from;
            this.to = to;
        }

        @Override public void execute() { track.retime(key, to);  holder.setTrack(track); }
        @Override public void undo() { track.retime(key, from);  holder.setTrack(track); }

        @Override public String getDescription() { return "Move Camera Key"; }
    }

    /** Re-ease a key toward its successor. */
    public static final class SetEasing implements EditorCommand {
        private final Holder holder;
        private final CameraTrack track;
        private final CameraKey key;
        private final KeyframeInterpolation before;
        private final KeyframeInterpolation after;
        private final String what;

        public SetEasing(Holder holder, CameraKey key, KeyframeInterpolation after, String what) {
            this.holder = holder;
            this.track = holder.track();
            this.key = key;
            // Before is read from the key at construction, so build the command before changing
            // the key. After is copied so later edits to the caller's object do not reach it.
            this.before = key.interpolation.copy();
            this.after = after.copy();
            this.what = what;
        }

        /** True when the curve actually changes — skip the no-op. */
        public boolean changesAnything() { return !before.equals(after); }

        @Override public void execute() { key.interpolation.set(after);  holder.setTrack(track); }
        @Override public void undo() { key.interpolation.set(before);  holder.setTrack(track); }

        @Override public String getDescription() { return "Camera Key Easing: " + what; }
    }
}
