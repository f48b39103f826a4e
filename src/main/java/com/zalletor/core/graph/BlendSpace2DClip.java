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
import java.util.TreeMap;
import java.util.function.ToDoubleFunction;

/** A 2-D blend clip: the counterpart of {@link BlendSpaceClip} for an angle
 *  and a speed parameter.
 *
 *  Rings (see {@link AnimationGraph.BlendSpace2D}): samples sharing a speed
 *  form a ring, sorted by angle. Inside a ring the angle blends between the
 *  bracketing samples; between rings the speed blends linearly. */
public final class BlendSpace2DClip extends AnimationClip implements PhaseBlend {
    private final List<AnimationGraph.Sample2D> samples;
    /** Sample indices grouped by ring speed, angle-sorted within each ring. */
    private final List<int[]> rings = new ArrayList<>();
    private final float[] ringSpeeds;
    private float angle, speed;
    private float[] weights;
    private final List<TimelineEvent> events = new ArrayList<>();
    private final Map<TimelineEvent, Integer> eventSample = new IdentityHashMap<>();
    private final Skeleton scratch = new HumanoidSkeleton();
    private final BoneTrack travel = new HeaviestTravel();

    /** Widest angular gap blended directly between two anchors on any ring
     *  but the slowest; wider gaps hand weight over to the ring below. */
    static final float WIDEST_GAP = 90f;

    /** Angular distance from the nearer anchor of a wide gap over which its
     *  weight is fully handed to the ring below. */
    static final float HANDOVER = 45f;

    public BlendSpace2DClip(String id, AnimationGraph.BlendSpace2D space) {
        super(id, id, BlendSpaceClip.PHASE_SECONDS, 20f, true);
        samples = space.samples();
        TreeMap<Float, List<Integer>> bySpeed = new TreeMap<>();
        for (int i = 0; i < samples.size(); i++) {
            // Rings are keyed by the exact authored speed coordinate, not the measured ground
            // speed, so 1.0 and 1.0001 form two rings. TreeMap keeps the rings in ascending speed
            // order.
            bySpeed.computeIfAbsent(samples.get(i).speed(), k -> new ArrayList<>()).add(i);
        }
        ringSpeeds = new float[bySpeed.size()];
        int r = 0;
        for (var e : bySpeed.entrySet()) {
            ringSpeeds[r++] = e.getKey();
            // Angle order lets addRing find the bracketing pair with one forward scan that wraps
            // at the end.
            rings.add(e.getValue().stream()
                    .sorted((a, b) -> Float.compare(norm(samples.get(a).angle()), norm(samples.get(b).angle())))
                    .mapToInt(Integer::intValue).toArray());
        }
        // Remap each sample's events from its own clip time onto the shared
        // one-second phase cycle, remembering which sample authored them.
        for (int i = 0; i < samples.size(); i++) {
            AnimationClip sc = samples.get(i).clip();
            float d = sc.getDuration();
            // A zero-length clip contributes no events, since its times cannot be divided by its
            // duration.
            if (d <= 0) continue;
            float ph = samples.get(i).phase();
            for (TimelineEvent e : sc.getEvents()) {
                // The "@index" suffix keeps ids distinct when several samples share one clip.
                TimelineEvent s = new TimelineEvent(e.getId() + "@" + i, e.getType(),
                        PhaseBlend.fromSample(e.getStartTime() / d, ph) * BlendSpaceClip.PHASE_SECONDS,
                        PhaseBlend.fromSample(e.getEndTime() / d, ph) * BlendSpaceClip.PHASE_SECONDS, e.getTag());
                e.getProperties().forEach(s::setProperty);
                events.add(s);
                // Identity keys keep equal-looking events from different samples apart.
                eventSample.put(s, i);
            }
        }
        // Weights must exist before any evaluate. This step needs at least one sample, because
        // ringSpeeds[0] is read.
        recompute();
    }

    /** The heading, normalized to (-180,180]. */
    static float norm(float degrees) {
        // Java's % keeps the dividend's sign: -190 gives -190, then +360 gives 170; 270 gives -90;
        // 540 gives 180, which stays.
        float a = degrees % 360f;
        if (a > 180f) a -= 360f;
        if (a <= -180f) a += 360f;
        return a;
    }

    public void setPosition(float angle, float speed) {
        // The angle is stored normalized so it compares directly with the normalized sample angles
        // in addRing.
        this.angle = norm(angle);
        this.speed = speed;
        recompute();
    }

    @Override
    public void drive(ToDoubleFunction<String> parameters, String angleParam, String speedParam) {
        setPosition((float) parameters.applyAsDouble(angleParam),
                (float) parameters.applyAsDouble(speedParam));
    }

    public float[] weights() {
        // A copy, so callers cannot change the weights that evaluation uses.
        return weights.clone();
    }

    private void recompute() {
        float[] w = new float[samples.size()];
        int last = ringSpeeds.length - 1;
        // At or below the slowest ring, or with a single ring, one ring takes all the weight. With
        // one ring both choices are index 0.
        if (speed <= ringSpeeds[0] || last == 0) {
            addRing(w, speed <= ringSpeeds[0] ? 0 : last, 1f);
        } else if (speed >= ringSpeeds[last]) {
            addRing(w, last, 1f);
        } else {
            // Between rings: blend the two bracketing rings linearly by speed.
            int j = 0;
            while (speed >= ringSpeeds[j + 1]) j++;
            // Rings at speeds 1 and 3 with speed 2.5 give t=0.75: 0.25 to the slower ring and 0.75
            // to the faster. The scan above stops because speed < ringSpeeds[last].
            float t = (speed - ringSpeeds[j])
                    / (ringSpeeds[j + 1] - ringSpeeds[j]);
            addRing(w, j, 1f - t);
            addRing(w, j + 1, t);
        }
        weights = w;
    }

    private void addRing(float[] w, int r, float scale) {
        // The weight a call adds always equals its scale, so the weights sum to 1. A zero share
        // adds nothing.
        if (scale <= 0f) return;
        int[] ring = rings.get(r);
        if (ring.length == 1) {
            w[ring[0]] += scale; // one direction at this speed: facing floats over it
            return;
        }
        // hi is the first anchor above the angle. Past the last anchor it wraps to index 0.
        // Example: anchors -90,0,90,180 and angle 135 give a=90, b=180; angle 180 gives a=180,
        // b=-90, gap 90, into 0.
        int hi = 0;
        while (hi < ring.length && norm(samples.get(ring[hi]).angle()) <= angle) hi++;
        int a = ring[(hi - 1 + ring.length) % ring.length];
        int b = ring[hi % ring.length];
        float from = norm(samples.get(a).angle());
        float to = norm(samples.get(b).angle());
        float gap = (to - from + 360f) % 360f;
        // Two anchors at the same angle would give a zero gap; treating it as a full turn keeps
        // into/gap finite.
        if (gap == 0f) gap = 360f;
        float into = (angle - from + 360f) % 360f;
        // A wide gap above the slowest ring keeps weight on the nearer anchor
        // only close to it and hands the rest to the ring below.
        if (!(gap <= WIDEST_GAP || r == 0)) {
            float fromEdge = Math.min(into, gap - into);
            int edge = into <= gap - into ? a : b;
            float handed = Math.min(1f, fromEdge / HANDOVER);
            w[edge] += scale * (1f - handed);
            addRing(w, r - 1, scale * handed);
            return;
        }
        float t = into / gap;
        w[a] += scale * (1f - t);
        w[b] += scale * t;
    }

    @Override
    public float blendedDuration() {
        float d = 0f;
        // The weights sum to 1, so this is a weighted mean of the member durations.
        for (int i = 0; i < samples.size(); i++) d += weights[i] * samples.get(i).clip().getDuration();
        return d;
    }

    @Override
    public float blendedSpeed() {
        float s = 0f;
        for (int i = 0; i < samples.size(); i++) s += weights[i] * samples.get(i).groundSpeed();
        return s;
    }

    private int heaviest() {
        int best = 0;
        // Ties go to the lowest index.
        for (int i = 1; i < weights.length; i++) if (weights[i] > weights[best]) best = i;
        return best;
    }

    @Override
    public void evaluate(float time, Skeleton out) {
        float phase = Math.max(0f, Math.min(1f, time / getDuration()));
        // The heaviest sample writes the skeleton; the rest blend onto it as a
        // running weighted average in index order.
        float total = 0f;
        boolean first = true;
        int h = heaviest();
        for (int pass = 0; pass < samples.size(); pass++) {
            // The heaviest sample comes first, then the rest in index order skipping it. With 4
            // samples and h=2, the order is 2,0,1,3.
            int i = pass == 0 ? h : pass <= h ? pass - 1 : pass;
            float wi = weights[i];
            // The heaviest weight is at least 1/n, so it is never the one skipped here.
            if (wi <= 1e-6f) continue;
            AnimationClip clip = samples.get(i).clip();
            float at = PhaseBlend.intoSample(phase, samples.get(i).phase()) * clip.getDuration();
            if (first) {
                clip.evaluate(at, out);
                total = wi;
                first = false;
            } else {
                clip.evaluate(at, scratch);
                // Clips with different body attachments must land in the
                // shared frame before their bones are blended.
                BodyAttachment.reexpress(
                        scratch, out.getAttachedToBody());
                total += wi;
                // wi/total yields a running weighted mean. For weights 0.5, 0.3, 0.2 the blend
                // factors are 0.375, then 0.2.
                float t = wi / total;
                for (BoneType type : BoneType.values()) {
                    var from = out.getBone(type);
                    var to = scratch.getBone(type);
                    // A bone missing from either skeleton keeps the pose already in out.
                    if (from == null || to == null) continue;
                    var f = from.getLocalTransform();
                    var g = to.getLocalTransform();
                    f.setFromQuaternion(Transform.slerpShortestPath(
                            f.getRotationQuaternion(), g.getRotationQuaternion(), t));
                    f.position.lerp(g.position, t);
                }
            }
        }
    }

    @Override
    public float getDuration() {
        return BlendSpaceClip.PHASE_SECONDS;
    }

    @Override
    public List<TimelineEvent> getEvents() {
        return events;
    }

    @Override
    public boolean firesEvent(TimelineEvent event) {
        Integer sample = eventSample.get(event);
        // Events not built from a sample always fire. Remapped ones fire only while their sample
        // is heaviest.
        return sample == null || sample == heaviest();
    }

    @Override
    public BoneTrack getTrack(BoneType boneType) {
        return boneType == BoneType.ROOT_MOTION
                ? travel : super.getTrack(boneType);
    }

    @Override
    public Set<BoneType> getAttachedToBody() {
        // The body-attachment set reported is always the first sample's.
        return samples.get(0).clip().getAttachedToBody();
    }

    /** Travel follows the heaviest sample's own root-motion track. */
    private final class HeaviestTravel extends BoneTrack {
        HeaviestTravel() {
            super(BoneType.ROOT_MOTION);
        }

        @Override
        public List<Keyframe> getKeyframes() {
            // Root motion is not blended. It switches whole to a new sample when the heaviest one
            // changes.
            return samples.get(heaviest()).clip()
                    .getTrack(BoneType.ROOT_MOTION).getKeyframes();
        }

        @Override
        public Transform evaluate(float time) {
            float phase = Math.max(0f, Math.min(1f, time / BlendSpaceClip.PHASE_SECONDS));
            AnimationGraph.Sample2D s = samples.get(heaviest());
            return s.clip().getTrack(BoneType.ROOT_MOTION)
                    .evaluate(PhaseBlend.intoSample(phase, s.phase()) * s.clip().getDuration());
        }
    }
}
