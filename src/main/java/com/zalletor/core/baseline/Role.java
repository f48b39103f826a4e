package com.zalletor.core.baseline;

/**
 * One thing the player does that can be given an animation. The role says what is being filled and
 * how it runs; whatever no clip answers falls to the role named by {@link #fallback}, or to the
 * game's own animation.
 *
 * @param stride         whether it carries the feet; such a role needs a reference speed.
 * @param fallback       the role that answers in this role's place when no clip will, written as
 *                       {@link #VANILLA} when only the game's own animation is left.
 */
public record Role(String id, String name, String group, RoleKind kind,
                           int order, boolean stride, float referenceSpeed, String fallback) {

    /** The fallback that says there is nothing to fall back to but the game's own animation. */
    public static final String VANILLA = "vanilla";

    public Role {
        if (!RoleRegistry.isRoleId(id))
            throw new IllegalArgumentException("A role ID is namespace:path in lower case, not \"" + id + "\"");
        if (name == null || name.isBlank())
            throw new IllegalArgumentException("Role " + id + " needs a name");
        if (kind == null)
            throw new IllegalArgumentException("Role " + id + " needs a kind");
        // Written as not-greater-than so NaN is refused too; a role that doesn't carry the feet
        // may keep 0.
        if (stride && !(referenceSpeed > 0))
            throw new IllegalArgumentException("Role " + id + " carries the feet, so it needs a reference speed");
        // Null or blank becomes VANILLA, so fallsBackToVanilla is the only test needed.
        fallback = fallback == null || fallback.isBlank() ? VANILLA : fallback;
    }

    /** The namespace part of the role ID. */
    public String namespace() {
        // The constructor checked the form, so ':' is always present.
        return id.substring(0, id.indexOf(':'));
    }

    /** Whether the game's own animation is what answers this when nothing else will. */
    public boolean fallsBackToVanilla() {
        return VANILLA.equals(fallback);
    }
}
