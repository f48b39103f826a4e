package com.zalletor.api;

/**
 * How to play a role.
 *
 * @param layer        the layer to play on
 * @param speed        tempo multiplier
 * @param loop         overrides the clip's own flag; {@code null} keeps it
 * @param blendSeconds how long the blend in takes
 * @param startTick    where in the clip to start
 */
public record RolePlayOptions(Layer layer, float speed, Boolean loop, float blendSeconds, int startTick) {

    /** Which layer to play on. */
    public enum Layer {
        BASE,
        UPPER
    }

    /** A clip on BASE at normal speed, default blend, from the start. */
    public static final RolePlayOptions DEFAULT =
            new RolePlayOptions(Layer.BASE, 1f, null, -1f, 0);

    public RolePlayOptions {
        if (layer == null) {
            throw new IllegalArgumentException("a layer is BASE or UPPER");
        }
        // Written as !(speed > 0) so NaN fails, since every comparison with NaN is false; isFinite
        // then rejects infinity.
        if (!(speed > 0) || !Float.isFinite(speed)) {
            throw new IllegalArgumentException("speed must be positive, not " + speed);
        }
        if (startTick < 0) {
            throw new IllegalArgumentException("startTick can't be negative");
        }
    }

    /**
     * Each of these builds a new record, so the constructor checks run again and DEFAULT itself
     * never changes.
     */
    public RolePlayOptions layer(Layer layer) {
        return new RolePlayOptions(layer, speed, loop, blendSeconds, startTick);
    }

    public RolePlayOptions speed(float speed) {
        return new RolePlayOptions(layer, speed, loop, blendSeconds, startTick);
    }

    /**
     * Always sets a non-null flag, so after this the clip's own loop setting can't be restored
     * except through the constructor.
     */
    public RolePlayOptions loop(boolean loop) {
        return new RolePlayOptions(layer, speed, loop, blendSeconds, startTick);
    }

    public RolePlayOptions blendSeconds(float blendSeconds) {
        return new RolePlayOptions(layer, speed, loop, blendSeconds, startTick);
    }

    public RolePlayOptions startTick(int startTick) {
        return new RolePlayOptions(layer, speed, loop, blendSeconds, startTick);
    }
}
