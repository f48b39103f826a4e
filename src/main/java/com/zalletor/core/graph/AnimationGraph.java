package com.zalletor.core.graph;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.BlendStyle;
import com.zalletor.core.animation.TimelineEventType;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** The whole graph: parameters, states, and prioritized transitions, no code. */
public record AnimationGraph(String id, Map<String, Parameter> parameters, String entry, Map<String, State> states,
                             List<Transition> transitions) {
    /**
     * Name plus default value and buffer length in ticks; blend spaces refer to parameters by name
     * so their values pass through these buffers.
     */
    public record Parameter(String name, ParamType type, double defaultValue,
                            int bufferTicks) {
    }

    /** A 1-D blend-space sample: a clip, the parameter value it sits at, its
     *  phase offset, an optional role, and its natural speed. {@code natural}
     *  is NaN when unmeasured; the position then stands in for the speed. */
    public record Sample(AnimationClip clip, float at, float phase, String role, float natural) {
        public Sample(AnimationClip clip, float at, float phase, String role) {
            this(clip, at, phase, role, Float.NaN);
        }

        public Sample(AnimationClip clip, float at, float phase) {
            this(clip, at, phase, null, Float.NaN);
        }

        public Sample(AnimationClip clip, float at) {
            this(clip, at, 0f, null, Float.NaN);
        }

        /** This sample with the given clip and its measured native speed. */
        public Sample resolved(AnimationClip c, float naturalSpeed) {
            // The role is dropped (null) in the resolved sample; only clip, position, phase and
            // the measured speed carry over.
            return new Sample(c, at, phase, null, naturalSpeed);
        }

        /** Speed this sample represents — the measured one when present. */
        public float speed() {
            // NaN and infinite measurements both fail isFinite, so an unmeasured sample reports
            // its position, e.g. at=3 with natural=NaN gives speed 3.
            return Float.isFinite(natural) ? natural : at;
        }
    }

    /** A 2-D blend-space sample: facing angle (degrees) × speed. */
    public record Sample2D(AnimationClip clip, float angle, float speed, float phase, String role,
                            float natural) {
        public Sample2D(AnimationClip clip, float angle, float speed, float phase, String role) {
            this(clip, angle, speed, phase, role, Float.NaN);
        }
        public Sample2D(AnimationClip clip, float angle, float speed, float phase) {
            this(clip, angle, speed, phase, null, Float.NaN);
        }

        /** This sample with the given clip and its measured native ground speed. */
        public Sample2D resolved(AnimationClip c, float naturalSpeed) {
            // As with the 1-D sample, the role is not carried into the resolved copy.
            return new Sample2D(c, angle, speed, phase, null, naturalSpeed);
        }

        /** Speed this sample represents — the measured one when present. */
        public float groundSpeed() {
            // An unmeasured or infinite natural falls back to the authored speed coordinate, not
            // the angle.
            return Float.isFinite(natural) ? natural : speed;
        }
    }

    /** 2-D blend space: an angle and a speed parameter over a set of sampled
     *  clips. Samples sharing a speed form a ring, blended by angle; the
     *  speed blends between neighbouring rings. */
    public record BlendSpace2D(String angle, String speed, List<Sample2D> samples) {}

    /** Blend space: a parameter (its value is the sample position, by name so
     *  it rides the buffers) and the clips lined up along it. */
    public record BlendSpace(String by, List<Sample> samples) {}

    /** A node's playback rate: a constant, or the parameter {@code by} divided
     *  by {@code per}, clamped to {@code min}..{@code max}; {@code match} marks
     *  speed-matched playback. */
    public record Rate(double constant, String by, double per, double min, double max, boolean match) {
        /**
         * Plays at a constant 1 with no driving parameter; the 0..10 clamp only matters once a
         * parameter drives the rate.
         */
        public static final Rate ONE = new Rate(1, null, 1, 0, 10, false);
        /**
         * Speed-matched playback starts at 1 and is held within 0.3..2.0.
         */
        public static final Rate MATCH = new Rate(1, null, 1, 0.3, 2.0, true);

        public Rate(double constant, String by, double per, double min, double max) {
            this(constant, by, per, min, max, false);
        }
    }

    /** When a state may be interrupted: a priority and per-event-type values. */
    public record Interrupt(int priority, Map<TimelineEventType, Integer> during) {
        /**
         * Priority 0 with no per-event-type overrides.
         */
        public static final Interrupt ANY = new Interrupt(0, Map.of());
    }

    /** Procedural motion layered over the state's clip. */
    public enum Procedural { TURN, LEAN, FEET }

    public record State(String name, AnimationClip clip,
                        BlendSpace blend, BlendSpace2D blend2d, boolean loop, Rate rate,
                        Interrupt interrupt, Set<Procedural> procedural, boolean paysTurnDebt,
                        String role) {
        /** Without a role. */
        public State(String name, AnimationClip clip, BlendSpace blend, BlendSpace2D blend2d,
                     boolean loop, Rate rate, Interrupt interrupt, Set<Procedural> procedural,
                     boolean paysTurnDebt) {
            // Same as the full form with a null role.
            this(name, clip, blend, blend2d, loop, rate, interrupt, procedural, paysTurnDebt, null);
        }
        /** 1-D shape: no 2-D blend, no procedural layers, no turn debt, no role. */
        public State(String name, AnimationClip clip, BlendSpace blend, boolean loop, Rate rate,
                     Interrupt interrupt) {
            // Leaves procedural as an empty set rather than null, so callers can query it without
            // a null check.
            this(name, clip, blend, null, loop, rate, interrupt, Set.of(), false, null);
        }

        /**
         * True when either blend space is set, whatever the clip field holds.
         */
        public boolean blends() {
            return blend != null || blend2d != null;
        }
    }

    /** A transition between states; a {@code from} of null leaves any state. */
    public record Transition(int number, Set<String> from, String to, Condition when, boolean onEnd,
                             Float exitTime, int priority, Integer blendTicks, BlendStyle style,
                             boolean sync) {
        /** Without sync. */
        public Transition(int number, Set<String> from, String to, Condition when, boolean onEnd,
                          Float exitTime, int priority, Integer blendTicks, BlendStyle style) {
            // Sync defaults to false.
            this(number, from, to, when, onEnd, exitTime, priority, blendTicks, style, false);
        }

        public boolean leaves(String state) {
            // Null means any state; an empty set means no state can be left.
            return from == null || from.contains(state);
        }
    }

}
