package com.zalletor.client.screen;

import com.zalletor.core.animation.BoneTrack;
import com.zalletor.core.animation.EulerDisplay;
import com.zalletor.core.model.BoneType;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The inspector's view-bound Euler memory for one channel. This is UI state: it remembers the
 * triple last shown or restored so a re-read at the same bone, time and rotation reproduces it.
 *
 * <p>Single-instance: {@link #shown} returns a {@link Vector3f} this cache owns and mutates in
 * place -- consume it (or take the copy {@link #hint} returns) before the next call.
 */
public final class EulerCache {

    private BoneType bone = null;
    /**
     * NaN never equals any time, and bone starts null, so the first shown always recomputes.
     */
    private float time = Float.NaN;
    private final Vector3f triple = new Vector3f();
    /** True when {@link #triple} is this channel's intended Euler angles (a keyframe's own
     *  hint, or marked by {@link #editing}) -- only then does {@link #hint} return it. */
    private boolean chosen = false;

    /**
     * The triple this channel shows: the cached one while it still composes to {@code rotation} at
     * this (bone, time), otherwise a recompute -- the keyframe's own hint at this time if it has one,
     * else {@link EulerDisplay#displayTriple}. The returned triple is overwritten by the next call.
     */
    public Vector3f shown(BoneType bone, float time, BoneTrack track, Quaternionf rotation) {
        // Recompute on a new bone or time (exact float match), or when the cached angles no longer
        // produce the rotation, e.g. after it changed elsewhere.
        if (this.bone != bone || this.time != time || !EulerDisplay.composesTo(triple, rotation)) {
            // A key's own Euler hint wins over the computed display triple;
            // between keys there is none, so the computed one is used.
            Vector3f own = EulerDisplay.keyframeHint(track, time, rotation);
            // Copied into the owned vector, so the returned instance is always this cache's own
            // triple.
            triple.set(own != null ? own : EulerDisplay.displayTriple(track, time, rotation));
            chosen = own != null;
            this.bone = bone;
            this.time = time;
        }
        return triple;
    }

    /**
     * The triple a channel edit derives from: the same as {@link #shown}, additionally marked as
     * the channel's intended Euler so a following {@link #hint} returns it.
     */
    public Vector3f editing(BoneType bone, float time, BoneTrack track, Quaternionf rotation) {
        Vector3f edited = shown(bone, time, track, rotation);
        // Marked after shown, because a recompute inside shown resets chosen; the other order
        // would lose the mark.
        chosen = true;
        return edited;
    }

    /**
     * A copy of the shown triple when it is the channel's intended Euler, otherwise {@code null}.
     * The copy keeps later cache changes from altering the returned value.
     */
    public Vector3f hint(BoneType bone, float time, BoneTrack track, Quaternionf rotation) {
        Vector3f shown = shown(bone, time, track, rotation);
        return chosen ? new Vector3f(shown) : null;
    }

    /** Set the display triple directly for (bone, time); it is not marked as chosen. */
    public void restore(BoneType bone, float time, Vector3f triple) {
        // Not checked against any rotation; the next shown keeps it only while it still composes
        // to the rotation passed then.
        this.triple.set(triple);
        this.chosen = false;
        this.bone = bone;
        this.time = time;
    }

    /** Drop the anchor: the next shown/editing re-derives. */
    public void invalidate() {
        // time is left as it is; the bone mismatch alone forces the re-derive for any non-null
        // bone.
        this.bone = null;
    }
}
