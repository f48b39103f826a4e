// Stand-in for Minecraft's GameRules: boolean rules by key, as plain state.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> f_46140_ = new Key<>("doDaylightCycle", true);

    private final Map<Key<?>, Boolean> values = new HashMap<>();

    public boolean m_46207_(Key<BooleanValue> key) { return values.getOrDefault(key, key.initial); }

    /** Host-side. */
    public void set(Key<BooleanValue> key, boolean value) { values.put(key, value); }

    public record Key<T>(String id, boolean initial) { }

    public static class BooleanValue { }
}
