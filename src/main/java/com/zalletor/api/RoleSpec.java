package com.zalletor.api;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * A role this mod adds to the shared baseline, built up and then passed to {@link ArcRoles#register}.
 */
public final class RoleSpec {

    /** The default fallback. */
    public static final String VANILLA = "vanilla";

    /**
     * id() joins these as namespace:path, e.g. "mymod" and "wave" give "mymod:wave"; namespace
     * alone also picks the owning mod's display name as the default group.
     */
    final String namespace;
    final String path;

    /**
     * Package-private so ArcRoles.register reads them directly; name stays null unless name() is
     * called.
     */
    String name;
    RoleKind kind = RoleKind.ONCE;
    String group;
    int order;
    String fallback = VANILLA;

    public RoleSpec(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** The name the player sees: the translation key of a translatable component, otherwise its plain text. */
    public RoleSpec name(Component name) {
        this.name = name.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : name.getString();
        return this;
    }

    public RoleSpec kind(RoleKind kind) {
        this.kind = kind;
        return this;
    }

    public RoleSpec group(String group) {
        this.group = group;
        return this;
    }

    public RoleSpec order(int order) {
        this.order = order;
        return this;
    }

    /** Sets the fallback; {@link #VANILLA} by default. */
    public RoleSpec fallback(String fallback) {
        this.fallback = fallback;
        return this;
    }

    /**
     * Neither part is checked, so a null one appears as the text "null".
     */
    public String id() {
        return namespace + ":" + path;
    }
}
