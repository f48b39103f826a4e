// Stand-in for Minecraft's ResourceManager: finds resources in the packs.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** Every resource under {@code prefix} whose id passes {@code filter}; a later pack wins. */
    Map<ResourceLocation, Resource> m_214159_(String prefix, Predicate<ResourceLocation> filter);
}
