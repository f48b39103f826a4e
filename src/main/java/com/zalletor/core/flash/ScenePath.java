package com.zalletor.core.flash;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * An actor's path: the place it stands at each keyed tick. Between two keys it moves by the
 * first key's easing; before the first key and past the last one it holds that key's place.
 *
 * <p>{@link #EASINGS} lists the easings by name; {@link #DEFAULT_EASING} is the one a key gets
 * until it says otherwise.
 */
public final class ScenePath {

    private ScenePath() {
    }

    /** A keyed place on a path: the tick, position, yaw and the easing toward the next key. */
    public record Key(int tick, double x, double y, double z, float yaw, String easing) {

        /** This place, leaving for the next one by another easing. */
        public Key withEasing(String easing) {
            return new Key(tick, x, y, z, yaw, easing);
        }
    }

    /** A place on a path at a given tick. */
    public record Spot(double x, double y, double z, float yaw) {
    }

    /** Every easing a key can use, by name. */
    public static final List<String> EASINGS = List.of("Linear", "Smooth", "Ease in", "Ease out", "Bounce", "Hold");

    /** The easing a key gets until it says otherwise. */
    public static final String DEFAULT_EASING = "Smooth";

    /** Warps a 0..1 progress value the way an easing does. */
    public static double ease(String easing, double t) {
        // Progress outside 0..1 is clamped first, so every easing starts at 0 and ends at 1.
        t = Math.max(0.0, Math.min(1.0, t));
        return switch (easing == null ? DEFAULT_EASING : easing) {
            case "Linear" -> t;
            case "Ease in" -> t * t * t;
            case "Ease out" -> 1.0 - Math.pow(1.0 - t, 3.0);
            // The actor stays at the first key until the next key's tick, then jumps.
            case "Hold" -> t < 1.0 ? 0.0 : 1.0;
            case "Bounce" -> {
                // Starts at 0 and ends at 1, but rises above 1 in between. The actor passes the
                // next key and settles back onto it.
                double c1 = 1.70158;
                double c3 = c1 + 1.0;
                yield 1.0 + c3 * Math.pow(t - 1.0, 3.0) + c1 * Math.pow(t - 1.0, 2.0);
            }
            // Smoothstep: t = 0.25 gives 0.15625, and t = 0.5 gives 0.5.
            default -> t * t * (3.0 - 2.0 * t); // "Smooth", and any unknown name
        };
    }

    /** Where this path puts an actor at {@code tick}: eased between two keys, held at the ends; null for no keys. */
    public static Spot at(List<Key> path, double tick) {
        // Callers treat null as "no path": the actor stays where it is placed.
        if (path.isEmpty()) return null;
        Key first = path.get(0);
        Key last = path.get(path.size() - 1);
        // A single key, or a tick at or before the first key, holds the first key's place.
        if (path.size() == 1 || tick <= first.tick()) return new Spot(first.x(), first.y(), first.z(), first.yaw());
        if (tick >= last.tick()) return new Spot(last.x(), last.y(), last.z(), last.yaw());
        // The segment the tick falls in, whose easing warps the progress between its two keys.
        int i = 0;
        while (i < path.size() - 2 && tick >= path.get(i + 1).tick()) i++;
        Key a = path.get(i);
        Key b = path.get(i + 1);
        // Math.max(1, ...) avoids dividing by zero when two keys share a tick, which parse does
        // not prevent.
        double t = ease(a.easing(), (tick - a.tick()) / Math.max(1, b.tick() - a.tick()));
        // For example, a = 350 and b = 10 give turn = +20, not -340. The resulting yaw is not
        // wrapped back into 0..360.
        double turn = ((b.yaw() - a.yaw()) % 360.0 + 540.0) % 360.0 - 180.0; // by the short way round
        return new Spot(a.x() + (b.x() - a.x()) * t, a.y() + (b.y() - a.y()) * t, a.z() + (b.z() - a.z()) * t,
                (float) (a.yaw() + turn * t));
    }

    /** This path with the key added, replacing any key at the same tick, kept in order. */
    public static List<Key> put(List<Key> path, Key key) {
        List<Key> out = new ArrayList<>();
        // Any key at the new key's tick is dropped, so ticks stay unique after put.
        for (Key k : path) if (k.tick() != key.tick()) out.add(k);
        out.add(key);
        out.sort(Comparator.comparingInt(Key::tick));
        return out;
    }

    /** Without one key. */
    public static List<Key> remove(List<Key> path, Key key) {
        List<Key> out = new ArrayList<>(path);
        // Removes the first key equal by record value; if there is none, the copy is unchanged.
        out.remove(key);
        return out;
    }

    /** With one key replaced by another at the same position in the list. */
    public static List<Key> replace(List<Key> path, Key key, Key with) {
        List<Key> out = new ArrayList<>(path);
        // Only the first equal key is replaced. The list is not re-sorted, so a new tick can leave
        // keys out of order.
        int at = out.indexOf(key);
        if (at >= 0) out.set(at, with);
        return out;
    }
}
