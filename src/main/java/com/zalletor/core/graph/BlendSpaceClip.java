package com.zalletor.core.graph;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.BoneTrack;
import com.zalletor.core.animation.Keyframe;
import com.zalletor.core.animation.TimelineEvent;
import com.zalletor.core.model.BodyAttachment;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.HumanoidSkeleton;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.model.Transform;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;

/** A 1-D blend-space clip: a scalar parameter position picks the two
 *  bracketing samples and a linear weight between them. Each member is
 *  sampled at its own phase within one shared, fixed-length cycle, and the
 *  pose, root motion, speed and duration are blended by the same weight. */
public final class BlendSpaceClip extends AnimationClip implements PhaseBlend {
    /** Seconds one phase cycle spans; a blend-space clip runs exactly one. */
    public static final float PHASE_SECONDS = 1f;

    private final List<AnimationGraph.Sample> samples;
    private float position;
    private final List<TimelineEvent> events = new ArrayList<>();
    /** Which member clip (by index in {@link #samples}) authored each remapped
     *  event, so only the heavier bracket's events fire. */
    private final Map<TimelineEvent, Integer> eventSample = new IdentityHashMap<>();
    private final Skeleton scratch = new HumanoidSkeleton();
    private final BoneTrack travel;

    public BlendSpaceClip(String id, AnimationGraph.BlendSpace space) {
        // Duration is one phase cycle and looping is on, whatever the member clips' lengths.
        super(id, id, PHASE_SECONDS, 20f, true);
        samples = space.samples();
        for (int i = 0; i < samples.size(); i++) {
            AnimationClip sc = samples.get(i).clip();
            float d = sc.getDuration();
            // A zero-length member contributes no events, since its times cannot be divided by its
            // duration.
            if (d <= 0f) continue;
            for (TimelineEvent e : sc.getEvents()) {
                // Remap the event from the member's own clip time onto the
                // shared phase cycle.
                float ph = samples.get(i).phase();
                // The "@index" suffix keeps ids distinct when members share a clip.
                TimelineEvent s = new TimelineEvent(e.getId() + "@" + i, e.getType(),
                        PhaseBlend.fromSample(e.getStartTime() / d, ph) * PHASE_SECONDS,
                        PhaseBlend.fromSample(e.getEndTime() / d, ph) * PHASE_SECONDS, e.getTag());
                e.getProperties().forEach(s::setProperty);
                events.add(s);
                eventSample.put(s, i);
            }
        }
        // Only blend travel when some member carries root-motion keys;
        // otherwise the root-motion track stays empty.
        boolean anyTravel = samples.stream().anyMatch(
                s -> !s.clip().getTrack(BoneType.ROOT_MOTION).getKeyframes().isEmpty());
        // With no member keys the plain empty track is used, and lower() is never consulted for
        // root motion.
        travel = anyTravel ? new BlendedTravel() : new BoneTrack(BoneType.ROOT_MOTION);
    }

    /**
     * The position is not clamped here; lower() and between() clamp it whenever weights are read.
     */
    public void setPosition(float position) { this.position = position; }

    /** Reads the position from parameter {@code by}; the second name is unused. */
    @Override
    public void drive(ToDoubleFunction<String> parameters, String by, String unused) {
        setPosition((float) parameters.applyAsDouble(by));
    }

    /** Blended speed: the brackets' speeds interpolated by position. */
    @Override
    public float blendedSpeed() {
        int i = lower();
        float t = between(i);
        // Needs at least two samples, ordered by strictly increasing at, so that i+1 is valid and
        // the bracket width is non-zero.
        return samples.get(i).speed() * (1 - t) + samples.get(i + 1).speed() * t;
    }

    /** The position last set. */
    public float position() { return position; }

    /** Index of the lower bracket; positions past either end clamp to the edge
     *  samples. */
    private int lower() {
        // Only the last bracket's start index is checked as an upper bound. For at = 0,2,5:
        // position 3 gives 1, position 7 gives 1, position -4 gives 0.
        int last = samples.size() - 2;
        for (int i = 0; i < last; i++) {
            if (position < samples.get(i + 1).at()) return i;
        }
        return last;
    }

    /** Fraction of the way from bracket {@code i} to {@code i+1}, clamped to 0..1. */
    private float between(int i) {
        float a = samples.get(i).at(), b = samples.get(i + 1).at();
        // With a=2, b=5 and position 3, this gives 1/3.
        return Math.max(0f, Math.min(1f, (position - a) / (b - a)));
    }

    /** Per-sample blend weights (zero outside the active bracket). */
    public float[] weights() {
        float[] w = new float[samples.size()];
        int i = lower();
        float t = between(i);
        // Only the two brackets get weight, and the two weights sum to 1.
        w[i] = 1 - t;
        w[i + 1] = t;
        return w;
    }

    /** The brackets' clip durations interpolated by position. */
    @Override
    public float blendedDuration() {
        int i = lower();
        float t = between(i);
        return samples.get(i).clip().getDuration() * (1 - t)
                + samples.get(i + 1).clip().getDuration() * t;
    }

    /** The heavier bracket — whose events stand for the blend. */
    private int heaviest() {
        int i = lower();
        // At exactly halfway, the upper bracket wins.
        return between(i) < 0.5f ? i : i + 1;
    }

    @Override
    public void evaluate(float time, Skeleton out) {
        float phase = Math.max(0f, Math.min(1f, time / PHASE_SECONDS));
        int i = lower();
        float t = between(i);
        AnimationClip a = samples.get(i).clip(), b = samples.get(i + 1).clip();
        // Each bracket is sampled at its own position in the shared cycle.
        float pa = PhaseBlend.intoSample(phase, samples.get(i).phase()) * a.getDuration();
        float pb = PhaseBlend.intoSample(phase, samples.get(i + 1).phase()) * b.getDuration();
        // At the ends, only one bracket is evaluated, so out gets that clip's pose without
        // re-expression or blending.
        if (t >= 1f) { b.evaluate(pb, out); return; }
        a.evaluate(pa, out);
        if (t <= 0f) return;
        // Clips with different body attachments must land in the shared frame
        // before their bones are blended.
        b.evaluate(pb, scratch);
        BodyAttachment.reexpress(scratch, out.getAttachedToBody());
        for (BoneType type : BoneType.values()) {
            var from = out.getBone(type);
            var to = scratch.getBone(type);
            if (from == null || to == null) continue;
            var f = from.getLocalTransform();
            var g = to.getLocalTransform();
            f.setFromQuaternion(Transform.slerpShortestPath(
                    f.getRotationQuaternion(), g.getRotationQuaternion(), t));
            f.position.lerp(g.position, t);
        }
    }

    /** Constant: one phase cycle of {@link #PHASE_SECONDS} at any position. */
    @Override
    public float getDuration() { return PHASE_SECONDS; }

    @Override
    public List<TimelineEvent> getEvents() { return events; }

    @Override
    public boolean firesEvent(TimelineEvent event) {
        Integer sample = eventSample.get(event);
        // Events not built from a member always fire. Remapped ones fire only while their member
        // is the heavier bracket.
        return sample == null || sample == heaviest();
    }

    /** Root motion comes from the blended travel track. */
    @Override
    public BoneTrack getTrack(BoneType boneType) {
        return boneType == BoneType.ROOT_MOTION
                ? travel : super.getTrack(boneType);
    }

    @Override
    public Set<BoneType> getAttachedToBody() {
        // The body-attachment set reported is always the first sample's, whatever the position.
        return samples.get(0).clip().getAttachedToBody();
    }

    /** The brackets' root-motion tracks interpolated by the same weight as
     *  the pose. */
    private final class BlendedTravel extends BoneTrack {
        BlendedTravel() { super(BoneType.ROOT_MOTION); }

        @Override
        public List<Keyframe> getKeyframes() {
            // Keyframes of the first member that has root-motion keys.
            for (AnimationGraph.Sample s : samples) {
                var keys = s.clip().getTrack(BoneType.ROOT_MOTION).getKeyframes();
                // This lists keys from a single member and does not follow the position.
                if (!keys.isEmpty()) return keys;
            }
            return List.of();
        }

        @Override
        public Transform evaluate(float time) {
            float phase = Math.max(0f, Math.min(1f, time / PHASE_SECONDS));
            int i = lower();
            float t = between(i);
            AnimationClip a = samples.get(i).clip(), b = samples.get(i + 1).clip();
            Transform ta = a.getTrack(BoneType.ROOT_MOTION).evaluate(
                    PhaseBlend.intoSample(phase, samples.get(i).phase()) * a.getDuration());
            Transform tb = b.getTrack(BoneType.ROOT_MOTION).evaluate(
                    PhaseBlend.intoSample(phase, samples.get(i + 1).phase()) * b.getDuration());
            // The result starts as a copy of the lower bracket. Only its rotation and position are
            // then blended toward the upper one.
            Transform out = new Transform(ta);
            out.setFromQuaternion(Transform.slerpShortestPath(
                    ta.getRotationQuaternion(), tb.getRotationQuaternion(), t));
            out.position.lerp(tb.position, t);
            return out;
        }
    }

}
