/*
 * Plays an additive clip on its own sub-tick clock and, for each bone in the mask, adds the clip's
 * change from its time-zero pose onto an output skeleton, scaled by a weight. That weight ramps in
 * linearly from startTicks over inTicks and is multiplied by the base weight. After stop it is
 * also capped by a ramp from the weight held at that moment down to zero. tick steps the playhead
 * by rate and drives the overlay's own event dispatcher over each stepped span, wrapping or
 * self-stopping at the end. apply evaluates the clip ahead of the last tick by aheadTicks. Events
 * fire only once bindEvents has bound the clip.
 */
package com.zalletor.core.runtime;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.model.Bone;
import com.zalletor.core.model.BoneType;
import com.zalletor.core.model.HumanoidSkeleton;
import com.zalletor.core.model.Skeleton;
import com.zalletor.core.model.Transform;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One additive overlay: an additive-form clip that ADDS its deviation from its own
 * reference pose onto the accumulated layer set. A hit flinch, a breath — per-bone,
 * cumulative, with lifetime and blend-out.
 */
final class AdditiveOverlay {

    final String slot;
    final AnimationClip clip;
    final OverlayMask mask;
    /** Overlay-private event state: duration events cancel with THIS overlay. */
    final AnimationEventDispatcher eventDispatcher = new AnimationEventDispatcher(AnimationLayer.ADDITIVE);

    private final float weight;
    private final boolean loop;
    private final float rate;
    private final double inStart;
    private final double inTicks;
    private final double ownOutTicks;
    /**
     * Holds the clip's pose at time zero, evaluated once in the constructor; scratch is
     * overwritten on every apply.
     */
    private final Skeleton reference = new HumanoidSkeleton();
    private final Skeleton scratch = new HumanoidSkeleton();

    private long subTicks;
    private boolean running = true;
    /** Weight at the moment the stop began. */
    private double outFrom = Double.NaN;
    /**
     * NaN here is the "not stopping" marker that stopping() tests.
     */
    private double outStart = Double.NaN;
    private double outTicks = 0;
    private final PlayerAnimationController owner;

    AdditiveOverlay(PlayerAnimationController owner, String slot, AnimationClip clip, float weight,
                    OverlayMask mask, float rate, boolean loop,
                    double inTicks, double ownOutTicks, double startTicks) {
        this.owner = owner;
        this.slot = slot;
        this.clip = clip;
        this.weight = weight;
        this.mask = mask;
        this.rate = rate;
        this.loop = loop;
        this.inTicks = inTicks;
        this.ownOutTicks = ownOutTicks;
        this.inStart = startTicks;
        clip.evaluate(0f, reference); // this clip's own reference pose
    }

    double weightAt(double now) {
        // For example, inTicks 4 and 2 ticks after inStart gives 0.5, and a weight of 0.8 makes
        // that 0.4.
        double w = inTicks <= 0 ? 1.0 : Math.min(1.0, Math.max(0, (now - inStart) / inTicks));
        w *= weight;
        if (!Double.isNaN(outStart)) {
            // Continuing the example, outFrom 0.4 and outTicks 10 give 0.2 five ticks after the
            // stop. Taking the minimum keeps the fade-in from raising the weight during a
            // fade-out.
            double out = outTicks <= 0 ? 0 : Math.max(0, 1.0 - (now - outStart) / outTicks);
            w = Math.min(w, outFrom * out);
        }
        return w;
    }

    boolean stopping() {
        return !Double.isNaN(outStart);
    }

    void stop(double outTicks, double now) {
        // A repeat call returns early, so outFrom and outStart keep their first values.
        if (stopping()) return;
        this.outFrom = weightAt(now);
        this.outStart = now;
        this.outTicks = outTicks;
        // A stopping overlay cancels its open duration events.
        eventDispatcher.unbind(owner);
    }

    boolean finished(double now) {
        return stopping() && weightAt(now) <= 0;
    }

    void tick(long deltaSubTicks, double now) {
        if (!running) return;
        long duration = PlayerAnimationController.subTicks(clip.getDuration());
        // A clip of zero length stops at once with out time 0, so its weight is 0 and finished()
        // is true.
        if (duration <= 0) { running = false; stop(0, now); return; }
        long oldT = subTicks;
        long newT = oldT + Math.round(deltaSubTicks * (double) rate);
        if (newT >= duration) {
            // Events up to the clip end fire before the wrap. restartLoopPass then fires the new
            // pass's events from the start up to newT.
            eventDispatcher.advance(oldT, duration, owner);
            if (loop) {
                newT %= duration;
                eventDispatcher.restartLoopPass(newT, owner);
                subTicks = newT;
            } else {
                subTicks = duration;
                running = false;
                // Self-finished overlays blend out over their own out time
                stop(ownOutTicks, now);
            }
        } else {
            eventDispatcher.advance(oldT, newT, owner);
            subTicks = newT;
        }
    }

    void bindEvents() {
        eventDispatcher.rebind(clip, 0, owner);
    }

    /** ADD this overlay's deviation onto {@code out}. {@code aheadTicks} = interpolation. */
    void apply(Skeleton out, double aheadTicks) {
        double now = owner.nowTicks(aheadTicks);
        float w = (float) weightAt(now);
        if (w <= 0) return;
        double duration = PlayerAnimationController.subTicks(clip.getDuration());
        // 65536 sub-ticks per tick
        double evalT = subTicks + (running ? aheadTicks * 65536.0 * rate : 0);
        if (duration > 0 && evalT >= duration) {
            // Non-looping clips hold their end pose
            evalT = loop ? evalT % duration : duration;
        }
        // 65536 sub-ticks * 20 ticks per second
        clip.evaluate((float) (evalT / 1.31072E06), scratch);
        Quaternionf identity = new Quaternionf();
        for (BoneType type : mask.bones()) {
            Bone refBone = reference.getBone(type);
            Bone curBone = scratch.getBone(type);
            Bone target = out.getBone(type);
            if (refBone == null || curBone == null || target == null) continue;
            Transform ref = refBone.getLocalTransform();
            Transform cur = curBone.getLocalTransform();
            Transform tgt = target.getLocalTransform();
            // add the deviation from THIS clip's reference pose
            Quaternionf delta = new Quaternionf(ref.rotation).invert().mul(cur.rotation);
            Quaternionf scaled = Transform.slerpShortestPath(identity, delta, w);
            tgt.rotation.mul(scaled).normalize();
            // Position deviation scales linearly with the same weight.
            Vector3f posDelta = new Vector3f(cur.position).sub(ref.position).mul(w);
            tgt.position.add(posDelta);
        }
    }
}
