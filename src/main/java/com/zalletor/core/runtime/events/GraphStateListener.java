package com.zalletor.core.runtime.events;

import com.zalletor.core.runtime.AnimationLayer;
import com.zalletor.core.runtime.PlayerAnimationController;

/**
 * Notifications about one controller's graph state machine: entering and
 * leaving a state on a layer.
 */
public interface GraphStateListener {

    /** The graph entered {@code state} on {@code layer}. */
    void onStateEnter(PlayerAnimationController controller, AnimationLayer layer, String state);

    /** The graph left {@code state} on {@code layer}. */
    default void onStateExit(PlayerAnimationController controller, AnimationLayer layer, String state) {
    }
}
