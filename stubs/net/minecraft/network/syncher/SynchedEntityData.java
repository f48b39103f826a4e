// Stand-in for Minecraft's SynchedEntityData: an entity's data values by id, each with a dirty flag.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SynchedEntityData {
    private final Map<Integer, DataValue<?>> values = new TreeMap<>();
    private final Map<Integer, Boolean> dirty = new TreeMap<>();

    /** Host-side: sets a value and marks it dirty. */
    public void set(int id, Object value) {
        values.put(id, new DataValue<>(id, value));
        // Marks dirty even when unchanged; Minecraft skips equal values.
        dirty.put(id, true);
    }

    /** Host-side: the value under {@code id}, or null. */
    public Object get(int id) {
        DataValue<?> v = values.get(id);
        return v == null ? null : v.value();
    }

    /** The dirty values, clearing their flags; null when none is dirty. */
    public List<DataValue<?>> m_135378_() {
        List<DataValue<?>> out = new ArrayList<>();
        dirty.forEach((id, d) -> { if (d) out.add(values.get(id)); });
        dirty.replaceAll((id, d) -> false);
        return out.isEmpty() ? null : out;
    }

    /** Every value set. */
    public List<DataValue<?>> m_252804_() { return values.isEmpty() ? null : new ArrayList<>(values.values()); }

    public record DataValue<T>(int id, T value) { }
}
