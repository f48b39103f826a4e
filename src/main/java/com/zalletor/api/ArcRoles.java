package com.zalletor.api;

import com.zalletor.core.baseline.Role;
import com.zalletor.core.baseline.RoleRegistry;

import net.minecraftforge.fml.ModList;

/**
 * Registers roles from other mods into Arc's baseline role registry.
 */
public final class ArcRoles {

    private ArcRoles() {
    }

    public static void register(RoleSpec spec) {
        // Without an explicit group, roles are grouped under the display name of the mod owning the namespace.
        String group = spec.group != null && !spec.group.isBlank() ? spec.group
                : ModList.get() == null ? spec.namespace
                : ModList.get().getModContainerById(spec.namespace).map(c -> c.getModInfo().getDisplayName())
                        .orElse(spec.namespace);
        // Any kind other than LOOP, null included, maps to ONCE.
        RoleRegistry.register(new Role(spec.id(), spec.name, group,
                spec.kind == RoleKind.LOOP ? com.zalletor.core.baseline.RoleKind.LOOP : com.zalletor.core.baseline.RoleKind.ONCE,
                spec.order, false, 0f, spec.fallback));
    }
}
