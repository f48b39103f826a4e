package com.zalletor.core.baseline;

import com.zalletor.core.animation.AnimationClip;

/**
 * The play-time answer to "what animates this role, and at what pace".
 */
@FunctionalInterface
public interface RoleResolver {

    /** Answers every role with the game's own animation. */
    RoleResolver VANILLA = roleId -> Resolved.VANILLA;

    Resolved resolve(String roleId);

    /** @param clip null means the game's own animation plays */
    record Resolved(AnimationClip clip, float pace) {
        /**
         * Null clip and pace 1: the game's own animation at normal pace.
         */
        public static final Resolved VANILLA = new Resolved(null, 1f);

        public static Resolved of(AnimationClip clip) {
            // A null clip gives the shared VANILLA instance rather than a new one.
            return clip == null ? VANILLA : new Resolved(clip, 1f);
        }

        public boolean vanilla() {
            return clip == null;
        }
    }
}
