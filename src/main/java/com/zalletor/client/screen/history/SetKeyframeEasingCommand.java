/*
 * Records an easing edit on one or more keyframes after it has already been made. The caller
 * passes each keyframe's interpolation from before the edit, and the constructor copies those
 * along with the keyframes' current interpolations as the after state. Execute and undo then write
 * one list or the other back into the keyframes.
 */
package com.zalletor.client.screen.history;

import com.zalletor.core.animation.Keyframe;
import com.zalletor.core.animation.KeyframeInterpolation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Re-eases one or more keyframes as a single undoable step. The keyframes'
 * current interpolations are taken as the new state.
 */
public class SetKeyframeEasingCommand implements EditorCommand {

    /**
     * Parallel lists: index i of before and after belongs to keyframes.get(i).
     */
    private final List<Keyframe> keyframes = new ArrayList<>();
    private final List<KeyframeInterpolation> before = new ArrayList<>();
    private final List<KeyframeInterpolation> after = new ArrayList<>();
    private final String description;

    public SetKeyframeEasingCommand(String description, Map<Keyframe, KeyframeInterpolation> beforeStates) {
        this.description = description;
        for (var e : beforeStates.entrySet()) {
            Keyframe kf = e.getKey();
            // Skipping null entries here keeps all three lists the same length.
            if (kf == null || e.getValue() == null) continue;
            keyframes.add(kf);
            before.add(e.getValue().copy());
            // Copying stops later edits to the live interpolation from changing the recorded after
            // state.
            after.add(kf.interpolation.copy());
        }
    }

    /**
     * False for an empty map or when every pair is equal, so callers can drop a no-op entry.
     */
    public boolean changedAnything() {
        for (int i = 0; i < keyframes.size(); i++) {
            if (!before.get(i).equals(after.get(i))) return true;
        }
        return false;
    }

    @Override
    public void execute() { apply(after); }

    @Override
    public void undo() { apply(before); }

    private void apply(List<KeyframeInterpolation> states) {
        for (int i = 0; i < keyframes.size(); i++) {
            // Writes into each keyframe's existing interpolation object rather than replacing the
            // reference.
            keyframes.get(i).interpolation.set(states.get(i));
        }
    }

    @Override
    public String getDescription() { return description; }
}
