package com.zalletor.core.baseline;

/**
 * The character of one role: a role that keeps going while held loops; one that is played once
 * does not. A looping role needs a looping clip.
 */
public enum RoleKind {
    /**
     * Baselines.whyNot refuses a clip that doesn't loop for a LOOP role.
     */
    LOOP,
    ONCE
}
