// Stand-in for Forge's GameData: applies registry snapshots (as a recording or a server sends them) to
// the active registries, and reverts them to the game's own ids.
package net.minecraftforge.registries;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class GameData {
    /**
     * Returns, by registry, the names the snapshots hold that the game does not have (and a whole
     * registry the game does not have under its own name); with none missing the snapshots' ids are applied.
     */
    public static Multimap<ResourceLocation, ResourceLocation> injectSnapshot(
            Map<ResourceLocation, ForgeRegistry.Snapshot> snapshots, boolean injectFrozenData, boolean isLocalWorld) {
        // injectFrozenData and isLocalWorld are ignored here, unlike in Forge.
        Multimap<ResourceLocation, ResourceLocation> missing = LinkedHashMultimap.create();
        snapshots.forEach((name, snap) -> {
            ForgeRegistry<?> r = RegistryManager.ACTIVE.getRegistry(name);
            if (r == null) missing.put(name, name);
            else snap.ids.keySet().stream().filter(k -> !r.containsKey(k)).forEach(k -> missing.put(name, k));
        });
        if (missing.isEmpty()) {
            snapshots.forEach((name, snap) -> RegistryManager.ACTIVE.getRegistry(name).applySnapshot(snap));
        }
        return missing;
    }

    public static void revertToFrozen() {
        RegistryManager.ACTIVE.revertToFrozen();
    }
}
