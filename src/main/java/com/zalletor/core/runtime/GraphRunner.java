package com.zalletor.core.runtime;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.BlendStyle;
import com.zalletor.core.animation.TimelineEventType;
import com.zalletor.core.baseline.Role;
import com.zalletor.core.baseline.RoleRegistry;
import com.zalletor.core.baseline.RoleResolver;
import com.zalletor.core.graph.AnimationGraph;
import com.zalletor.core.graph.BlendSpace2DClip;
import com.zalletor.core.graph.BlendSpaceClip;
import com.zalletor.core.graph.Condition;
import com.zalletor.core.graph.ParamType;
import com.zalletor.core.graph.PhaseBlend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One animation graph bound to a layer of one controller: holds the graph's
 * active state and the clips bound to its states (blend spaces resolved
 * through the role resolver at bind time).
 */
final class GraphRunner {
    final AnimationGraph graph;
    private final LayerPlayer player;
    private final PlayerAnimationController owner;

    private final Map<String, AnimationClip> blendClips = new HashMap<>();
    private final Map<String, AnimationClip> stateClips = new HashMap<>();

    // Natural speed of each role-bound state's clip, used as the divisor of
    // a by-parameter rate.
    private final Map<String, Float> stateNatural = new HashMap<>();
    // The active state, owned by the runner; null until the first enter.
    private String state;

    /** Reads the current parameter values the transition conditions test. */
    private final Condition.Values values = new Condition.Values() {
        @Override public double number(String name) {
            return parameterNumber(name);
        }
        @Override public boolean truth(String name) {
            // a trigger reads as true while its buffer is still live
            AnimationGraph.Parameter p = graph.parameters().get(name);
            if (p != null && p.type() == ParamType.TRIGGER) {
                return owner.triggerLive(name, p.bufferTicks());
            }
            // A non-trigger parameter is true for any nonzero value.
            return parameterNumber(name) != 0;
        }
    };

    GraphRunner(AnimationGraph graph, LayerPlayer player, PlayerAnimationController owner) {
        this.graph = graph;
        this.player = player;
        this.owner = owner;
        bind();
    }

    String state() {
        return state;
    }

    private AnimationGraph.State current() {
        return graph.states().get(state);
    }

    private double parameterNumber(String name) {
        AnimationGraph.Parameter p = graph.parameters().get(name);
        // An undeclared parameter defaults to 0; a declared one defaults to its graph default.
        return owner.parameterOr(name, p == null ? 0 : p.defaultValue());
    }

    /** The clip bound to a state. */
    AnimationClip clipOf(String name) {
        return stateClips.get(name);
    }

    private void bind() {
        // All three maps are cleared because rebind() reuses this runner; a state whose clip does
        // not resolve gets no entry, and clipOf returns null for it.
        blendClips.clear();
        stateClips.clear();
        stateNatural.clear();
        RoleResolver resolver = owner.roleResolver();
        for (AnimationGraph.State s : graph.states().values()) {
            AnimationClip clip;
            if (s.blend() != null) {
                AnimationGraph.BlendSpace b = resolveBlend(s.blend(), resolver);
                // A blend space with no bound sample at all resolves to null, which leaves the
                // state without a clip.
                clip = b == null ? null : new BlendSpaceClip(graph.id() + ":" + s.name(), b);
            } else if (s.blend2d() != null) {
                AnimationGraph.BlendSpace2D b = resolveBlend2D(s.blend2d(), resolver);
                clip = b == null ? null : new BlendSpace2DClip(graph.id() + ":" + s.name(), b);
            } else if (s.role() != null) {
                RoleResolver.Resolved r = resolver.resolve(s.role());
                clip = r.clip();
                float natural = naturalSpeed(s.role(), r);
                // NaN marks a role without a stride model or clip, and it is kept out so stateRate
                // falls back to the rate's per value.
                if (Float.isFinite(natural)) stateNatural.put(s.name(), natural);
            } else {
                clip = s.clip();
            }
            if (clip != null) {
                stateClips.put(s.name(), clip);
                // only a blending state's clip is driven from the parameters
                if (s.blends()) blendClips.put(s.name(), clip);
            }
        }
    }

    /**
     * Re-resolves the state clips. When no request holds the layer and the
     * current state's clip changed, the state is played again, keeping the
     * loop phase of a looping state.
     */
    void rebind() {
        // Captured before bind() replaces the maps; the comparison below is by identity, so a
        // re-resolved but identical clip does not replay.
        AnimationClip before = state == null ? null : clipOf(state);
        bind();
        if (state == null || player.requestActive() || clipOf(state) == before) return;
        float at = loops() && before != null
                ? (float) (player.normalizedTime() % 1.0) : 0f;
        player.playState(null, null, at);
    }

    /**
     * Natural speed of a role clip: the role's reference speed divided by the
     * resolved pace, clamped to [0.5, 2]. NaN for roles without a stride model
     * or without a resolved clip.
     */
    private static float naturalSpeed(String roleId, RoleResolver.Resolved r) {
        Role role = RoleRegistry.get(roleId);
        if (role == null || !role.stride() || r.clip() == null) return Float.NaN;
        // Clamping the pace bounds the result to between half and twice the reference speed; a
        // reference of 4 with a pace of 0.1 gives 8.
        return role.referenceSpeed()
                / Math.max(0.5F, Math.min(2.0F, r.pace()));
    }

    /** Resolve a blend space's sample roles through the resolver into clips. */
    private static AnimationGraph.BlendSpace resolveBlend(AnimationGraph.BlendSpace b, RoleResolver resolver) {
        List<AnimationGraph.Sample> in = b.samples();
        AnimationClip[] clips = new AnimationClip[in.size()];
        float[] natural = new float[in.size()];
        for (int i = 0; i < clips.length; i++) {
            AnimationGraph.Sample s = in.get(i);
            if (s.role() == null) {
                clips[i] = s.clip();
                natural[i] = s.natural();
            } else {
                RoleResolver.Resolved r = resolver.resolve(s.role());
                clips[i] = r.clip();
                natural[i] = naturalSpeed(s.role(), r);
            }
        }
        if (!fillFromNearest(clips, natural)) return null;
        List<AnimationGraph.Sample> out = new ArrayList<>();
        for (int i = 0; i < clips.length; i++) {
            // each sample keeps the natural speed resolved for it
            out.add(in.get(i).resolved(clips[i], natural[i]));
        }
        return new AnimationGraph.BlendSpace(b.by(), List.copyOf(out));
    }

    private static AnimationGraph.BlendSpace2D resolveBlend2D(AnimationGraph.BlendSpace2D b, RoleResolver resolver) {
        List<AnimationGraph.Sample2D> in = b.samples();
        AnimationClip[] clips = new AnimationClip[in.size()];
        float[] natural = new float[in.size()];
        for (int i = 0; i < clips.length; i++) {
            AnimationGraph.Sample2D s = in.get(i);
            if (s.role() == null) {
                clips[i] = s.clip();
                natural[i] = s.natural();
            } else {
                RoleResolver.Resolved r = resolver.resolve(s.role());
                clips[i] = r.clip();
                natural[i] = naturalSpeed(s.role(), r);
            }
        }
        if (!fillFromNearest(clips, natural)) return null;
        List<AnimationGraph.Sample2D> out = new ArrayList<>();
        for (int i = 0; i < clips.length; i++) out.add(in.get(i).resolved(clips[i], natural[i]));
        return new AnimationGraph.BlendSpace2D(b.angle(), b.speed(), List.copyOf(out));
    }

    /** Clips-only fill; see {@link #fillFromNearest(AnimationClip[], float[])}. */
    static boolean fillFromNearest(AnimationClip[] clips) {
        // The natural speeds are a throwaway array of zeros, so only the clips matter to the
        // caller.
        return fillFromNearest(clips, new float[clips.length]);
    }

    /**
     * Fill the nulls of a partially-bound sample set from the nearest bound
     * sample, searching outward from the hole (left first, then right), and
     * carry that sample's natural speed along. Returns false when nothing is
     * bound at all.
     */
    static boolean fillFromNearest(AnimationClip[] clips, float[] natural) {
        // Holes are filled only from the samples bound on entry, never from a hole filled earlier,
        // so [null, A, null, null, B] becomes [A, A, A, B, B]; at equal distance the left sample
        // wins.
        AnimationClip[] given = clips.clone();
        float[] givenNatural = natural.clone();
        boolean any = false;
        for (AnimationClip c : given) any |= c != null;
        // With nothing bound the outward search below would never end, so this check is what makes
        // the loop terminate.
        if (!any) return false;
        for (int i = 0; i < clips.length; i++) {
            if (clips[i] != null) continue;
            // Ends once any bound sample is in reach, which the check above guarantees; d grows
            // past both ends harmlessly because each side is bounds-checked.
            for (int d = 1; clips[i] == null; d++) {
                if (i - d >= 0 && given[i - d] != null) {
                    clips[i] = given[i - d];
                    natural[i] = givenNatural[i - d];
                } else if (i + d < given.length && given[i + d] != null) {
                    clips[i] = given[i + d];
                    natural[i] = givenNatural[i + d];
                }
            }
        }
        return true;
    }

    /** Whether the current state loops. */
    boolean loops() {
        return current().loop();
    }

    /** The current state — null before any state was entered. */
    AnimationGraph.State currentState() {
        return state == null ? null : current();
    }

    /** The speed parameter a state's blend space is driven by; null for
     *  states without a blend space. */
    private String speedParam(AnimationGraph.State s) {
        return s.blend2d() != null ? s.blend2d().speed()
                : s.blend() != null ? s.blend().by() : null;
    }

    /** The rate the state asks for: for a match state with a blend clip the
     *  speed parameter over the blended speed, otherwise the constant, or
     *  the by-parameter over the state's natural speed (or its per value),
     *  clamped to the rate's bounds. */
    private double stateRate() {
        AnimationGraph.Rate r = current().rate();
        if (r.match() && blendClips.get(state) != null) {
            PhaseBlend blend = (PhaseBlend) blendClips.get(state);
            float made = blend.blendedSpeed();
            double speed = parameterNumber(speedParam(current()));
            // A blended speed at or near zero would blow up the division, so the rate's maximum is
            // used instead.
            double rate = made > 1.0e-6f ? speed / made : r.max();
            return Math.max(r.min(), Math.min(r.max(), rate));
        }
        if (r.by() == null) return r.constant();
        // Role-bound states with a finite natural speed override the rate's per value; NaN speeds
        // were never stored, so those states fall back to per. For example, a parameter of 3 over
        // a natural speed of 1.5 gives 2 before clamping.
        double per = stateNatural.getOrDefault(state, (float) r.per());
        return Math.max(r.min(), Math.min(r.max(),
                parameterNumber(r.by()) / per));
    }

    /**
     * The playback rate for this tick: the state's rate ({@link #stateRate}),
     * divided by the blended loop length for blending states, clamped to
     * [0, 10].
     */
    float rate() {
        double rate = stateRate();
        PhaseBlend blend = (PhaseBlend) blendClips.get(state);
        if (blend != null) {
            float length = blend.blendedDuration();
            // The state rate is divided by the blended loop length, so 2 over a length of 40 gives
            // 0.05; a zero length leaves the rate unscaled.
            rate *= length > 0f ? 1f / length : 1;
        }
        return (float) Math.max(0, Math.min(10, rate));
    }

    /** Feed the current blend space from the parameter values and, while
     *  the state's clip is the one playing, set the layer's rate. */
    void drive(AnimationClip playing) {
        PhaseBlend blend = (PhaseBlend) blendClips.get(state);
        if (blend != null) {
            AnimationGraph.State s = current();
            if (s.blend2d() != null) {
                blend.drive(this::parameterNumber, s.blend2d().angle(), s.blend2d().speed());
            } else {
                blend.drive(this::parameterNumber, s.blend().by(), null);
            }
        }
        // the rate only applies while the state's own clip is the live one
        if (playing == clipOf(state)) player.driveRate(rate());
    }

    /**
     * The effective interrupt priority: the state's own, lowered by any
     * timeline window currently open while no request holds the layer.
     */
    int interruptLevel() {
        AnimationGraph.Interrupt interrupt = current().interrupt();
        int level = interrupt.priority();
        if (!player.requestActive()) {
            for (Map.Entry<TimelineEventType, Integer> e : interrupt.during().entrySet()) {
                // A window can only lower the level, never raise it above the state's own
                // priority.
                if (player.windowOpen(e.getKey())) level = Math.min(level, e.getValue());
            }
        }
        return level;
    }

    /**
     * Evaluate this graph's transitions and take the first one of the highest
     * priority that passes.
     */
    void step() {
        AnimationGraph.Transition best = null;
        int level = interruptLevel();
        boolean statePlaying = !player.requestActive();
        for (AnimationGraph.Transition t : graph.transitions()) {
            if (!t.leaves(state)) continue;
            // A sourceless transition into the current state is skipped so it cannot re-enter that
            // state on every step.
            if (t.from() == null && t.to().equals(state)) continue;
            if (t.priority() < level) continue;
            // on-end: needs the state clip playing and wrapped (looping) or ended
            if (t.onEnd()
                    && (!statePlaying || (loops() ? !player.wrapped() : !player.ended()))) continue;
            // exit time: needs the state clip playing and ended or past the exit time
            if (t.exitTime() != null
                    && (!statePlaying
                    || !(player.ended() || player.normalizedTime() >= t.exitTime()))) continue;
            if (t.when() != null && !t.when().test(values)) continue;
            // The comparison is strict, so among passing transitions of equal priority the
            // earliest in graph order is taken.
            if (best == null || t.priority() > best.priority()) best = t;
        }
        if (best == null) return;
        // the triggers of the taken transition are consumed before entering
        if (best.when() != null) {
            // Only the taken transition's triggers are consumed; triggers tested by transitions
            // that lost stay live for later steps.
            for (String trigger : best.when().triggers()) owner.consumeTrigger(trigger);
        }
        enter(best.to(), best.blendTicks() == null ? null : Double.valueOf(best.blendTicks().doubleValue()),
                best.style(), best.sync());
    }

    /**
     * Change this graph's state ({@link LayerPlayer#playState}).
     */
    void enter(String to, Double blendTicks, BlendStyle style) {
        enter(to, blendTicks, style, false);
    }

    /**
     * @param sync start the target at the current loop phase instead of from
     *             the beginning, when the current state loops and no request
     *             holds the layer.
     */
    void enter(String to, Double blendTicks, BlendStyle style, boolean sync) {
        String from = state;
        // The phase is read before state changes, because loops() and normalizedTime() still
        // describe the state being left; for example, 3.25 gives a start at 0.25.
        float startAt = 0f;
        if (sync && from != null && loops() && !player.requestActive()) {
            startAt = (float) (player.normalizedTime() % 1.0);
        }
        if (from != null) {
            // The exit is reported while state still names the old state, and the enter only after
            // the assignment, so listeners see them in that order.
            owner.notifyStateExit(player.layer, from);
        }
        state = to;
        owner.notifyStateEnter(player.layer, to);
        // an active request keeps the layer; the state is only played otherwise
        if (!player.requestActive()) {
            player.playState(blendTicks, style, startAt);
        }
    }

}
