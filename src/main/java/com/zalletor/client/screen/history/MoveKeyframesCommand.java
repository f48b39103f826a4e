package com.zalletor.client.screen.history;

import com.zalletor.core.animation.BoneTrack;
import com.zalletor.core.animation.Keyframe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Moves one keyframe or a multi-selection of keyframes in time, reversibly.
 *
 * <p>Captures every moved keyframe's pre-move and post-move time, then on
 * execute/undo re-applies the whole set and re-sorts the affected tracks once.
 */
public class MoveKeyframesCommand implements EditorCommand {

    /** Moves smaller than this are treated as "no move". */
    public static final float TIME_EPSILON = 1.0E-6F;

    private final List<Keyframe> keyframes = new ArrayList<>();
    private final float[] beforeTimes;
    private final float[] afterTimes;
    /** The tracks the keys moved on; re-sorted after each apply. */
    private final Set<BoneTrack> affectedTracks = new LinkedHashSet<>();

    /**
     * @param beforeTimes pre-move time per keyframe; the keyframes' current times are taken as the post-move times
     * @param affectedTracks every track touched; re-sorted after each apply
     */
    public MoveKeyframesCommand(Map<Keyframe, Float> beforeTimes, Collection<BoneTrack> affectedTracks) {
        for (Map.Entry<Keyframe, Float> e : beforeTimes.entrySet()) {
            // Entries with a null key or null time are dropped, so index i lines up keyframes,
            // beforeTimes and afterTimes.
            if (e.getKey() == null || e.getValue() == null) continue;
            keyframes.add(e.getKey());
        }
        this.beforeTimes = new float[keyframes.size()];
        this.afterTimes = new float[keyframes.size()];
        for (int i = 0; i < keyframes.size(); i++) {
            Keyframe kf = keyframes.get(i);
            this.beforeTimes[i] = beforeTimes.get(kf);
            // So the command must be built after the keys were moved; redo writes these times
            // back.
            this.afterTimes[i] = kf.time;   // already moved by now
        }
        // The set drops nulls and duplicate tracks, so each track is sorted once per apply.
        for (BoneTrack t : affectedTracks) if (t != null) this.affectedTracks.add(t);
    }

    /** True when at least one captured key genuinely moved. */
    public boolean movedAnything() {
        for (int i = 0; i < keyframes.size(); i++) {
            // Example: 1.0 to 1.0000005 differs by about 5e-7, under the epsilon, so that key
            // counts as unmoved.
            if (Math.abs(afterTimes[i] - beforeTimes[i]) > TIME_EPSILON) return true;
        }
        return false;
    }

    @Override
    public void execute() {
        applyTimes(afterTimes);
    }

    @Override
    public void undo() {
        applyTimes(beforeTimes);
    }

    private void applyTimes(float[] times) {
        for (int i = 0; i < keyframes.size(); i++) {
            keyframes.get(i).time = times[i];
        }
        // All times are written before sorting, so each track sorts once and no intermediate order
        // matters. Tracks outside affectedTracks are not re-sorted.
        for (BoneTrack t : affectedTracks) t.sortKeyframes();
    }

    @Override
    public String getDescription() {
        return "Move keyframes";
    }
}
