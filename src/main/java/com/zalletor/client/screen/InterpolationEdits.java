package com.zalletor.client.screen;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.BoneTrack;
import com.zalletor.core.animation.Channel;
import com.zalletor.core.animation.InterpolationPreset;
import com.zalletor.core.animation.Keyframe;
import com.zalletor.core.animation.KeyframeInterpolation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure logic for the keyframe-inspector interpolation editor: preset stamping,
 * drag-to-curve writes, the snapshot of what a gesture will write, and copying a
 * key's segment into the new-key defaults ({@link #segmentIntoSetting}). Everything
 * here is stateless and field-free.
 */
public final class InterpolationEdits {
    private InterpolationEdits() {}

    /** Which side of the selected keys' segments a gesture writes: {@link #SEGMENT} the key's
     *  Out plus the next key's In, IN the key's own In, OUT the key's Out. */
    public enum Side {
        SEGMENT("Both"), IN("Into"), OUT("Out of");
        private final String label;
        Side(String label) { this.label = label; }
        public String label() { return label; }
    }

    /** Which channel(s) a gesture writes to. {@link #POSITION} addresses X, Y and Z. */
    public enum Channels {
        /**
         * ALL draws rotation and addresses every channel; the first channel argument is the drawn
         * one, the rest are addressed.
         */
        ALL("All", Channel.ROTATION, Channel.values()),
        POSITION("Move", Channel.POSITION_X, Channel.POSITION_X, Channel.POSITION_Y, Channel.POSITION_Z),
        ROTATION("Turn", Channel.ROTATION, Channel.ROTATION),
        POSITION_X("X", Channel.POSITION_X, Channel.POSITION_X),
        POSITION_Y("Y", Channel.POSITION_Y, Channel.POSITION_Y),
        POSITION_Z("Z", Channel.POSITION_Z, Channel.POSITION_Z);

        private final String label;
        private final Channel drawn;
        private final List<Channel> channels;
        Channels(String label, Channel drawn, Channel... channels) {
            this.label = label;
            this.drawn = drawn;
            // An immutable list, so channels() can hand out the same list to every caller.
            this.channels = List.of(channels);
        }
        public String label() { return label; }
        /** The channel whose curve is displayed. ALL shows rotation; POSITION shows position x. */
        public Channel drawn() { return drawn; }
        public List<Channel> channels() { return channels; }

        /** Main channel-strip buttons. */
        public static Channels[] parts() { return new Channels[] { ALL, POSITION, ROTATION }; }
        /** The single-axis position choices. */
        public static Channels[] axes() {
            return new Channels[] { POSITION_X, POSITION_Y, POSITION_Z };
        }
        /** The main button this choice belongs to: an axis belongs to POSITION, everything
         *  else maps to itself. */
        public Channels partsGroup() {
            return this == POSITION_X || this == POSITION_Y || this == POSITION_Z ? POSITION : this;
        }
        /** Whether this addresses a single position axis. */
        public boolean isComponent() {
            // True only for POSITION_X, POSITION_Y and POSITION_Z.
            return partsGroup() == POSITION && this != POSITION;
        }
    }

    /** The key after {@code k} on its track, or null ({@link BoneTrack#nextKeyframe}). */
    public static Keyframe nextKeyframe(AnimationClip clip, Keyframe k) {
        BoneTrack t = trackHolding(clip, k);
        return t == null ? null : t.nextKeyframe(k);
    }

    /** The key before {@code k} on its track, or null. */
    public static Keyframe previousKeyframe(AnimationClip clip, Keyframe k) {
        BoneTrack t = trackHolding(clip, k);
        return t == null ? null : t.previousKeyframe(k);
    }

    private static BoneTrack trackHolding(AnimationClip clip, Keyframe k) {
        if (k == null) return null;
        // Linear search by identity over every key of every track; null when the clip no longer
        // holds k.
        for (BoneTrack t : clip.getTracks().values()) for (Keyframe x : t.getKeyframes()) if (x == k) return t;
        return null;
    }

    /**
     * Copy the interpolation of every key a gesture will write: each target, and for
     * {@link Side#SEGMENT} also the next keyframe of each target. A key reached twice
     * (adjacent targets) is captured once, with its first copy.
     */
    public static Map<Keyframe, KeyframeInterpolation> snapshot(AnimationClip clip, Collection<Keyframe> targets) {
        return snapshot(clip, targets, Side.SEGMENT);
    }

    public static Map<Keyframe, KeyframeInterpolation> snapshot(AnimationClip clip, Collection<Keyframe> targets, Side side) {
        Map<Keyframe, KeyframeInterpolation> states = new LinkedHashMap<>();
        for (Keyframe k : targets) {
            // Captured before any write, so it is the pre-gesture state. putIfAbsent keeps the
            // first copy, e.g. for adjacent targets A and B, B is stored as A's next and skipped
            // as a target.
            states.putIfAbsent(k, k.interpolation.copy());
            // IN and OUT write only the target itself, so only targets are captured.
            if (side == Side.SEGMENT) {
                Keyframe next = nextKeyframe(clip, k);
                if (next != null) states.putIfAbsent(next, next.interpolation.copy());
            }
        }
        return states;
    }

    /**
     * Stamp a preset onto the side a gesture addresses: a hold sets the Out hold flags (and
     * does nothing for IN); a curve writes the Out and, for whole-segment edits, the next
     * key's In on every addressed channel. IN writes only the key's own In.
     */
    public static void applyPreset(AnimationClip clip, Collection<Keyframe> targets, InterpolationPreset preset) {
        applyPreset(clip, targets, preset, Side.SEGMENT, Channels.ALL);
    }

    public static void applyPreset(AnimationClip clip, Collection<Keyframe> targets, InterpolationPreset preset, Side side, Channels channels) {
        // An Out hold has no In counterpart, so a hold on IN changes nothing at all.
        if (preset.isHold() && side == Side.IN) return;
        for (Keyframe k : targets) {
            // Only SEGMENT touches the next key.
            Keyframe next = side == Side.SEGMENT ? nextKeyframe(clip, k) : null;
            for (Channel c : channels.channels()) {
                if (side == Side.IN) {
                    k.interpolation.setIn(c, preset.p2x(), preset.p2y());
                } else if (preset.isHold()) {
                    k.interpolation.setOutHold(c);
                } else {
                    k.interpolation.setOut(c, preset.p1x(), preset.p1y());
                    // The last key of a track has no next key, so only its Out is written.
                    // Adjacent targets never conflict, because A's pass writes B's In and B's pass
                    // writes B's Out.
                    if (next != null) next.interpolation.setIn(c, preset.p2x(), preset.p2y());
                }
            }
        }
    }

    /**
     * Apply a dragged curve: p1 to each key's Out unless the side is IN; p2 to the key's own In
     * for IN, or to the next key's In for whole-segment drags.
     */
    public static void applyCurve(AnimationClip clip, Collection<Keyframe> targets,
                                  float p1x, float p1y, float p2x, float p2y) {
        applyCurve(clip, targets, p1x, p1y, p2x, p2y, Side.SEGMENT, Channels.ALL);
    }

    public static void applyCurve(AnimationClip clip, Collection<Keyframe> targets,
                                  float p1x, float p1y, float p2x, float p2y, Side side, Channels channels) {
        for (Keyframe k : targets) {
            Keyframe next = side == Side.SEGMENT ? nextKeyframe(clip, k) : null;
            for (Channel c : channels.channels()) {
                // p1 goes to the Out for SEGMENT and OUT; IN leaves the Out alone.
                if (side != Side.IN) k.interpolation.setOut(c, p1x, p1y);
                // IN writes the key's own In, SEGMENT the next key's In, and OUT no In at all.
                if (side == Side.IN) {
                    k.interpolation.setIn(c, p2x, p2y);
                } else if (next != null) {
                    next.interpolation.setIn(c, p2x, p2y);
                }
            }
        }
    }

    /** Copy a preset into the defaults, per addressed channel (same hold/handle semantics). */
    public static void presetIntoSetting(KeyframeInterpolation setting, InterpolationPreset preset) {
        presetIntoSetting(setting, preset, Side.SEGMENT, Channels.ALL);
    }

    public static void presetIntoSetting(KeyframeInterpolation setting, InterpolationPreset preset, Side side, Channels channels) {
        // Same rule as applyPreset: a hold cannot apply to an In.
        if (preset.isHold() && side == Side.IN) return;
        for (Channel c : channels.channels()) {
            if (side == Side.IN) {
                setting.setIn(c, preset.p2x(), preset.p2y());
            } else if (preset.isHold()) {
                setting.setOutHold(c);
            } else {
                setting.setOut(c, preset.p1x(), preset.p1y());
                // The setting has no next key, so its own In stands in for it. This is the handle
                // shown when a key has no next key.
                if (side == Side.SEGMENT) setting.setIn(c, preset.p2x(), preset.p2y());
            }
        }
    }

    /** Copy a dragged curve into the defaults, written identically across every addressed channel. */
    public static void curveIntoSetting(KeyframeInterpolation setting, float p1x, float p1y, float p2x, float p2y) {
        curveIntoSetting(setting, p1x, p1y, p2x, p2y, Side.SEGMENT, Channels.ALL);
    }

    public static void curveIntoSetting(KeyframeInterpolation setting, float p1x, float p1y, float p2x, float p2y, Side side, Channels channels) {
        for (Channel c : channels.channels()) {
            if (side != Side.IN) setting.setOut(c, p1x, p1y);
            // SEGMENT writes both handles, IN only the In, OUT only the Out.
            if (side != Side.OUT) setting.setIn(c, p2x, p2y);
        }
    }

    /**
     * Copy a key's outgoing segment into the new-key defaults, per channel: its Out (hold or
     * handle), and the next key's In when there is a next key.
     */
    public static void segmentIntoSetting(KeyframeInterpolation setting, Keyframe k, Keyframe next) {
        // All channels are copied, whatever the channel choice in the editor.
        for (Channel c : Channel.values()) {
            if (k.interpolation.isOutHold(c)) {
                setting.setOutHold(c);
            } else {
                setting.setOut(c, k.interpolation.outX(c), k.interpolation.outY(c));
            }
            // Without a next key, the setting keeps its previous In on every channel.
            if (next != null) {
                setting.setIn(c, next.interpolation.inX(c), next.interpolation.inY(c));
            }
        }
    }
}
