package com.zalletor.api;

/** What a role is for. */
public enum RoleKind {
    /** Repeats as long as it's on: a stance, an attitude. */
    LOOP,
    /** Happens once and ends. */
    ONCE
}
