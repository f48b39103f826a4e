package com.zalletor.core.runtime.events;

import com.zalletor.core.runtime.PlayerAnimationController;
import com.zalletor.core.runtime.RootMotionIntent;

import java.util.UUID;

/**
 * The global root motion channel: receives root motion, as a
 * {@link RootMotionIntent}, together with a UUID and the controller it came from.
 */
@FunctionalInterface
public interface GlobalRootMotionListener {
    /**
     * Carries the player's UUID because, unlike RootMotionListener, this channel is not bound to a
     * single controller.
     */
    void onRootMotion(UUID playerId, PlayerAnimationController source, RootMotionIntent motion);
}
