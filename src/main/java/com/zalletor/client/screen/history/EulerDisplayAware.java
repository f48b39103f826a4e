package com.zalletor.client.screen.history;

import com.zalletor.core.model.BoneType;

import org.joml.Vector3f;

/**
 * A command that can supply the Euler angles to display for its own keyframe
 * after an undo or redo.
 */
public interface EulerDisplayAware {

    /**
     * @param afterUndo true for the state the undo restores, false for the redo state
     *
     * @return the Euler to display, or null when this command has none for this bone and time.
     */
    Vector3f displayEulerFor(BoneType bone, float time, boolean afterUndo);
}
