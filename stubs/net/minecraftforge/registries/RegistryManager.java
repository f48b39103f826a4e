// Stand-in for Forge's RegistryManager: the active registries, by name; takes their id snapshots.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class RegistryManager {
    public static final RegistryManager ACTIVE = new RegistryManager();

    private final Map<ResourceLocation, ForgeRegistry<?>> registries = new LinkedHashMap<>();

    <V> ForgeRegistry<V> create(ResourceLocation name) {
        ForgeRegistry<V> r = new ForgeRegistry<>(name);
        registries.put(name, r);
        return r;
    }

    public ForgeRegistry<?> getRegistry(ResourceLocation name) { return registries.get(name); }

    void revertToFrozen() {
        registries.values().forEach(ForgeRegistry::revertToFrozen);
    }

    /**
     * Snapshots every registry and ignores savingToDisc, where Forge picks only registries flagged
     * for saving or syncing.
     */
    public Map<ResourceLocation, ForgeRegistry.Snapshot> takeSnapshot(boolean savingToDisc) {
        Map<ResourceLocation, ForgeRegistry.Snapshot> out = new LinkedHashMap<>();
        registries.forEach((name, r) -> out.put(name, r.makeSnapshot()));
        return out;
    }
}
