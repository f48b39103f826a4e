package com.zalletor.core.runtime.events;

import com.zalletor.core.runtime.PlayerAnimationController;
import com.zalletor.core.runtime.RootMotionIntent;

/**
 * Receives root motion from a single controller, as a
 * {@link RootMotionIntent}.
 */
@FunctionalInterface
public interface RootMotionListener {
    /**
     * Bound to one controller, so no player ID travels with the source.
     */
    void onRootMotion(PlayerAnimationController source, RootMotionIntent motion);
}
