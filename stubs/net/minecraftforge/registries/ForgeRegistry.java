// Stand-in for Forge's ForgeRegistry: one registry of game objects by name, each with a numeric id
// (given in registration order). A Snapshot is its name→id map, written to and read from NBT; injecting
// one (GameData) makes the registry use the snapshot's ids.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceLocation name;
    private final Map<ResourceLocation, V> values = new LinkedHashMap<>();
    private final Map<ResourceLocation, Integer> ids = new LinkedHashMap<>();
    private Map<ResourceLocation, Integer> frozen;

    public ForgeRegistry(ResourceLocation name) { this.name = name; }

    public void register(ResourceLocation key, V value) {
        values.put(key, value);
        ids.putIfAbsent(key, ids.size());
    }

    @Override
    public V getValue(ResourceLocation key) { return values.get(key); }

    public boolean containsKey(ResourceLocation key) { return values.containsKey(key); }

    Snapshot makeSnapshot() { return new Snapshot(new LinkedHashMap<>(ids)); }

    void applySnapshot(Snapshot snapshot) {
        // The ids from before the first snapshot serve as the frozen ones, so revertToFrozen
        // restores the game's own ids.
        if (frozen == null) frozen = new LinkedHashMap<>(ids);
        ids.clear();
        ids.putAll(snapshot.ids);
    }

    void revertToFrozen() {
        if (frozen == null) return;
        ids.clear();
        ids.putAll(frozen);
    }

    public static class Snapshot {
        final Map<ResourceLocation, Integer> ids;

        Snapshot(Map<ResourceLocation, Integer> ids) { this.ids = ids; }

        public CompoundTag write() {
            CompoundTag tag = new CompoundTag();
            ids.forEach((k, id) -> tag.m_128365_(k.toString(), new IntTag(id)));
            return tag;
        }

        public static Snapshot read(CompoundTag tag) {
            Map<ResourceLocation, Integer> ids = new LinkedHashMap<>();
            for (String key : tag.m_128431_()) {
                if (tag.tags.get(key) instanceof IntTag id) ids.put(new ResourceLocation(key), id.value());
            }
            return new Snapshot(ids);
        }
    }
}
