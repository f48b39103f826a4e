package com.zalletor.client.screen;

import com.zalletor.core.animation.AnimationClip;
import com.zalletor.core.animation.BoneTrack;
import com.zalletor.core.animation.Channel;
import com.zalletor.core.animation.InterpolationPreset;
import com.zalletor.core.animation.Keyframe;
import com.zalletor.core.animation.KeyframeInterpolation;

import java.util.Set;

/**
 * Selection-derived state the inspector shows and acts on: the selection reconciled
 * after a history step ({@link #pruneAfterHistoryStep}), and the interpolation editor's
 * displayed curve and active-preset highlight derived from the addressed handles
 * ({@link #shown}, {@link #lit}).
 */
public final class InspectorSelection {
    private InspectorSelection() {}

    /**
     * The curve the interpolation editor shows. {@code mixed} means the handles addressed by the
     * current side and channels are NOT all the same -- the label shows "Mixed" and no preset lights up.
     */
    public record Interpolation(String label, boolean hold,
                                float p1x, float p1y, float p2x, float p2y,
                                boolean p1Editable, boolean p2Editable,
                                boolean mixed) {}

    /** {@link #shown} for the whole segment across all channels. */
    public static Interpolation shown(Keyframe inspected, Keyframe next,
                                      KeyframeInterpolation displayed) {
        // No previous key: with SEGMENT it is never read.
        return shown(inspected, null, next, displayed,
                InterpolationEdits.Side.SEGMENT, InterpolationEdits.Channels.ALL);
    }

    /** The curve being edited plus which handles it moves, for the given side and
     *  channels: the channels' drawn channel decides what the panel shows, all addressed
     *  channels decide the mixed test. With no inspected keyframe the setting is shown. */
    public static Interpolation shown(Keyframe inspected, Keyframe previous, Keyframe next,
                                      KeyframeInterpolation displayed,
                                      InterpolationEdits.Side side, InterpolationEdits.Channels channels) {
        // Without an inspected key the new-key setting supplies both handles.
        final boolean edits = inspected != null;
        final KeyframeInterpolation outCurve;
        final KeyframeInterpolation inCurve;
        final boolean p1Editable;
        final boolean p2Editable;
        if (!edits) {
            outCurve = displayed;
            inCurve = displayed;
            // On the setting, IN exposes only the In handle and OUT only the Out handle.
            p1Editable = side != InterpolationEdits.Side.IN;
            p2Editable = side != InterpolationEdits.Side.OUT;
        } else if (side == InterpolationEdits.Side.IN) {
            outCurve = previous != null ? previous.interpolation : displayed; // the incoming segment starts at prev's Out
            inCurve = inspected.interpolation;
            // p1 belongs to the previous key's Out, which an IN edit never writes.
            p1Editable = false;
            p2Editable = true;
        } else {
            outCurve = inspected.interpolation;
            // Without a next key the setting stands in for the far handle.
            inCurve = next != null ? next.interpolation : displayed;
            p1Editable = true;
            // p2 is editable only when a real next key exists; otherwise the setting merely stands
            // in and a drag writes no In.
            p2Editable = side == InterpolationEdits.Side.SEGMENT && next != null;
        }
        // The drawn channel supplies the shown numbers, and every addressed channel is compared
        // against it.
        Channel d = channels.drawn();
        boolean hold = outCurve.isOutHold(d);
        float p1x = outCurve.outX(d), p1y = outCurve.outY(d);
        float p2x = inCurve.inX(d), p2y = inCurve.inY(d);
        boolean mixed = false;
        for (Channel c : channels.channels()) {
            if (!sameAddressedHandles(outCurve, inCurve, d, c, side)) { mixed = true; break; }
        }
        // The label is "Mixed", else the first preset in declaration order that matches, else
        // "Custom".
        String label = "Mixed";
        if (!mixed) {
            label = "Custom";
            for (InterpolationPreset p : InterpolationPreset.values()) {
                if (matches(p, side, hold, p1x, p1y, p2x, p2y)) { label = p.label(); break; }
            }
        }
        return new Interpolation(label, hold, p1x, p1y, p2x, p2y, p1Editable, p2Editable, mixed);
    }

    /** Whether {@code preset} is the active one for the shown curve; never when mixed. */
    public static boolean lit(Interpolation shown, InterpolationPreset preset, InterpolationEdits.Side side) {
        return !shown.mixed()
                && matches(preset, side, shown.hold(), shown.p1x(), shown.p1y(), shown.p2x(), shown.p2y());
    }

    /**
     * Whether the shown handles for {@code side} equal the preset's: SEGMENT compares both
     * handles, OUT the Out handle, IN the In handle. A hold matches only a hold preset.
     */
    private static boolean matches(InterpolationPreset p, InterpolationEdits.Side side, boolean hold,
                                   float p1x, float p1y, float p2x, float p2y) {
        // Exact float equality: only handles holding exactly the preset's numbers match, so a
        // dragged curve shows as Custom.
        boolean outMatches = p.p1x() == p1x && p.p1y() == p1y;
        boolean inMatches  = p.p2x() == p2x && p.p2y() == p2y;
        return switch (side) {
            // A held Out matches only a hold preset, whatever its handle numbers are.
            case SEGMENT -> hold ? p.isHold() : !p.isHold() && outMatches && inMatches;
            case OUT     -> hold ? p.isHold() : !p.isHold() && outMatches;
            // IN ignores the hold flag, so a hold preset is never lit for IN.
            case IN      -> !p.isHold() && inMatches;
        };
    }

    private static boolean sameAddressedHandles(KeyframeInterpolation a, KeyframeInterpolation b, Channel drawn, Channel channel, InterpolationEdits.Side side) {
        return switch (side) {
            case SEGMENT -> KeyframeInterpolation.sameSegmentCurve(a, b, drawn, channel);
            // Hold flags must agree, and two held Outs count as equal whatever handles they store.
            case OUT     -> a.isOutHold(drawn) == a.isOutHold(channel)
                    && (a.isOutHold(drawn)
                        || (a.outX(drawn) == a.outX(channel) && a.outY(drawn) == a.outY(channel)));
            // Only the In handles of the curve b are compared.
            case IN      -> b.inX(drawn) == b.inX(channel) && b.inY(drawn) == b.inY(channel);
        };
    }

    /** Reconcile the selection after a history step swapped the clip's keyframe objects:
     *  selected keyframes that their track no longer holds are dropped, and the last
     *  remaining selected keyframe, else {@code null}, replaces a now-dangling primary. */
    public static Keyframe pruneAfterHistoryStep(Set<KeyframeRef> selection, Keyframe primary, AnimationClip clip) {
        // Identity test: after a history step, an equal-valued copy of a keyframe does not count.
        // This mutates the caller's set.
        selection.removeIf(r -> !isOnTrack(clip.getTrack(r.boneType), r.keyframe));
        // The primary survives if any track holds it, not only its own bone's track.
        if (primary == null || isOnAnyTrack(clip, primary)) return primary;
        // Which keyframe is last depends on the set's iteration order.
        Keyframe fallback = null; // last one in iteration order
        for (var r : selection) fallback = r.keyframe;
        return fallback;
    }

    private static boolean isOnTrack(BoneTrack track, Keyframe k) {
        for (Keyframe x : track.getKeyframes()) if (x == k) return true;
        return false;
    }

    private static boolean isOnAnyTrack(AnimationClip clip, Keyframe k) {
        for (BoneTrack t : clip.getTracks().values()) if (isOnTrack(t, k)) return true;
        return false;
    }
}
