package com.zalletor.core.runtime.events;

import com.zalletor.core.runtime.PlayerAnimationController;

/**
 * Receives the dispatched events of a controller's clips: when an event's range
 * starts, when it ends, and when it is cancelled instead of ending.
 */
public interface AnimationEventListener {
    void onEventStart(DispatchedEvent event, PlayerAnimationController controller);

    void onEventEnd(DispatchedEvent event, PlayerAnimationController controller);

    /**
     * Called instead of onEventEnd when an event's range is cancelled before it ends.
     */
    void onEventCancelled(DispatchedEvent event, PlayerAnimationController controller);
}
