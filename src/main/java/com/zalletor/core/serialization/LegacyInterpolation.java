package com.zalletor.core.serialization;

import com.zalletor.core.animation.BoneTrack;
import com.zalletor.core.animation.Channel;
import com.zalletor.core.animation.InterpolationPreset;
import com.zalletor.core.animation.Keyframe;
import com.zalletor.core.animation.KeyframeInterpolation;

import java.util.List;
import java.util.Map;

/**
 * Turns pre-curve interpolation data into {@link KeyframeInterpolation}.
 *
 * <p>Old files store a single named easing per keyframe, which defined the
 * outgoing segment. That meaning is preserved: the easing's first handle
 * becomes the keyframe's outgoing side and its second handle the next
 * keyframe's incoming side. A {@code Custom} keyframe keeps its stored
 * handles; any other easing takes the handles of its matching
 * {@link InterpolationPreset}, and an unknown or missing one is linear. A hold
 * easing marks every channel's outgoing side as hold.
 */
final class LegacyInterpolation {

    private static final String CUSTOM = "Custom";

    private LegacyInterpolation() {
    }

    /** The data an old keyframe carried. */
    record Saved(String easing, float p1x, float p1y, float p2x, float p2y) {
    }

    static void migrate(BoneTrack track, Map<Keyframe, Saved> saved) {
        List<Keyframe> keyframes = track.getKeyframes();
        for (Keyframe kf : keyframes) {
            // Reset first, so keyframes without saved data, and the first keyframe's incoming
            // side, end up linear.
            kf.interpolation.set(KeyframeInterpolation.linear());
        }
        for (int i = 0; i < keyframes.size(); i++) {
            Keyframe kf = keyframes.get(i);
            // The last keyframe has no next, so its second handle is dropped.
            Keyframe next = i + 1 < keyframes.size() ? keyframes.get(i + 1) : null;
            Saved s = saved.get(kf);

            boolean hold = false;
            float p1x, p1y, p2x, p2y;
            // A Custom easing never sets hold; it only supplies its stored handles.
            if (s != null && CUSTOM.equals(s.easing())) {
                p1x = s.p1x(); p1y = s.p1y(); p2x = s.p2x(); p2y = s.p2y();
            } else {
                InterpolationPreset preset = s == null
                        ? null : InterpolationPreset.fromLabel(s.easing());
                // An unknown label, or a keyframe with no saved entry, falls back to linear.
                if (preset == null) preset = InterpolationPreset.LINEAR;
                hold = preset.isHold();
                p1x = preset.p1x(); p1y = preset.p1y(); p2x = preset.p2x(); p2y = preset.p2y();
            }

            for (Channel c : Channel.values()) {
                if (hold) {
                    // A hold leaves the next keyframe's incoming side linear, as set by the reset.
                    kf.interpolation.setOutHold(c);
                } else {
                    kf.interpolation.setOut(c, p1x, p1y);
                    if (next != null) {
                        // Only keyframe i writes keyframe i+1's incoming side, so no later pass
                        // overwrites it.
                        next.interpolation.setIn(c, p2x, p2y);
                    }
                }
            }
        }
    }
}
