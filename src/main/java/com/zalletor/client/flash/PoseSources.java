package com.zalletor.client.flash;

import com.zalletor.core.model.Skeleton;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Which <strong>pose source</strong> each entity uses in the replay, plus the frame's walking
 * state.
 */
public final class PoseSources {

    private PoseSources() {}

    /** A pose source: returns the pose, or null to leave the entity to the game. */
    @FunctionalInterface
    public interface Source {
        Skeleton pose();
    }

    /**
     * Keyed by entity UUID. set replaces any earlier source for the same id.
     */
    private static final Map<UUID, Source> OVERRIDES = new HashMap<>();
    /** Leaves the pose to the game. */
    public static final Source GAME = () -> null;

    public static void set(UUID id, Source source) { OVERRIDES.put(id, source); }

    public static void clear(UUID id) { OVERRIDES.remove(id); }

    private static float[] limbs;

    /** The frame's walking state: limb swing and swing amount. */
    public static void setLimbs(float limbSwing, float limbSwingAmount) { limbs = new float[]{limbSwing, limbSwingAmount}; }
    public static void clearLimbs() { limbs = null; }
    public static float[] limbs() { return limbs; }

    /** The source published for the entity, or null. */
    public static Source override(UUID id) { return OVERRIDES.isEmpty() ? null : OVERRIDES.get(id); }
}
